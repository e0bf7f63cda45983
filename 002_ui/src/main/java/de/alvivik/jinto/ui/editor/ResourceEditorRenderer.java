/*
 * Builds and runs the form-based table editor for a resource bundle: a key column plus one value
 * column per resource file, with value columns placed in locale order. createContents must run
 * first. It wires the toolbar, ruler, focus-cell manager, a shared cell editor, the columns and
 * their sorters, and registers this object on the model and on the global operation history;
 * dispose removes those registrations. Cell edits become undoable operations executed by the
 * editor. The model then calls back rowAdded, rowRemoved, rowKeyChanged or rowValueChanged, which
 * refresh the viewer, keep row sort indexes gap-free and move the focus cell. Undo and redo
 * notifications set a flag that changes how a newly added row gets focus.
 */
package de.alvivik.jinto.ui.editor;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.AddRowOperation;
import de.alvivik.jinto.core.model.IResourceBundleListener;
import de.alvivik.jinto.core.model.ModifyRowKeyOperation;
import de.alvivik.jinto.core.model.ModifyRowValueOperation;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceFile;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.core.util.LocaleComparator;
import de.alvivik.jinto.ui.Constants;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.actions.SearchForReferenceAction;
import de.alvivik.jinto.ui.editor.table.ResourceFocusCellHighlighter;
import de.alvivik.jinto.ui.editor.table.ResourceTextCellEditor;
import de.alvivik.jinto.ui.editor.table.ResourceViewer;
import de.alvivik.jinto.ui.editor.table.ResourceViewerEditor;
import de.alvivik.jinto.ui.editor.table.ResourceViewerFocusCellManager;
import de.alvivik.jinto.ui.ruler.VerticalTableRuler;

import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Acts as the editor's selection provider by delegating to the table viewer, and listens to model
 * changes, to the operation history and to the shared cell editor's validity.
 */
