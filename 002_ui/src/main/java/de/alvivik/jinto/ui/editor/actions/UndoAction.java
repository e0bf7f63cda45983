/*
 * Undo variant of the operation-history actions: the base class passes in the history and undo
 * context, this class reports availability through canUndo, and runs undo with no progress monitor
 * or adapter. It also supplies the message key for undo errors.
 */
package de.alvivik.jinto.ui.editor.actions;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;

public class UndoAction extends AbstractOperationHistoryAction {

	public UndoAction(ResourceEditor targetEditor) {
		super(targetEditor);
	}

	@Override
	protected boolean canExecute(IOperationHistory history, IUndoContext context) {
		return history.canUndo(context);
	}

	@Override
	protected void execute(IOperationHistory history, IUndoContext context)
			throws ExecutionException {
		history.undo(context, null, null);
	}

	@Override
	protected String getErrorMessageKey() {
		return "error.operation.undo";
	}
}
