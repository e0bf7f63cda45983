/*
 * Rejects an edit of the key column when the typed key already belongs to a row other than the one
 * selected in the editor, by throwing a validation exception with a localized message. Edits of
 * any other column, and keys no row uses yet, pass.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.nebula.widgets.nattable.data.validate.DataValidator;
import org.eclipse.nebula.widgets.nattable.data.validate.ValidationFailedException;

public class JIntoDataValidator extends DataValidator {

    private ResourceEditor fEditor;

    public JIntoDataValidator(ResourceEditor editor) {
        fEditor = editor;
    }

    @Override
    public boolean validate(int columnIndex, int rowIndex, Object newValue) {
        boolean isValid = true;
        if (columnIndex == 0) {
            // The new value is turned into the key text and looked up in the model; null means no
            // row has that key yet, so the edit is accepted.
            ResourceRow row = fEditor.getResourceDataModel().getRow(String.valueOf(newValue));
            if (row != null) {
                ISelection selection = fEditor.getSelection();
                // A match on the selected row itself is allowed, so entering a row's own current
                // key again does not fail.
                if (!selection.isEmpty() && selection instanceof IStructuredSelection
                        && !row.equals(((IStructuredSelection) selection).getFirstElement())) {
                    throw new ValidationFailedException(Messages.getString("editor.validate.keyAlreadyExists")); //$NON-NLS-1$
                }
            }
        }
        return isValid;
    }
}
