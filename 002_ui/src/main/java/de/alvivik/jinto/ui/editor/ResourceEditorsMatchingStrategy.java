/*
 * Tells the workbench whether an open editor matches an input: only a storage input whose storage
 * is contained in the bundle model of an open ResourceEditor matches. A CoreException while
 * checking is logged and counts as no match.
 */
package de.alvivik.jinto.ui.editor;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IStorageEditorInput;

public class ResourceEditorsMatchingStrategy implements IEditorMatchingStrategy {

    public boolean matches(IEditorReference editorRef, IEditorInput input) {

        if(input instanceof IStorageEditorInput) {

            // Passing true restores the editor if needed, so its model can be asked.
            IEditorPart editorPart = editorRef.getEditor(true);

            if(editorPart != null && editorPart instanceof ResourceEditor) {

                ResourceBundleModel model = ((ResourceEditor) editorPart).getResourceDataModel();

                boolean containsFile = false;

                try {
                    containsFile = model.contains(((IStorageEditorInput) input).getStorage());
                } catch (CoreException e) {
                    String id = JIntoUI.getID();
                    Status status = new Status(Status.ERROR, id, Status.ERROR, e.getMessage(), e);
                    JIntoUI.getDefault().getLog().log(status);
                }

                return containsFile;
            }
        }

        // Non-storage inputs and editors of other types never match.
        return false;
    }
}
