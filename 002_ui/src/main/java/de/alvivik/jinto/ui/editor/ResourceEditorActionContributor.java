package de.alvivik.jinto.ui.editor;

import de.alvivik.jinto.core.model.IResourceBundleListener;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.ui.Messages;

import java.text.MessageFormat;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

/**
 * This editor action contributor connects the global undo, redo and find actions
 * to the active resource editor and maintains the status line.
 * <p>
 * This contributor will recieve table selection and model notifications, to update
 * the status line message.
 * </p>
 * <p>
 * The status line also shows whether the editor is read only or writable.
 * </p>
 */
public class ResourceEditorActionContributor extends EditorActionBarContributor implements ISelectionChangedListener, IResourceBundleListener {

	/**
	 * The global actions which are redirected to the active editor.
	 */
	private static final String[] ACTIONS = new String[] { ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(), ActionFactory.FIND.getId() };

	/**
	 * The unique identifier of the item in the status line, which displays
	 * the current editor state (writable, read only).
	 */
	private static final String STATUS_LINE_MODUS_ID = "de.alvivik.jinto.modus";
	

	/**
	 * The status line manager, in order to allow an action to change the
	 * text in the status line at runtime.
	 */
	private IStatusLineManager fStatusLineManager;
	
	/**
	 * The current active editor. If NULL, the actions which this contributor
	 * provides will never be applied.
	 */
	ResourceEditor selectedEditor;

	/**
	 * The contributor will be informed if another editor was activated.
	 * <p/>
	 * Here the current registered selection listener will be removed from
	 * the deactivated editor and registered at the current activated editor,
	 * in order to receive selection change notifications at <b>all times</b>.
	 * <p/>
	 * Also the current selection will be processed.
	 */
	public void setActiveEditor(IEditorPart part) {

		// The part must be a non-null ResourceEditor; the cast and the calls below depend on it.
		super.setActiveEditor(part);

		//remove listeners from the last edior that was active
		if (this.selectedEditor != null) {
			
			// Detached from the previous editor so its selection and model events no longer update
			// this status line.
			this.selectedEditor.removeSelectionChangedListener(this);
			
			this.selectedEditor.getResourceDataModel().removeListener(this);
		}		
		this.selectedEditor = (ResourceEditor)part;
		//register listeners to the newley created editor
		this.selectedEditor.addSelectionChangedListener(this);
		this.selectedEditor.getResourceDataModel().addListener(this);
		//inform our selection handler
		handleSelection(this.selectedEditor.getSelection());
		
		
		// Relies on contributeToStatusLine having registered the item under this id beforehand.
		StatusLineContributionItem statusLineItem = (StatusLineContributionItem)this.fStatusLineManager.find(STATUS_LINE_MODUS_ID);	
		String modusText;
		
		if (this.selectedEditor.isReadOnly()) {
			modusText = Messages.getString("editor.state.readOnly");
		} else {
			modusText = Messages.getString("editor.state.writable");

		}		
		
		//update modus text in status line
		statusLineItem.setText(modusText);
		
		IActionBars bars = getActionBars();
		
		if  (bars != null) {
			//activate the actions in the menu toolbar which are supported by this contributor
			for (int i=0; i < ACTIONS.length; i++) {
				// A null handler from getAction clears the global action for this editor.
				bars.setGlobalActionHandler(ACTIONS[i], getAction(selectedEditor, ACTIONS[i]));
			}
		}

	}

    private final IAction getAction(ResourceEditor editor, String actionID) {
		return (editor == null || actionID == null ? null : editor.getAction(actionID));
	}

	/**
	 * This method is called after the contributor was created.
	 * <p>
	 * Here we register an status line item, which text can be set whenever
	 * we want to.
	 */
	public void contributeToStatusLine(IStatusLineManager statusLineManager) {
		
		super.contributeToStatusLine(statusLineManager);
		
		this.fStatusLineManager= statusLineManager;
		
		// The text of this item is set on every editor activation to show read-only or writable.
		StatusLineContributionItem item= new StatusLineContributionItem(STATUS_LINE_MODUS_ID);		
		this.fStatusLineManager.add(item);	
	}

	/**
	 * Sets the messages in the status line, related to the row count
	 * of the model and the key of the selected row.
	 * 
	 * @param rowCount The number of rows of the model.
	 * @param row The row which is currently selected.
	 */
	private void setStatusLineMessage(int rowCount, ResourceRow row) {
		
		MessageFormat f = new MessageFormat(Messages.getString("statusLine.message"));

		// {0} is the row count as text, {1} the key of the selected row. A selected row ends an
		// error message of the editor's status line (an unknown key of a hyperlink).
		this.fStatusLineManager.setErrorMessage(null);
		this.fStatusLineManager.setMessage(f.format(new String[] {String.valueOf(rowCount), row.getKey()}));
	}
	
	/**
	 * This method is called when the selection of the active {@link ResourceEditor} changes.
	 * <p>
	 * The status line message is then updated for the new selection.
	 * </p>
	 */
	public void selectionChanged(SelectionChangedEvent evt) {

		handleSelection(evt.getSelection());
	}	
	
	/**
	 * Invoked when a new row was added.
	 */
	public void rowAdded(String rowKey, ResourceRow row) {

		onModelEvent();
	}

	
	/**
	 * Invoked when the key of a row was changed in the model
	 */
	public void rowKeyChanged(String oldKey, String newKey, ResourceRow row) {

		onModelEvent();
	}

	/**
	 * Invoked when an existing row was removed in the model.
	 */
	public void rowRemoved(String rowKey, ResourceRow row) {

		onModelEvent();
	}

	/**
	 * Invoked when the value of a field in a row was changed
	 */
	public void rowValueChanged(ResourceRow row, String columnName, String value) {

		onModelEvent();
	}	
	
	/**
	 * Invoked when a new column was added.
	 */
	public void columnAdded(String columnName) {

		onModelEvent();
	}

	/**
	 * Invoked when an existing column was removed.
	 */
	public void columnRemoved(String columnName) {

		onModelEvent();
	}
	

	
	/**
	 * This method is responsible for refreshing the status line, because
	 * the model has changed.
	 * <p>
	 * The current selection is taken from the editor.
	 * </p>
	 */
	private void onModelEvent() {
		
		//run later on the display thread
		this.selectedEditor.getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {

				handleSelection(selectedEditor.getSelection());				
			}
		});	
	}
	
	/**
	 * Updates the status line message for the first selected row.
	 * 
	 * @param selection The selection from which the first selected row is used.
	 */
	void handleSelection(ISelection selection) {
		
		// The selection must not be null, and its first element must be a ResourceRow.
		if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
			
			ResourceRow row = (ResourceRow) ((IStructuredSelection) selection).getFirstElement();
			
			//no row -> do not update the message
			if (row != null) {			
				
				setStatusLineMessage(this.selectedEditor.getResourceDataModel().getRowCount(), row);
			}
		}
	}
	
	/**
	 * When the contributor is disposed, we have also to deregister our
	 * model listener.
	 */
	public void dispose() {

		super.dispose();
		// The model may be null here; only then is deregistration skipped.
		if (this.selectedEditor != null) {
            ResourceBundleModel model = this.selectedEditor.getResourceDataModel();
            if(model != null) {
	            model.removeListener(this);
			}
		}
	}
}
