/*
 * Serves the find dialog by searching the editor's NatTable. find(boolean) reads the first search
 * history entry and the options saved in the dialog settings and replays them through the full
 * find method. The full method picks a strategy: a column search ordered from the selection anchor
 * when a scope names a column header, otherwise a grid search. It then issues a SearchCommand that
 * uses the shared comparator. A temporary layer listener records the found cell in
 * fSearchResultCoordinate, which is reset at the start of every call and decides the boolean
 * result.
 */
package de.alvivik.jinto.ui.editor.actions;

import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.editor.ResourceEditor;
import de.alvivik.jinto.ui.editor.find.FindDialog;
import de.alvivik.jinto.ui.editor.find.IFindProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.coordinate.PositionCoordinate;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayerListener;
import org.eclipse.nebula.widgets.nattable.layer.event.ILayerEvent;
import org.eclipse.nebula.widgets.nattable.search.SearchDirection;
import org.eclipse.nebula.widgets.nattable.search.command.SearchCommand;
import org.eclipse.nebula.widgets.nattable.search.event.SearchEvent;
import org.eclipse.nebula.widgets.nattable.search.strategy.ColumnSearchStrategy;
import org.eclipse.nebula.widgets.nattable.search.strategy.GridSearchStrategy;
import org.eclipse.nebula.widgets.nattable.search.strategy.ISearchStrategy;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;

/**
 * Find search result
 * 
 */
public class FindAction extends Action implements IFindProvider {

    /**
     * Compares cell values by their strings. In regex mode the first argument is compiled as a
     * pattern, and the result is 0 when the pattern is found anywhere in the second argument,
     * otherwise -1. For example, pattern fo+ against a foo b gives 0. Without regex mode it is
     * plain String.compareTo, so abc against abd is negative.
     */
    private static class CellValueAsStringComparator<T extends Comparable<String>> implements Comparator<T> {

        private boolean fIsRegexSearch;

        public void setRegexSearch(boolean isRegexSearch) {
            this.fIsRegexSearch = isRegexSearch;
        }

        public int compare(T o1, T o2) {
            String s1 = o1.toString();
            String s2 = o2.toString();

            if (fIsRegexSearch) {
                try {
                    Pattern pattern = Pattern.compile(s1);
                    Matcher matcher = pattern.matcher(s2);
                    if (matcher.find()) {
                        return 0;
                    } else {
                        // no find, no match
                        return -1;
                    }
                } catch (PatternSyntaxException e) {
                    // wrong pattern, no match
                    return -1;
                }
            } else {
                return s1.compareTo(s2);
            }
        }
    };

    /**
     * One static instance is shared by all FindAction objects; each find call sets its regex flag
     * before issuing the command.
     */
    private static final CellValueAsStringComparator<String> COMPARATOR = new CellValueAsStringComparator<String>();

    private ResourceEditor fEditor;
    private NatTable fTable;

    /**
     * Cell reported by the last search, or null when no SearchEvent arrived.
     */
    PositionCoordinate fSearchResultCoordinate;

