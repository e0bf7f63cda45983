/*
 * Base class for workbench toolbar actions that act on the active ResourceEditor: init stores the
 * window, run looks up the active editor of the window's active page and hands it to runAction,
 * and dispose clears the window again.
 */
package de.alvivik.jinto.ui.editor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class AbstractEditorToolbarAction implements IWorkbenchWindowActionDelegate {
    public IWorkbenchWindow fWindow;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
     */
    public void dispose() {
        fWindow = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow
     * )
     */
    public void init(IWorkbenchWindow window) {
        fWindow = window;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // Needs init to have run and dispose not yet to have run. If the active editor is not a
        // ResourceEditor, including when there is none, nothing happens.
        IEditorPart editor = fWindow.getActivePage().getActiveEditor();
        if (editor instanceof ResourceEditor) {
            runAction((ResourceEditor) editor);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction
     * , org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {}

    /**
     * Receives only the active ResourceEditor, so subclasses can use it without further type
     * checks.
     */
    public abstract void runAction(ResourceEditor editor);

}
