/*
 * Removes the editor's selected rows when its key binding fires; the table and key event are
 * ignored and the editor decides which rows are removed.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.ui.action.IKeyAction;
import org.eclipse.swt.events.KeyEvent;

public class RemoveRowAction implements IKeyAction {

  private ResourceEditor fEditor;

  public RemoveRowAction(ResourceEditor editor) {
    fEditor = editor;
  }

  @Override
  public void run(NatTable natTable, KeyEvent event) {
    fEditor.removeSelectedRows();
  }

}
