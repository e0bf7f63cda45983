package de.alvivik.jinto.ui.codeAssist;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Point;

/**
 * Base of the JInto completion proposals: applying it replaces the replacement region of the
 * compilation unit with the quoted key.
 */
public abstract class JIntoCompletionProposal implements IJavaCompletionProposal,
		ICompletionProposalExtension2 {

	private ResourceBundleModel fModel;

	private ICompilationUnit fCompilationUnit;

	private String fKey;

	private IRegion fReplacementRegion;

	private IRegion fSelectionRegion;

	private int fRelevance;

	/**
	 * @param model
	 *            the resource bundle the key belongs to
	 * @param compilationUnit
	 *            the compilation unit the proposal is applied to
	 * @param key
	 *            the key, may be <tt>null</tt> until set by {@link #setKey(String)}
	 * @param replacement
	 *            the region replaced by the quoted key
	 * @param selection
	 *            the region where the quoted key starts; the caret is put behind it
	 * @param relevance
	 *            the relevance of the proposal
	 */
	public JIntoCompletionProposal(ResourceBundleModel model, ICompilationUnit compilationUnit,
			String key, IRegion replacement, IRegion selection, int relevance) {
		fModel = model;
		fCompilationUnit = compilationUnit;
		fKey = key;
		fReplacementRegion = replacement;
		fSelectionRegion = selection;
		fRelevance = relevance;
	}

	public ResourceBundleModel getModel() {
		return fModel;
	}

	public ICompilationUnit getCompilationUnit() {
		return fCompilationUnit;
	}

	public String getKey() {
		return fKey;
	}

	public void setKey(String key) {
		fKey = key;
	}

	public IRegion getReplacementRegion() {
		return fReplacementRegion;
	}

	/**
	 * @return the key as a Java string literal
	 */
	private String getQuotedKey() {
		return "\"" + fKey + "\""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/*
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#apply(org.eclipse.jface.text.IDocument)
	 */
	public void apply(IDocument document) {
		try {
			document.replace(fReplacementRegion.getOffset(), fReplacementRegion.getLength(),
					getQuotedKey());
		}
		catch (BadLocationException e) {
			JIntoUI.getDefault().getLog().log(
					new Status(IStatus.ERROR, JIntoUI.getID(), "Error while applying proposal.", e)); //$NON-NLS-1$
		}
	}

	/*
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2#apply(org.eclipse.jface.text.ITextViewer,
	 *      char, int, int)
	 */
	public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
		apply(viewer.getDocument());
	}

	/*
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getSelection(org.eclipse.jface.text.IDocument)
	 */
	public Point getSelection(IDocument document) {
		return new Point(fSelectionRegion.getOffset() + getQuotedKey().length(), 0);
	}

	public int getRelevance() {
		return fRelevance;
	}

	public IContextInformation getContextInformation() {
		return null;
	}

	public void selected(ITextViewer viewer, boolean smartToggle) {
	}

	public void unselected(ITextViewer viewer) {
	}

	public boolean validate(IDocument document, int offset, DocumentEvent event) {
		return false;
	}
}
