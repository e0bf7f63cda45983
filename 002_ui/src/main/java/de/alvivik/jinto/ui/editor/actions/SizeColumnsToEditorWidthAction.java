/*
 * Toolbar action that asks the given resource editor to size its columns to the editor's width.
 */
package de.alvivik.jinto.ui.editor.actions;

import de.alvivik.jinto.ui.editor.AbstractEditorToolbarAction;
import de.alvivik.jinto.ui.editor.ResourceEditor;

public class SizeColumnsToEditorWidthAction extends AbstractEditorToolbarAction {

    @Override
    public void runAction(ResourceEditor editor) {
        editor.sizeColumnsToEditorWidth();
    }

}
