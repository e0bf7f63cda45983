/*
 * Key binding action for the NatTable that, whatever the table or key event, asks the owning
 * ResourceEditor to add a new row.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.ui.action.IKeyAction;
import org.eclipse.swt.events.KeyEvent;

public class AddRowAction implements IKeyAction {

	private ResourceEditor fEditor;

	public AddRowAction(ResourceEditor resourceEditor) {
		fEditor = resourceEditor;
	}

	public void run(NatTable table, KeyEvent event) {
		fEditor.addNewRow();
	}

}
