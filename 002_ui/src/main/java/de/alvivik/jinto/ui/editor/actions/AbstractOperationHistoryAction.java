package de.alvivik.jinto.ui.editor.actions;

import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;

/**
 * Abstract action class that provides undo/redo capabilities
 * 
 */
public abstract class AbstractOperationHistoryAction extends Action 
    implements IOperationHistoryListener {

	private ResourceEditor fEditor;
	
	/**
	 * Create action, attach to editor
	 * 
	 * @param editor Attached editor, not <code>null</code>
	 */
	public AbstractOperationHistoryAction(ResourceEditor editor) {
		super();
		this.fEditor = editor;
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();
		// The history is shared across the workbench. Registering here lets enablement follow
		// every later change to it.
		history.addOperationHistoryListener(this);
		// Enablement is computed once at construction. After that it is updated only from
		// historyNotification.
		setEnabled(canExecute(history, getContext()));
	}

	@Override
	public void run() {
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();
		IUndoContext context = getContext();
		// Checked again because the history may have changed since the last notification.
		if(canExecute(history, context)) {
			try {
			    execute(history, context);
			} catch (ExecutionException e) {
				// A failure is both written to the plugin log and shown to the user. The dialog
				// text comes from the subclass's message key.
				String pluginId = JIntoUI.getID();
				Status status = new Status(Status.ERROR, pluginId, 
				        Status.ERROR,
						"ExecutionException occurred", 
						e);
				JIntoUI.getDefault().getLog().log(status);

				String title = Messages.getString("error.dialog.title"); //$NON-NLS-1$
				String errorKey = getErrorMessageKey();
				String message = Messages.getString(errorKey);
				ErrorDialog.openError(
						fEditor.getEditorSite().getShell(),
						title, 
						message, 
						status);
			}
		}
	}
	
	/**
	 * Can execute operation?
	 * 
	 * @param history Operation history, not <code>null</code>
	 * @param context Operation context, not <code>null</code>
	 * @return <code>true</code> if action can be executed
	 */
	protected abstract boolean canExecute(IOperationHistory history,
	        IUndoContext context);
	
	/**
	 * Execute the operation
	 * 
	 * @param history Operation history
	 * @param context Operation context
	 * @throws ExecutionException ExecutionException on error
	 */
	protected abstract void execute(IOperationHistory history,
	        IUndoContext context) throws ExecutionException;
	
	/**
	 * Returns the error message key in case the operation fails
	 * 
	 * @return Error key
	 * @see Messages#getString(String)
	 */
	protected abstract String getErrorMessageKey();
	
	/**
	 * Every history event, whatever its context, recomputes enablement against this editor's own
	 * undo context.
	 */
	public void historyNotification(@SuppressWarnings("unused") OperationHistoryEvent event) {
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();
		setEnabled(canExecute(history, getContext()));
	}

	/**
	 * The context comes from the editor's data model, so undo and redo only reach operations made
	 * in this editor.
	 */
	private IUndoContext getContext() {
		return fEditor.getResourceDataModel().getUndoContext();
	}
}
