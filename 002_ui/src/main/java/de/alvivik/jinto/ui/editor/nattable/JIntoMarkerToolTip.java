/*
 * Shows a tooltip over column position 0 when the row under the mouse has at least one existing
 * marker in the editor's marked-rows map, which is keyed by row key. getToolTipArea decides
 * whether a tooltip applies and returns the cell position as its area. getText then lists the
 * messages of the existing markers for that row.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * A {@link ToolTip} that shows a text on position (0,y) if there is a mark
 * present.
 */
@SuppressWarnings("nls")
public class JIntoMarkerToolTip extends DefaultToolTip {

    private ResourceEditor fEditor;

    private NatTable fNatTable;

    public JIntoMarkerToolTip(ResourceEditor editor, NatTable natTable) {
        super(natTable, NO_RECREATE, false);
        fEditor = editor;
        fNatTable = natTable;
        // Places the tooltip 10 pixels right of and below the mouse.
        setShift(new Point(10, 10));
    }

    @Override
    protected Object getToolTipArea(Event event) {
        int col = fNatTable.getColumnPositionByX(event.x);
        if (col == 0) {
            int row = fNatTable.getRowPositionByY(event.y);
            // Position 0 is excluded, so the top row never gets a tooltip.
            if (row > 0) {
                int rowIndex = fNatTable.getRowIndexByPosition(row);
                String key = fEditor.getRowKeyByIndex(rowIndex);
                List<IMarker> markers = fEditor.getMarkedRows().get(key);
                if (markers != null) {
                    for (IMarker m : markers) {
                        if (m.exists()) {
                            // The column and row position serve as the area, so JFace treats a
                            // move to another cell as a new tooltip area.
                            return new Point(col, row);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected String getText(Event event) {
        int row = fNatTable.getRowPositionByY(event.y);
        int rowIndex = fNatTable.getRowIndexByPosition(row);
        String key = fEditor.getRowKeyByIndex(rowIndex);
        List<IMarker> markers = fEditor.getMarkedRows().get(key);
        if (markers != null) {
            StringBuffer sb = new StringBuffer();
            // Dashes depend on the full list size, which counts markers that no longer exist. For
            // example, two markers of which one exists still give "- message".
            boolean addDash = markers.size() > 1;

            for (IMarker m : markers) {
                if (m.exists()) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    if (addDash) {
                        sb.append("- ");
                    }
                    sb.append(MarkerUtilities.getMessage(m));
                }
            }
            return sb.toString();
        }
        return null;
    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent) {
        return super.createToolTipContentArea(event, parent);
    }

}
