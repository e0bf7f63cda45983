package de.alvivik.jinto.ui.editor;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ui.IEditorPart;

/**
 * This scheduling rule manages jobs, which has to work in
 * successive order (does not work parallel) related to an
 * editor (and to be specicfied: the model of the editor.
 * <br/>
 * So, jobs who rely on one model instance have to comply to the
 * sequence of their creation.
 * </p>
 * <p>
 * Whenever a job that needs access to one of the models is started,
 * A <em>conflict rule</em> has to be created related to this model,
 * InOrder, jobs do not perform they their work parallel.
 * This may prevent concurrent access to the data within a model.  
 * </p>
 */
public class SuccessiveSchedulingRule implements ISchedulingRule {
	
	/**
	 * The editor related to his this rule operates.
	 */
	private IEditorPart editorPart;
	
	/**
	 * Every job built for the same editor instance must use a rule built from that instance, or
	 * the jobs are not serialized.
	 */
	public SuccessiveSchedulingRule(IEditorPart editorPart) {
		
		this.editorPart = editorPart;
	}
	
	/**
	 * Returns whether the given rule has to be contained by this rule.
	 */
	public boolean contains(ISchedulingRule rule) {

		// A rule contains only itself, so no other rule can be nested inside it while it is held.
		if (rule == this) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns whether the given rule conflicts with {@code this}.
	 */
	public boolean isConflicting(ISchedulingRule rule) {
		
		boolean conflicting = false;
		
		if (rule instanceof SuccessiveSchedulingRule) {
			
			//we has to know this editor
			conflicting = ((SuccessiveSchedulingRule)rule).getEditorPart() == getEditorPart();
		}
		
		return conflicting;
	}
	
	/**
	 * Returns the editor related to this rule.
	 * @return The editor part related to this rule.
	 */
	public IEditorPart getEditorPart() {
		return this.editorPart;
	}
}
