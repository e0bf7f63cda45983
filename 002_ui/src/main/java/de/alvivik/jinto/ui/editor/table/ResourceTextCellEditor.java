/*
 * A text cell editor that, after the base handling of each key release, sets doit to false for the
 * up and down arrow keys; every other key is left as it is.
 */
package de.alvivik.jinto.ui.editor.table;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Disables some movement keys during editing.
 */
public class ResourceTextCellEditor extends TextCellEditor {

	public ResourceTextCellEditor(Composite parent) {
		super(parent);
	}
	
	protected void keyReleaseOccured(KeyEvent keyEvent) {
		super.keyReleaseOccured(keyEvent);
		// These are the same two keys that ResourceViewerEditor.processTraverseEvent maps to row
		// traversal.
		switch(keyEvent.keyCode) {
		case SWT.ARROW_UP:
			keyEvent.doit= false;
			break;
		case SWT.ARROW_DOWN:
			keyEvent.doit= false;
			break;
		}
	}
}
