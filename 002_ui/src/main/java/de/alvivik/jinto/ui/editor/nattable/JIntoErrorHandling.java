/*
 * Extends NatTable's edit error handling for JIntoTextCellEditor. On an error it paints the
 * editor's text red and shows the exception message in an info hover, and on removal it restores
 * the earlier foreground and hides the hover. Other editor types get only the inherited behaviour.
 * The saved colour is state shared between the two calls.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.InfoHoverProvider;

import org.eclipse.nebula.widgets.nattable.edit.editor.AbstractEditErrorHandler;
import org.eclipse.nebula.widgets.nattable.edit.editor.ICellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.IEditErrorHandler;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Text;

public class JIntoErrorHandling extends AbstractEditErrorHandler {

    /**
     * Foreground saved before the first red tint, where null means no tint is active. It is saved
     * only while null, so a second displayError does not record red as the original, and
     * removeError resets it after restoring.
     */
    private Color fOriginalColor;

    protected final InfoHoverProvider fInfoHoverProvider;

    public JIntoErrorHandling() {
        this(null, new InfoHoverProvider());
    }

    public JIntoErrorHandling(InfoHoverProvider infoHoverProvider) {
        this(null, infoHoverProvider);
    }

    public JIntoErrorHandling(IEditErrorHandler delegateErrorHandler, InfoHoverProvider infoHoverProvider) {
        super(delegateErrorHandler);
        fInfoHoverProvider = infoHoverProvider;
    }

    @Override
    public void removeError(ICellEditor editor) {
        super.removeError(editor);
        if (editor instanceof JIntoTextCellEditor) {
            JIntoTextCellEditor textCellEditor = (JIntoTextCellEditor) editor;
            Text text = textCellEditor.getTextControl();
            if (fOriginalColor != null) {
                text.setForeground(fOriginalColor);
                fOriginalColor = null;
            }
            fInfoHoverProvider.hide();
        }
    }

    @Override
    public void displayError(ICellEditor editor, Exception e) {
        super.displayError(editor, e);

        if (editor instanceof JIntoTextCellEditor) {
            JIntoTextCellEditor textCellEditor = (JIntoTextCellEditor) editor;
            Text text = textCellEditor.getTextControl();
            if (fOriginalColor == null) {
                fOriginalColor = text.getForeground();
            }
            text.setForeground(GUIHelper.COLOR_RED);
            fInfoHoverProvider.show(e.getMessage());
        }
    }
}
