package de.alvivik.jinto.ui.codeAssist.quickFix;

import de.alvivik.jinto.core.compiler.IJintoProblem;
import de.alvivik.jinto.ui.JIntoUI;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.CorrectionEngine;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.text.correction.AssistContext;
import org.eclipse.jdt.internal.ui.text.correction.ProblemLocation;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IProblemLocation;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;
import org.eclipse.ui.PartInitException;

/**
 * The quick fixes of JIntoQuickFixProcessor for missing-key markers in the Problems view. JDT's own
 * generator offers fixes only for problems of the compiler AST, so it cannot serve these markers.
 * A fix opens the Java editor and applies the proposal there, as Ctrl+1 does.
 */
public class JIntoMarkerResolutionGenerator implements IMarkerResolutionGenerator2 {

	private static final IMarkerResolution[] NONE = new IMarkerResolution[0];

	public boolean hasResolutions(IMarker marker) {
		return marker.getAttribute(IJavaModelMarker.ID, -1) == IJintoProblem.NonExistingKey;
	}

	public IMarkerResolution[] getResolutions(IMarker marker) {
		final ICompilationUnit unit = (ICompilationUnit) JavaCore.create(marker.getResource());
		int start = marker.getAttribute(IMarker.CHAR_START, -1);
		int length = marker.getAttribute(IMarker.CHAR_END, -1) - start;
		try {
			IProblemLocation location = new ProblemLocation(start, length, IJintoProblem.NonExistingKey,
					CorrectionEngine.getProblemArguments(marker), false, marker.getType());
			IJavaCompletionProposal[] proposals = new JIntoQuickFixProcessor().getCorrections(
					new AssistContext(unit, start, length), new IProblemLocation[] { location });
			if (proposals == null) {
				return NONE;
			}
			IMarkerResolution[] resolutions = new IMarkerResolution[proposals.length];
			for (int i = 0; i < proposals.length; i++) {
				final IJavaCompletionProposal proposal = proposals[i];
				resolutions[i] = new IMarkerResolution() {
					public String getLabel() {
						return proposal.getDisplayString();
					}

					public void run(IMarker problem) {
						try {
							IEditorPart editor = JavaUI.openInEditor(unit);
							ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
							((ICompletionProposalExtension2) proposal).apply(viewer, (char) 0, 0, 0);
						} catch (PartInitException e) {
							JIntoUI.getDefault().getLog().log(e.getStatus());
						} catch (CoreException e) {
							JIntoUI.getDefault().getLog().log(e.getStatus());
						}
					}
				};
			}
			return resolutions;
		} catch (CoreException e) {
			JIntoUI.getDefault().getLog().log(e.getStatus());
			return NONE;
		}
	}
}
