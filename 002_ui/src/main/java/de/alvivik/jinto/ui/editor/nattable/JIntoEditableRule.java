/*
 * Decides whether a table cell may be edited by building a probe operation for the key column or
 * for a value column and passing it to JIntoCore.validateEdit. When the status is not OK and a
 * cell is known, a hover shows a not-writeable message at the cell's corner. Both public
 * isEditable variants route to the private one, but only the cell-based variant can show the
 * hover, because the index-based one passes no cell.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.IResourceBundleOperation;
import de.alvivik.jinto.core.model.ModifyRowKeyOperation;
import de.alvivik.jinto.core.model.ModifyRowValueOperation;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.InfoHover;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;

public class JIntoEditableRule implements IEditableRule {

    private ResourceEditor fEditor;

    private NatTable fTable;

    /**
     * Created once per rule and disposed together with the table through the dispose listener
     * registered in the constructor.
     */
    InfoHover fInfoHover;

    public JIntoEditableRule(ResourceEditor editor, NatTable natTable) {
        fEditor = editor;
        fTable = natTable;

        fInfoHover = new InfoHover(natTable.getShell());
        fInfoHover.setAutoHide(true);
        fTable.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
                fInfoHover.dispose();
            }
        });
    }

    public boolean isEditable(ILayerCell cell, IConfigRegistry configRegistry) {
        return isEditable(cell, cell.getColumnIndex());
    }

    public boolean isEditable(int columnIndex, int rowIndex) {
        return isEditable(null, columnIndex);
    }

    private boolean isEditable(ILayerCell cell, int columnIndex) {
        ResourceBundleModel model = fEditor.getResourceDataModel();
        IResourceBundleOperation operation;
        if (columnIndex == 0) {
            // The probe operations carry null for the row and the new value. Column 0 is the key
            // column, and any other index is resolved to its column key by the editor.
            operation = new ModifyRowKeyOperation(model, null, null);
        } else {
            String columnKey = fEditor.getColumnKeyByIndex(columnIndex);
            operation = new ModifyRowValueOperation(model, null, columnKey, null);
        }
        boolean editable = JIntoCore.validateEdit(operation, fTable.getShell()).isOK();
        if (!editable && cell != null) {
            Rectangle bounds = cell.getBounds();
            // toDisplay converts the cell's table-relative top-left corner into display
            // coordinates for the hover.
            fInfoHover.show(Messages.getString("editor.notWriteable"), fTable.toDisplay(bounds.x, bounds.y)); //$NON-NLS-1$
        }
        return editable;
    }

}