public class ResourceEditorRenderer implements ISelectionProvider, IResourceBundleListener,
	IOperationHistoryListener, ICellEditorListener {
	
	/**
	 * Owning editor; supplies the model, the read-only state, row add/remove and execution of
	 * undoable operations.
	 */
	ResourceEditor fEditor;

	private ResourceViewerFocusCellManager fFocusCellManager;

	/**
	 * True from ABOUT_TO_UNDO/ABOUT_TO_REDO until UNDONE/REDONE, for operations in this model's
	 * undo context; while set, rowAdded only moves focus instead of opening the key editor.
	 */
	private boolean fIsOperationRunning;

	/**
	 * One text cell editor shared by the key column and every value column; its validator acts
	 * only when the focus cell is in column 0.
	 */
	private ResourceTextCellEditor fCellEditor;

	private ResourceViewer fTableViewer;

	private Form fForm;

	private JIntoMarkerColumn fJIntoMarkerColumn;

	/**
	 * Kept so dispose can release it.
	 */
	private DisplayColumnsAction fDisplayColumnsAction;

	/**
	 * Kept because the toolkit owns the form colors and must be disposed with the renderer.
	 */
	private FormToolkit fToolkit;
	
	public ResourceEditorRenderer(ResourceEditor editor) {
		fEditor = editor;
		fIsOperationRunning = false;
	}
	
	public void createContents(Composite parent) {
		FormToolkit toolkit = fToolkit = new FormToolkit(parent.getDisplay());

		fForm = toolkit.createForm(parent);
		fForm.setText(Messages.getString("editor.filename.addition", //$NON-NLS-1$
				fEditor.getResourceDataModel().getName()));
		fForm.setImage(JIntoUI.getImage("resourceBundle")); //$NON-NLS-1$
		toolkit.decorateFormHeading(fForm);

		IToolBarManager toolbarManager = fForm.getToolBarManager();
		// Add and remove actions forward to the editor and are disabled for read-only bundles.
		Action a = new Action("", JIntoUI.getDescriptor("addIcon")) {
			
			@Override
			public void run() {
				fEditor.addNewRow();
			}
			
		};
		a.setToolTipText(Messages.getString("editor.addRow")); //$NON-NLS-1$
		a.setEnabled(!fEditor.isReadOnly());
		toolbarManager.add(a);

		a = new Action("", JIntoUI.getDescriptor("removeIcon")) {
			
			@Override
			public void run() {
				fEditor.removeSelectedRows();
			}
			
		};
		a.setToolTipText(Messages.getString("editor.removeRow")); //$NON-NLS-1$
		a.setEnabled(!fEditor.isReadOnly());
		toolbarManager.add(a);

		toolbarManager.add(new Separator());
		// The column-visibility action receives this renderer so it can add and remove columns
		// through it.
		fDisplayColumnsAction = new DisplayColumnsAction(this);
		toolbarManager.add(fDisplayColumnsAction);
		
		// Pushes the actions added above into the form heading's toolbar.
		fForm.updateToolBar();
		
		Composite body = fForm.getBody();
		// Three grid cells in a row: ruler, 2-pixel spacer, table; zero margins and spacing so
		// they sit flush.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		body.setLayout(layout);
		
		VerticalTableRuler ruler = new VerticalTableRuler(body, SWT.NULL);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		ruler.setLayoutData(gd);
		
		new VerticalSpacer(body, SWT.NULL, toolkit.getColors()).setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		Table table = new Table(body, SWT.FULL_SELECTION);
		gd = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(gd);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		fTableViewer = new ResourceViewer(table);
		// The input is set later, after the cell editor exists; the provider returns the model's
		// rows.
		fTableViewer.setContentProvider(new ContentProvider());

		// The marker column is fed by the model and drawn in the ruler, which is connected to the
		// viewer so it can follow the table rows.
		fJIntoMarkerColumn = new JIntoMarkerColumn(fEditor.getResourceDataModel(), fTableViewer);
		ruler.addColumn(fJIntoMarkerColumn);
		ruler.connect(fTableViewer);
		
		ResourceFocusCellHighlighter focusCellHighlighter = new ResourceFocusCellHighlighter(
				fTableViewer);

		fFocusCellManager = new ResourceViewerFocusCellManager(fTableViewer, focusCellHighlighter);

		// Editing starts only on traversal, double-click, the Enter key or a programmatic request
		// such as editElement in rowAdded; a single click only moves the focus cell.
		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(
				fTableViewer) {
			protected boolean isEditorActivationEvent(
					ColumnViewerEditorActivationEvent event) {
				return event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
						|| event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
						|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR)
						|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
			}
		};

		ResourceViewerEditor.create(fTableViewer, fFocusCellManager, actSupport,
				ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
						| ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION, this);
		
		fCellEditor = new ResourceTextCellEditor(table);

		// Only key cells are validated, so value cells accept any text; a null value is checked as
		// an empty key.
		fCellEditor.setValidator(new ICellEditorValidator() {
			
			public String isValid(Object value) {
				String result = null;
				ViewerCell cell = getFocusCellManager().getFocusCell();
				if(cell.getColumnIndex() == 0) {
					result = validateKey(cell, value != null ? value.toString() : ""); //$NON-NLS-1$
				}
				return result;
			}
			
		});
		// Lets editorValueChanged mark or clear a duplicate key in the ruler while the user types.
		fCellEditor.addListener(this);
		
		fTableViewer.setInput(fEditor.getResourceDataModel());

		TableViewerColumn col = new TableViewerColumn(fTableViewer, SWT.NONE);
		col.getColumn().setText(Constants.KEY_COLUMN);
		col.setLabelProvider(new KeyColumnLabelProvider());
		EditingSupport keyCellEditingSupport = new KeyEditingSupport(fTableViewer, fCellEditor,
				fEditor, fJIntoMarkerColumn);
		col.setEditingSupport(keyCellEditingSupport);
		// The sorter hooks its own header click listener in its constructor; it is kept here so
		// the initial ascending sort can be set after all columns exist.
		ColumnViewerSorter keyColumnSorter = new KeyColumnSorter(fTableViewer, col);
		installKeyColumnContextMenu(fTableViewer, fFocusCellManager);
		
		initializeColumnSize(col.getColumn());
		
		// Each resource file entry key becomes a column header and is also the key used to read
		// and write values and to look up the file.
		for (int i = 0; i < fEditor.getResourceDataModel().getResourceFileCount(); i++) {
			addColumn((String) fEditor.getResourceDataModel().getResourceFileMapEntry(i).getKey(),
					fCellEditor);
		}
		// Sets the comparator, which sorts by key and writes positions 0..n-1 into the rows' sort
		// indexes.
		keyColumnSorter.setSorter(keyColumnSorter, ColumnViewerSorter.ASC);
		
		// These registrations are removed again in dispose.
		fEditor.getResourceDataModel().addListener(this);

		table.addKeyListener(fEditor);

		OperationHistoryFactory.getOperationHistory().addOperationHistoryListener(this);
	}

	/**
	 * Builds the table's context menu, which is emptied and rebuilt each time it opens and holds
	 * the reference search only when the focus cell is in the key column; the search resolves its
	 * key from the focus cell's text, or null without a focus cell.
	 */
	private void installKeyColumnContextMenu(TableViewer tableViewer,
			final TableViewerFocusCellManager focusCellManager) {
		final SearchForReferenceAction action = new SearchForReferenceAction(
				new SearchForReferenceAction.IKeyResolver() {

					public String resolveKey() {
						String result = null;
						ViewerCell focusCell = focusCellManager.getFocusCell();
						
						if(focusCell != null) {
							result = focusCell.getText();
						}
						return result;
					}
					
				});
		
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(new IMenuListener() {
			
			public void menuAboutToShow(IMenuManager manager) {
				ViewerCell focusCell = focusCellManager.getFocusCell();
				
				if(focusCell != null) {
					if(focusCell.getColumnIndex() == 0) {
						manager.add(action);
					}
				}
			}
			
		});
		Table table = tableViewer.getTable();
		Menu contextMenu = menu.createContextMenu(table);
		table.setMenu(contextMenu);
	}
	
	/**
	 * Returns the duplicate-key message when another row already owns the typed key, else null;
	 * typing a row's own key back into that row is valid because the found row equals the cell's
	 * element.
	 */
	public String validateKey(ViewerCell cell, String value) {
		String result;
		ResourceRow row = fEditor.getResourceDataModel().getRow(value);
		if(row != null && !row.equals(cell.getElement())) {
			result = Messages.getString("editor.autoCheck.duplicateKeys"); //$NON-NLS-1$
		} else {
			result = null;
		}
		return result;
	}

	public void execute(IUndoableOperation operation) {
		fEditor.execute(operation);
	}

	public ResourceBundleModel getResourceDataModel() {
		return fEditor.getResourceDataModel();
	}

	public ResourceViewerFocusCellManager getFocusCellManager() {
		return fFocusCellManager;
	}
	
	/**
	 * Cancels any open cell edit first, then gives every column an equal share of the client width
	 * by integer division, e.g. 1000 pixels over 3 columns gives 333 each with 1 pixel left over;
	 * redraw is off while widths change so the table repaints once.
	 */
	protected void sizeColumnsToEditorWidth() {
		if(fEditor != null) {
			fEditor.cancelEditing();
		}
		
		Table table = fTableViewer.getTable();
		
		table.setRedraw(false);
		
		TableColumn[] columns = table.getColumns();
		int columnLength = table.getClientArea().width / columns.length;
		for (int i = 0; i < columns.length; i++) {
			columns[i].setWidth(columnLength);
		}
		
		table.setRedraw(true);
	}
	
	/**
	 * Cancels editing and packs each column to its content, with redraw suspended as above.
	 */
	protected void sizeColumnsToOptimalWidth() {
		if(fEditor != null) {
			fEditor.cancelEditing();
		}

		Table table = fTableViewer.getTable();

		table.setRedraw(false);
		
		TableColumn[] columns = table.getColumns();
		for (int i = 0; i < columns.length; i++) {
			sizeColumnsToOptimalWidth(columns[i]);
		}
		
		table.setRedraw(true);
	}

	/**
	 * Packs the column to its content and adds 2 pixels on Windows.
	 */
	private void sizeColumnsToOptimalWidth(TableColumn column) {
		column.pack();
		if(Platform.getOS().equals(Platform.OS_WIN32)){
			column.setWidth(column.getWidth()+2);
		}
	}

	protected void cancelEditing() {
		fTableViewer.cancelEditing();
	}
	
	/**
	 * Creates a value column at its locale-ordered position with its own label provider, editing
	 * support on the shared cell editor, and a sorter that registers itself on the header, then
	 * applies the stored or packed width.
	 */
	private TableViewerColumn addColumn(final String localeString, TextCellEditor cellEditor) {
		int insertIndex = resolveIndexForNewColumn(localeString);

		TableViewerColumn col = new TableViewerColumn(fTableViewer, SWT.NONE, insertIndex);
		col.getColumn().setText(localeString);
		col.setLabelProvider(new ValuesColumnLabelProvider(localeString, fEditor
				.getResourceDataModel()));
		col.setEditingSupport(new ValuesEditingSupport(localeString, fTableViewer, cellEditor,
				fEditor));
		new ValuesColumnSorter(localeString, fTableViewer, col);
		
		initializeColumnSize(col.getColumn());
		
		return col;
	}

	/**
	 * Public entry for adding a column later; the refresh fills the new column's cells.
	 */
	public void addColumn(String localeString) {
		addColumn(localeString, fCellEditor);
		fTableViewer.refresh();
	}

	public int getColumnCount() {
		return fTableViewer.getTable().getColumnCount();
	}

	/**
	 * Matches header text exactly and stops at the first match.
	 */
	public boolean isColumnExisting(String columnName) {
		boolean result = false;
		TableColumn[] columns = fTableViewer.getTable().getColumns();
		for (int i = 0; i < columns.length && !result; i++) {
			result = columnName.equals(columns[i].getText());
		}
		return result;
	}

	/**
	 * Adds a resize listener first, which stores each new width under a per-model, per-column
	 * preference key, then applies the stored width; a missing or non-positive value (default -1)
	 * falls back to packing the column.
	 */
	private void initializeColumnSize(TableColumn column) {
		final IEclipsePreferences prefs = JIntoCore.getPreferences();
		column.addControlListener(new ControlAdapter() {
			
			@Override
			public void controlResized(ControlEvent e) {
				TableColumn column = (TableColumn) e.getSource();
				prefs.putInt(getColumnPreferencesIdentifier(column), column.getWidth());
			}
			
		});
		int width = prefs.getInt(getColumnPreferencesIdentifier(column), -1);
		if(width <= 0) {
			sizeColumnsToOptimalWidth(column);
		} else {
			column.setWidth(width);
		}
	}
	
	/**
	 * Joins the model's string form and the header text with an underscore, e.g. model text M and
	 * column de give M_de, so widths are kept separately per bundle and column.
	 */
	String getColumnPreferencesIdentifier(TableColumn column) {
		StringBuffer identifier = new StringBuffer();
		identifier.append(getResourceDataModel().toString());
		identifier.append("_"); //$NON-NLS-1$
		identifier.append(column.getText());
		return identifier.toString();
	}
	
	/**
	 * Defaults to appending at the end. For a file with a locale it scans from index 1, past the
	 * key column, and returns the first column whose file locale the comparator orders after the
	 * new one; columns without a file or without a locale are skipped. A file without a locale
	 * goes straight after the key column.
	 */
	private int resolveIndexForNewColumn(String localeString) {
		Table table = fTableViewer.getTable();
		int index = table.getColumnCount();
		Locale l = getResourceDataModel().getResourceFile(localeString).getLocaleInfos();

		if (l != null) {
			
			LocaleComparator comparator = new LocaleComparator();
			
			for (int i = 1; i < table.getColumnCount(); i++) {
				ResourceFile file = getResourceDataModel().getResourceFile(
						table.getColumn(i).getText());
				if (file != null) {
					Locale checkLocale = file.getLocaleInfos();
				
					// Identity comparison skips a column whose file carries this same Locale
					// instance.
					if (l != checkLocale && checkLocale != null) {
						// put this one before the one you're staring at
						if (comparator.compare(l, checkLocale) < 0) {
							index = i;
							break;
						}
					}
				}
			}
		} else {
			index = 1; // insert right after key column
		}

		return index;
	}
	
	/**
	 * Disposes only the first column whose header text matches, then refreshes so the rows redraw
	 * without it.
	 */
	public void removeColumn(String columnName) {
		TableColumn[] columns = fTableViewer.getTable().getColumns();
		for (int i = 0; i < columns.length; i++) {
			if (columnName.equals(columns[i].getText())) {
				columns[i].dispose();
				break;
			}
		}

		fTableViewer.refresh();
	}

	public void refreshTable() {
		fTableViewer.refresh();
	}

	public boolean isDisposed() {
		return fTableViewer.getControl().isDisposed();
	}

	/**
	 * Releases the marker column, the action and the toolkit, and unregisters from the model and
	 * the operation history that createContents registered with.
	 */
	public void dispose() {
		if(fJIntoMarkerColumn != null) {
			fJIntoMarkerColumn.dispose();
		}
		
		if(fDisplayColumnsAction != null) {
			fDisplayColumnsAction.dispose();
		}
		
		fEditor.getResourceDataModel().removeListener(this);
		OperationHistoryFactory.getOperationHistory().removeOperationHistoryListener(this);
		if(fToolkit != null) {
			fToolkit.dispose();
		}
	}

	/**
	 * Inserts the new row right after the selected row: it takes the selected sort index plus one,
	 * or 0 with no selection, and every other row at or above that index shifts up by one.
	 * Example: indexes 0, 1, 2 with index 1 selected give the new row 2 and move the old 2 to 3.
	 * The refresh then orders rows by these indexes.
	 */
	public void rowAdded(String key, ResourceRow row) {
		int sortIndex = -1;
		ISelection selection= getSelection();
		if (selection instanceof IStructuredSelection) {
			ResourceRow selectedRow= (ResourceRow) ((IStructuredSelection) selection).getFirstElement();
			if (selectedRow != null) {
				sortIndex = selectedRow.getSortIndex();
			}
		}
		
		sortIndex++;
		row.setSortIndex(sortIndex);
		ResourceRow[] rows= getResourceDataModel().getRows();
		for (ResourceRow r : rows) {
			if (r.getSortIndex() > sortIndex || (r.getSortIndex() == sortIndex && r != row)) {
				r.setSortIndex(r.getSortIndex() + 1);
			}
		}
		fTableViewer.refresh();
		// During undo/redo the row only receives focus; otherwise the key cell opens for editing
		// so the user can name the row.
		if (fIsOperationRunning) {
			fFocusCellManager.setViewerFocusCell(fTableViewer.getViewerCell(row, null));
		} else {
			fTableViewer.editElement(row, 0);
		}
	}

	/**
	 * Captures the neighbor cells of the focus cell before the model refresh, then closes the gap
	 * in sort indexes by decrementing every index at or above the removed row's index.
	 */
	public void rowRemoved(String key, ResourceRow row) {
		ViewerCell focusCell = null;
		ViewerCell oldFocusCell = fFocusCellManager.getFocusCell();
		ViewerCell cellAbove = oldFocusCell.getNeighbor(ViewerCell.ABOVE, true);
		ViewerCell cellBelow = oldFocusCell.getNeighbor(ViewerCell.BELOW, true);

		int sortIndex = row.getSortIndex();
		ResourceRow[] rows= getResourceDataModel().getRows();
		for (ResourceRow r : rows) {
			if (r.getSortIndex() >= sortIndex) {
				r.setSortIndex(r.getSortIndex() - 1);
			}
		}
		fTableViewer.refresh();

		ResourceBundleModel dataModel = fEditor.getResourceDataModel();
		int rowCount = dataModel.getRowCount();

		// With no rows left the focus stays as it is. With several rows the neighbors are
		// re-resolved after the refresh, preferring the cell below the one above and otherwise
		// using the cell above. With one row left, focus goes to that row in the column whose
		// header matches the old focus column.
		if(rowCount > 0) {
			if (rowCount > 1) {
				if (cellAbove != null) {
					cellBelow = cellAbove.getNeighbor(
							ViewerCell.BELOW, true);
				} else if (cellBelow != null) {
					cellBelow = cellBelow.getNeighbor(
							ViewerCell.ABOVE, true);
				}
				if (cellBelow != null) {
					focusCell = cellBelow;
				} else {
					focusCell = cellAbove;
				}	
			} else {
				TableColumn focusColumn = fTableViewer.getTable().getColumn(oldFocusCell.getColumnIndex());

				if( focusColumn != null ) {
					String focusColumnName = focusColumn.getText();
					ResourceRow focusRow = dataModel.getRows()[0];
					focusCell = fTableViewer.getViewerCell(focusRow, focusColumnName);
				}
			} 
			fFocusCellManager.setViewerFocusCell(focusCell);
		}
	}

	/**
	 * Redraws the renamed row and puts focus back on it.
	 */
	public void rowKeyChanged(String oldKey, String newKey, ResourceRow row) {
		fTableViewer.update(row, null);
		fFocusCellManager.setViewerFocusCell(fTableViewer.getViewerCell(row, null));
	}

	/**
	 * Redraws the row and focuses the changed value's cell.
	 */
	public void rowValueChanged(ResourceRow row, String columnName, String newValue) {
		fTableViewer.update(row, null);
		fFocusCellManager.setViewerFocusCell(fTableViewer.getViewerCell(row, columnName));
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		fTableViewer.addSelectionChangedListener(listener);
	}

	public ISelection getSelection() {
		return fTableViewer.getSelection();
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		fTableViewer.removeSelectionChangedListener(listener);
	}

	/**
	 * Selection set from outside is also revealed by scrolling.
	 */
	public void setSelection(ISelection selection) {
		fTableViewer.setSelection(selection, true);
	}

	/**
	 * Ignores operations from other undo contexts. Before an undo or redo the open cell edit is
	 * cancelled and the running flag is set; the flag is cleared once the operation is done.
	 */
	public void historyNotification(final OperationHistoryEvent event) {
		IUndoContext undoContext = fEditor.getResourceDataModel().getUndoContext();

		if(event.getOperation().hasContext(undoContext)) {
			switch (event.getEventType()) {
			case OperationHistoryEvent.ABOUT_TO_REDO:
			case OperationHistoryEvent.ABOUT_TO_UNDO:
				cancelEditing();
				
				fIsOperationRunning = true;
				break;
			case OperationHistoryEvent.REDONE:
			case OperationHistoryEvent.UNDONE:
				fIsOperationRunning = false;
				break;
			default:
				break;
			}
		}
	}

	public void applyEditorValue() {
	}

	public void cancelEditor() {
	}

	/**
	 * Acts only when validity flips. On turning invalid it marks the focus row's current key text
	 * from column 0 as duplicate and returns; on turning valid, or for a row without columns, it
	 * clears the mark.
	 */
	public void editorValueChanged(boolean oldValidState, boolean newValidState) {
		if(oldValidState != newValidState) {
			if(!newValidState) {
				ViewerRow row = fFocusCellManager.getFocusCell().getViewerRow();
				if(row.getColumnCount() > 0) {
					fJIntoMarkerColumn.setDuplicateKey(
							row.getText(0));
					return;
				}
			}
			fJIntoMarkerColumn.setDuplicateKey(null);
		}
	}

	public void setFocus() {
		fTableViewer.getControl().setFocus();
	}
	
	/**
	 * Header-click sorting shared by all columns. A click on the active column flips its
	 * direction; a click on another column, or with no comparator, sorts ascending. After a sort
	 * the resulting order is written into the rows' sort indexes and fSort is cleared, so later
	 * refreshes keep that stored order (including rows placed by rowAdded) instead of sorting
	 * again.
	 */
	private abstract static class ColumnViewerSorter extends ViewerComparator {

		public static final int ASC = 1;
		public static final int DESC = -1;

		/**
		 * Multiplier for doCompare: 1 ascending, -1 descending, 0 before setSorter first runs.
		 */
		int fDirection = 0;
		private TableViewerColumn fColumn;
		ColumnViewer fViewer;
		/**
		 * True when the next sort should compare column values rather than stored sort indexes.
		 */
		boolean fSort = true;

		public ColumnViewerSorter(ColumnViewer viewer, TableViewerColumn column) {
			fColumn = column;
			fViewer = viewer;
			fColumn.getColumn().addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					fSort = true;
					if (fViewer.getComparator() != null) {
						if (fViewer.getComparator() == ColumnViewerSorter.this) {
							int tdirection = fDirection;

							if (tdirection == ASC) {
								setSorter(ColumnViewerSorter.this, DESC);
							} else if (tdirection == DESC) {
								setSorter(ColumnViewerSorter.this, ASC);
							}
						} else {
							setSorter(ColumnViewerSorter.this, ASC);
						}
					} else {
						setSorter(ColumnViewerSorter.this, ASC);
					}
				}
			});
		}

		/**
		 * Marks this column as the table's sort column with a down arrow for ascending and an up
		 * arrow otherwise. If the sorter is already the comparator a refresh re-sorts; otherwise
		 * installing it triggers the sort.
		 */
		public void setSorter(ColumnViewerSorter sorter, int direction) {
			fColumn.getColumn().getParent().setSortColumn(fColumn.getColumn());
			sorter.fDirection = direction;
			
			if (direction == ASC) {
				fColumn.getColumn().getParent().setSortDirection(SWT.DOWN);
			} else {
				fColumn.getColumn().getParent().setSortDirection(SWT.UP);
			}
			if (fViewer.getComparator() == sorter) {
				fViewer.refresh();
			} else {
				fViewer.setComparator(sorter);
			}
		}

		/**
		 * Numbers the sorted rows 0..n-1 so their sort indexes match the displayed order.
		 */
		public void sort(Viewer viewer, Object[] elements) {
			super.sort(viewer, elements);
			for (int i = 0; i < elements.length; i++) {
				((ResourceRow) elements[i]).setSortIndex(i);
			}
			fSort = false;
		}

		/**
		 * While sorting, the direction sign flips doCompare so descending reverses the order;
		 * otherwise rows compare by stored sort index, e.g. indexes 3 and 5 give -2, keeping 3
		 * first.
		 */
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (fSort) {
				return fDirection * doCompare(viewer, e1, e2);
			}

			return ((ResourceRow) e1).getSortIndex() - ((ResourceRow) e2).getSortIndex();
		}

		protected abstract int doCompare(Viewer viewer, Object e1, Object e2);

	}

	/**
	 * Supplies the model's rows as the table elements; the input must be a ResourceBundleModel.
	 */
	private static class ContentProvider implements IStructuredContentProvider {

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			return ((ResourceBundleModel) inputElement).getRows();
		}

		public void dispose() {
		}

	}
	
	/**
	 * A 2-pixel wide canvas that draws the form heading's two keyline colors as vertical lines at
	 * x 0 and x 1 across the clipped height, as a divider between the ruler and the table.
	 */
	private final static class VerticalSpacer extends Canvas {

		private FormColors fColors;

		public VerticalSpacer(Composite parent, int style, FormColors colors) {
			super(parent, style);
			fColors = colors;
			addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					onPaint(e.gc);
				}
			});
		}
		
		void onPaint(GC gc) {
			Rectangle carea = gc.getClipping();
			
			Color top, bottom;
			top= null;
			bottom= null;
			top = fColors.getColor(IFormColors.H_BOTTOM_KEYLINE1); 
			bottom = fColors.getColor(IFormColors.H_BOTTOM_KEYLINE2);
			
			gc.setForeground(top);
			gc.drawLine(0, carea.y, 0, carea.y + carea.height);
			gc.setForeground(bottom);
			gc.drawLine(1, carea.y, 1, carea.y + carea.height);
		}
		
		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) {
			Point size = super.computeSize(wHint, hHint, changed);
			size.x = 2;
			return size;
		}
	}

	/**
	 * Orders rows by key, ignoring case.
	 */
	private final static class KeyColumnSorter extends ColumnViewerSorter {
		public KeyColumnSorter(ColumnViewer viewer, TableViewerColumn column) {
			super(viewer, column);
		}

		protected int doCompare(Viewer viewer, Object e1, Object e2) {
			final ResourceRow p1 = (ResourceRow) e1;
			final ResourceRow p2 = (ResourceRow) e2;
			return p1.getKey().compareToIgnoreCase(p2.getKey());
		}
	}

	private static class KeyColumnLabelProvider extends ColumnLabelProvider {
		public String getText(Object element) {
			return ((ResourceRow) element).getKey();
		}
	}

	/**
	 * Key cells are always editable through the shared cell editor; renames go through an undoable
	 * operation.
	 */
	private final static class KeyEditingSupport extends EditingSupport {

		private CellEditor fCellEditor;

		private ResourceEditor fEditor;

		private JIntoMarkerColumn fJIntoMarkerColumn;

		public KeyEditingSupport(TableViewer viewer, CellEditor cellEditor,
			ResourceEditor editor, JIntoMarkerColumn jIntoMarkerColumn) {
			super(viewer);

			fCellEditor = cellEditor;
			fEditor = editor;
			fJIntoMarkerColumn = jIntoMarkerColumn;
		}

		protected boolean canEdit(Object element) {
			return true;
		}

		protected CellEditor getCellEditor(Object element) {
			return fCellEditor;
		}

		protected Object getValue(Object element) {
			return ((ResourceRow) element).getKey();
		}

		/**
		 * Does nothing when the key is unchanged. The redo list and the top undo operation are
		 * read before the rename runs. If nothing is redoable and the top undo operation is the
		 * add that created the old key, the add takes the new key and the rename is replaced by no
		 * operation. Example: adding row k1 and renaming it to title leaves a single add of title,
		 * undone in one step. A null value clears the duplicate-key mark.
		 */
		protected void setValue(Object element, Object value) {
			String oldValue = ((ResourceRow) element).getKey();
			if (value != null) {
				String newValue = value.toString();
				if (!oldValue.equals(newValue)) {
					IOperationHistory history = OperationHistoryFactory.getOperationHistory();
					ResourceBundleModel model = fEditor.getResourceDataModel();
					IUndoContext undoContext = model.getUndoContext();
					IUndoableOperation[] redoOps = history.getRedoHistory(undoContext);
					IUndoableOperation undoOp = history.getUndoOperation(undoContext);

					ModifyRowKeyOperation operation = new ModifyRowKeyOperation(model, oldValue,
							newValue);
					fEditor.execute(operation);

					if((redoOps == null || redoOps.length == 0) && undoOp instanceof AddRowOperation
						&& oldValue.equals(((AddRowOperation) undoOp).getKey()) ) {
						((AddRowOperation) undoOp).setKey(newValue);
						history.replaceOperation(operation, new IUndoableOperation[0]);
					}
				}
			} else {
				fJIntoMarkerColumn.setDuplicateKey(null);
			}
		}

	}

	/**
	 * Orders rows by their value in this column, ignoring case.
	 */
	private final static class ValuesColumnSorter extends ColumnViewerSorter {
		private String fColumnKey;

		public ValuesColumnSorter(String columnKey, ColumnViewer viewer, TableViewerColumn column) {
			super(viewer, column);
			fColumnKey = columnKey;
		}

		protected int doCompare(Viewer viewer, Object e1, Object e2) {
			final ResourceRow p1 = (ResourceRow) e1;
			final ResourceRow p2 = (ResourceRow) e2;
			return p1.getColumnValue(fColumnKey).compareToIgnoreCase(p2.getColumnValue(fColumnKey));
		}
	}

	/**
	 * Shows a column's values. Empty values can show substitute text in a configurable color when
	 * empty values are not saved and the virtual-text preference is on.
	 */
	private static class ValuesColumnLabelProvider extends ColumnLabelProvider {
		private String fColumnKey;

		private ResourceBundleModel fModel;
		
		private Color fVirtualColor;

		public ValuesColumnLabelProvider(String columnKey, ResourceBundleModel model) {
			super();
			fColumnKey = columnKey;
			fModel = model;
		}

		/**
		 * Only an empty, non-null value is replaced by virtual text; preferences are read on every
		 * call so changes show on the next redraw.
		 */
		@Override
		public String getText(Object element) {
			String columnValue = ((ResourceRow) element).getColumnValue(fColumnKey);
			if(columnValue != null && columnValue.length() == 0) {
				IEclipsePreferences preferences = JIntoCore.getPreferences();
				if(!preferences.getBoolean(IPreferenceConstants.SAVING_EMPTY_VALUES.key(),
							IPreferenceConstants.SAVING_EMPTY_VALUES.defaultValue())
					&& preferences.getBoolean(IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.key(),
							IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.defaultValue())) {
					columnValue = getVirtualText((ResourceRow) element, fColumnKey);
				}
			}
			return columnValue;
		}
		
		/**
		 * Uses the virtual-text color only under the same conditions as getText. The color is
		 * cached and recreated only when the red, green or blue preference changes, disposing the
		 * old one first.
		 */
		@Override
		public Color getForeground(Object element) {
			Color result = super.getForeground(element);
			String columnValue = ((ResourceRow) element).getColumnValue(fColumnKey);
			if(columnValue != null && columnValue.length() == 0) {
				IEclipsePreferences preferences = JIntoCore.getPreferences();
				if(!preferences.getBoolean(IPreferenceConstants.SAVING_EMPTY_VALUES.key(),
							IPreferenceConstants.SAVING_EMPTY_VALUES.defaultValue())
					&& preferences.getBoolean(IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.key(),
							IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.defaultValue())) {
					int red = preferences.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.key(),
									IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.defaultValue());
					int green = preferences.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.key(),
									IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.defaultValue());
					int blue = preferences.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.key(),
									IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.defaultValue());
					if(fVirtualColor == null
							|| red != fVirtualColor.getRed()
							|| green != fVirtualColor.getGreen()
							|| blue != fVirtualColor.getBlue()) {
						if(fVirtualColor != null) {
							fVirtualColor.dispose();
						}
						fVirtualColor = new Color(PlatformUI.getWorkbench().getDisplay(),
							red,
							green,
							blue);
					}
					result = fVirtualColor;
				}
			}
			return result;
		}
		
		/**
		 * Finds the resource file whose entry key equals the column key and reads the row's value
		 * through that file's locale; returns an empty string when no entry matches or the file is
		 * null.
		 */
		private String getVirtualText(ResourceRow element, String key) {
			String result = ""; //$NON-NLS-1$
			
			for (int i = 0; i < fModel.getResourceFileCount(); i++) {
				Map.Entry mapEntry = fModel.getResourceFileMapEntry(i);
				String currentKey = (String) mapEntry.getKey();
				if(currentKey.equals(key)) {
					ResourceFile file = (ResourceFile) mapEntry.getValue();
					if(file != null) {
						result = element.getColumnValue(file.getLocaleInfos());
					}
					break;
				}
			}

			return result;
		}
		
		/**
		 * Also releases the cached virtual-text color.
		 */
		@Override
		public void dispose() {
			super.dispose();
			if(fVirtualColor != null) {
				fVirtualColor.dispose();
			}
		}
		
	}

	/**
	 * Value cells are always editable through the shared cell editor; changes run as undoable
	 * operations through the editor.
	 */
	private static class ValuesEditingSupport extends EditingSupport {

		private CellEditor fCellEditor;

		private ResourceEditor fEditor;

		private String fColumnKey;

		public ValuesEditingSupport(String columnKey, TableViewer viewer, CellEditor cellEditor,
			ResourceEditor editor) {
			super(viewer);

			fColumnKey = columnKey;
			fCellEditor = cellEditor;
			fEditor = editor;
		}

		protected boolean canEdit(Object element) {
			return true;
		}

		protected CellEditor getCellEditor(Object element) {
			return fCellEditor;
		}

		protected Object getValue(Object element) {
			return ((ResourceRow) element).getColumnValue(fColumnKey);
		}

		/**
		 * A null value is ignored, and an unchanged value creates no operation.
		 */
		protected void setValue(Object element, Object value) {
			ResourceRow row = (ResourceRow) element;
			if (value != null) {
				String newValue = value.toString();
				String oldValue = row.getColumnValue(fColumnKey);

				if (!oldValue.equals(newValue)) {
					ResourceBundleModel model = fEditor.getResourceDataModel();
					fEditor.execute(new ModifyRowValueOperation(model, row, fColumnKey, newValue));
				}
			}
		}

	}
}
