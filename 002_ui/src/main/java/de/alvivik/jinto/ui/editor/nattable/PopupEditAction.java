/*
 * Edits one table cell in a modal dialog. It takes the row from the first element of the editor's
 * selection and the cell from the first selected position in the selection layer. The cell's text
 * is unescaped before the dialog shows it, and the dialog's result is escaped again afterwards. On
 * OK with a changed value, the editor executes one of two operations: column index 0 renames the
 * row's key, and any other column sets that column's locale value. An empty selection, no selected
 * cell or a cancelled dialog changes nothing.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.core.Util;
import de.alvivik.jinto.core.model.ModifyRowKeyOperation;
import de.alvivik.jinto.core.model.ModifyRowValueOperation;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.EditorDialog;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.coordinate.PositionCoordinate;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.ui.action.IKeyAction;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Shell;

public class PopupEditAction implements IKeyAction {

  private ResourceEditor fEditor;

  private SelectionLayer fSelectionLayer;

  public PopupEditAction(ResourceEditor editor, SelectionLayer selectionLayer) {
    fEditor = editor;
    fSelectionLayer = selectionLayer;
  }

  @Override
  public void run(NatTable table, KeyEvent event) {
    // Both selections must be present: the editor's gives the row, and the selection layer gives
    // the cell.
    ISelection selection = fEditor.getSelection();
    if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
      // The cast requires the first selected element to be a ResourceRow; anything else throws
      // ClassCastException.
      ResourceRow selRow = (ResourceRow) ((IStructuredSelection) selection).getFirstElement();

      PositionCoordinate[] positionCoordinates = fSelectionLayer.getSelectedCellPositions();
      if (positionCoordinates.length > 0) {
        // When several cells are selected, only the first position returned is edited.
        ILayerCell cellByPosition =
            fSelectionLayer.getCellByPosition(positionCoordinates[0].getColumnPosition(),
                positionCoordinates[0].getRowPosition());

        // String.valueOf turns a null data value into the text "null", which is then edited and
        // compared like any other value.
        String oldValue = String.valueOf(cellByPosition.getDataValue());

        String value = Util.unescapeForLabel(oldValue);

        String title = Messages.getString("editor.editingDialog.title") + " " + selRow.getKey();
        Shell parent = table.getShell();
        // Column index 0 holds the key, so the dialog is opened in key mode and the result becomes
        // a key rename.
        boolean editKey = cellByPosition.getColumnIndex() == 0;
        EditorDialog dialog = new EditorDialog(parent, title, value, fEditor, editKey);
        if (dialog.open() == Window.OK) {

          String newValue = Util.escapeForLabel(dialog.getValue());
          // The comparison is made on the escaped form, so OK with unchanged text executes no
          // operation.
          if (!newValue.equals(oldValue)) {
            ResourceBundleModel resourceDataModel = fEditor.getResourceDataModel();
            if (editKey) {
              // The key operation names the row by its old key text taken from the cell, not by
              // the row object.
              fEditor.execute(new ModifyRowKeyOperation(resourceDataModel, oldValue, newValue));
            } else {
              // Maps the column index to the locale key through the editor.
              String localeKey = fEditor.getColumnKeyByIndex(cellByPosition.getColumnIndex());
              fEditor.execute(new ModifyRowValueOperation(resourceDataModel, selRow, localeKey,
                  newValue));
            }
          }
        }
      }

    }
  }

}