    /**
     * Create new action for the given NatTable
     * 
     * @param editor Editor cannot be <code>null</code>
     * @param table NatTable cannot be <code>null</code>
     */
    public FindAction(ResourceEditor editor, NatTable table) {
        this.fEditor = editor;
        this.fTable = table;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void run() {
        // The dialog gets this action as its IFindProvider.
        FindDialog dialog = new FindDialog(fEditor.getSite().getShell(), this);
        dialog.open();
    }

    /* (non-Javadoc)
     * @see de.alvivik.jinto.ui.editor.find.IFindProvider#getScopeValues()
     */
    public String[] getScopeValues() {
        return fEditor.getSearchScopeValues();
    }

    /* (non-Javadoc)
     * @see de.alvivik.jinto.ui.editor.find.IFindProvider#find(boolean)
     */
    public void find(boolean forward) {
        // Does nothing when the settings section is missing or holds no search history.
        IDialogSettings section = JIntoUI
                .getDefault().getDialogSettings().getSection("de.alvivik.jinto.findDialog"); //$NON-NLS-1$
        if (section != null) {
            String[] searchValues = section.getArray("searchHistory"); //$NON-NLS-1$
            if (searchValues != null && searchValues.length > 0) {
                boolean matchCase = section.getBoolean("caseSensitive"); //$NON-NLS-1$
                boolean wrapSearch = section.getBoolean("wrapSearch"); //$NON-NLS-1$
                boolean regExSearch = section.getBoolean("regexSearch"); //$NON-NLS-1$
                String scopeValue = section.get("searchScope"); //$NON-NLS-1$
                find(searchValues[0], forward, matchCase, wrapSearch, regExSearch, scopeValue);
            }
        }
    }

    /* (non-Javadoc)
     * @see de.alvivik.jinto.ui.editor.find.IFindProvider#find(java.lang.String, boolean, boolean, boolean, boolean, java.lang.String)
     */
    public boolean find(String searchValue, boolean forward, boolean matchCase, final boolean isWrapSearch,
            boolean regExSearch, String scopeValue) {
        // Clears the previous result so that a search which reports nothing returns false instead
        // of an old hit.
        this.fSearchResultCoordinate = null;

        COMPARATOR.setRegexSearch(regExSearch);

        ISearchStrategy searchStrategy = null;
        // A non-empty scope restricts the search to one column; null or empty searches the whole
        // grid.
        if (scopeValue != null && scopeValue.length() != 0) {
            int result = 0;
            // Reads header values from row 0, starting at position 1, and passes the matching
            // position minus one to the strategy. For example, a header found at position 3 gives
            // column 2; when no header matches, result stays 0.
            for (int col = 1; col < fTable.getColumnCount(); col++) {
                Object columnHeader = fTable.getDataValueByPosition(col, 0);
                if (scopeValue.equals(columnHeader)) {
                    result = col - 1;
                    break;
                }
            }

            final IConfigRegistry configRegistry = fTable.getConfigRegistry();
            // Column strategy whose cells are reordered to start past the row of the selection
            // anchor.
            searchStrategy = new ColumnSearchStrategy(new int[] { result },
                    configRegistry) {

                @Override
                protected PositionCoordinate[] getColumnCellsToSearch(
                        final ILayer layer) {
                    PositionCoordinate[] cellsToSearch = super
                            .getColumnCellsToSearch(layer);
                    int rowOffset = 0;

                    // find the cell coordinate
                    if (!(layer instanceof SelectionLayer)) {
                        // The selection anchor can only be read from a SelectionLayer, so any
                        // other context layer fails at once.
                        throw new RuntimeException(
                                "For the GridSearchStrategy to work it needs the selectionLayer to be passed as the contextLayer."); //$NON-NLS-1$
                    }

                    PositionCoordinate cellCoordinate = ((SelectionLayer)layer).getSelectionAnchor();

                    // Without an anchor (negative position), the search starts as if cell 0,0 were
                    // selected.
                    if (cellCoordinate.columnPosition < 0
                            || cellCoordinate.rowPosition < 0) {
                        cellCoordinate.columnPosition = 0;
                        cellCoordinate.rowPosition = 0;
                    }

                    int startRowPosition = cellCoordinate.rowPosition + rowOffset;

                    // With wrapping, cells beyond the start row in the search direction come first
                    // and the rest, including the start row, follow. Forward from row 2 over rows
                    // 0 to 4 gives 3, 4, 0, 1, 2; backward gives 1, 0, 4, 3, 2.
                    if (isWrapSearch) {
                        List<PositionCoordinate> reorderedCoordinates = new ArrayList<PositionCoordinate>();
                        List<PositionCoordinate> bodyCoordinates = new ArrayList<PositionCoordinate>();
                        for (PositionCoordinate currentCell : cellsToSearch) {
                            if (searchDirection == SearchDirection.SEARCH_FORWARD) {
                                if (currentCell.rowPosition > startRowPosition) {
                                    bodyCoordinates.add(currentCell);
                                } else {
                                    reorderedCoordinates.add(currentCell);
                                }
                            } else {
                                if (currentCell.rowPosition < startRowPosition) {
                                    bodyCoordinates.add(0, currentCell);
                                } else {
                                    reorderedCoordinates.add(0, currentCell);
                                }
                            }
                        }
                        bodyCoordinates.addAll(reorderedCoordinates);
                        return bodyCoordinates
                                .toArray(new PositionCoordinate[bodyCoordinates
                                        .size()]);
                    } else {
                        // Without wrapping, only cells strictly beyond the start row are searched.
                        // From row 2, forward gives 3, 4 and backward gives 1, 0.
                        List<PositionCoordinate> bodyCoordinates = new ArrayList<PositionCoordinate>();
                        for (PositionCoordinate currentCell : cellsToSearch) {
                            if (searchDirection == SearchDirection.SEARCH_FORWARD) {
                                if (currentCell.rowPosition > startRowPosition) {
                                    bodyCoordinates.add(currentCell);
                                }
                            } else {
                                if (currentCell.rowPosition < startRowPosition) {
                                    bodyCoordinates.add(0, currentCell);
                                }
                            }
                        }
                        return bodyCoordinates
                                .toArray(new PositionCoordinate[bodyCoordinates
                                        .size()]);
                    }
                }
            };

        } else {
            searchStrategy = new GridSearchStrategy(fTable.getConfigRegistry(), true, true);
        }

        SearchCommand searchCommand = new SearchCommand(searchValue, fTable, searchStrategy,
                forward ? SearchDirection.SEARCH_FORWARD : SearchDirection.SEARCH_BACKWARDS,
                isWrapSearch, matchCase, false, false, false, false, COMPARATOR);

        // Captures the coordinate of the found cell from the SearchEvent.
        ILayerListener searchListener = new ILayerListener() {
            public void handleLayerEvent(ILayerEvent event) {
                if (event instanceof SearchEvent) {
                    SearchEvent searchEvent = (SearchEvent)event;
                    fSearchResultCoordinate = searchEvent.getCellCoordinate();
                }
            }
        };
        searchCommand.setSearchEventListener(searchListener);

        try {
            fTable.doCommand(searchCommand);
            // After doCommand returns, the field holds whatever the listener captured; null means
            // no SearchEvent arrived.
            if (fSearchResultCoordinate == null) {
                return false;
            }
            // Counts as found when either coordinate is non-negative.
            if (fSearchResultCoordinate.columnPosition >= 0 || fSearchResultCoordinate.rowPosition >= 0) {
                return true;
            }
        } finally {
            // Removed in finally so that listeners do not pile up on the context layer across
            // searches, even when the command throws.
            searchCommand.getContext().removeLayerListener(searchListener);
        }
        return false;
    }
}
