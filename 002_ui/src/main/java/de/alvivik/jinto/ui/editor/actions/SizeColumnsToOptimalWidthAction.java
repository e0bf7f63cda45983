/*
 * Toolbar action whose only job, when run, is to tell the given resource editor to size its
 * columns to their optimal width.
 */
package de.alvivik.jinto.ui.editor.actions;

import de.alvivik.jinto.ui.editor.AbstractEditorToolbarAction;
import de.alvivik.jinto.ui.editor.ResourceEditor;

public class SizeColumnsToOptimalWidthAction extends AbstractEditorToolbarAction {

	@Override
	public void runAction(ResourceEditor editor) {
		editor.sizeColumnsToOptimalWidth();
	}
}
