package de.alvivik.jinto.ui.editor.find;

import de.alvivik.jinto.ui.editor.actions.FindAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

public class FindPreviousAction implements IEditorActionDelegate {

	private IEditorPart fTargetEditor;

	private IHandlerActivation fHandlerActivation;

	/**
	 * Binding the find-previous command to this action through the handler service lets its key
	 * binding reach the action. The action is the same for every editor, so it is activated once,
	 * when the first non-null editor becomes active.
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {

		action
				.setActionDefinitionId(ITextEditorActionDefinitionIds.FIND_PREVIOUS);
		if (targetEditor != null) {
			fTargetEditor = targetEditor;
			if (fHandlerActivation == null) {
				IHandlerService handlerService = PlatformUI
						.getWorkbench().getService(IHandlerService.class);
				ActionHandler actionHandler = new ActionHandler(action);
				fHandlerActivation = handlerService.activateHandler(action.getActionDefinitionId(),
						actionHandler);
			}
		} else {
			fTargetEditor = null;
		}

	}

	public void run(IAction action) {
		if (fTargetEditor != null) {
			// This cast holds only if the editor registered a FindAction as its global Find
			// handler. Passing false selects the previous-match variant.
			FindAction findAction = (FindAction) fTargetEditor.getEditorSite()
					.getActionBars().getGlobalActionHandler(
							ActionFactory.FIND.getId());
			findAction.find(false);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
