/*
 * Redo action for the editor's undo context: the base class enables it while the history can redo
 * there and, on run, redoes the latest operation, showing the error.operation.redo message when
 * that fails.
 */
package de.alvivik.jinto.ui.editor.actions;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;

/**
 * Redo action
 * 
 */
public class RedoAction extends AbstractOperationHistoryAction {
	
	public RedoAction(ResourceEditor editor) {
	    super(editor);
	}

    @Override
    protected boolean canExecute(IOperationHistory history, IUndoContext context) {
        return history.canRedo(context);
    }

    @Override
    protected void execute(IOperationHistory history, IUndoContext context)
            throws ExecutionException {
        // No progress monitor and no UI info are passed.
        history.redo(context, null, null);
    }

    @Override
    protected String getErrorMessageKey() {
        return "error.operation.redo"; //$NON-NLS-1$
    }
}
