package de.alvivik.jinto.ui.codeAssist.quickAssist;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.codeAssist.AddNewKeyDialog;
import de.alvivik.jinto.ui.codeAssist.JIntoCompletionProposal;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Eclipse completion proposal offering to duplicate an entry that already
 * exists in a resourcebundle under a new key
 */
public class DuplicateKeyCompletionProposal extends JIntoCompletionProposal
{

	private IRegion	fOldSelection;

	public DuplicateKeyCompletionProposal( ResourceBundleModel model,
			ICompilationUnit compUnit, String key, IRegion replace,
			IRegion oldSelection )
	{
		// The same region is passed twice, once as the replacement region and once as the second
		// region argument; the value 0 completes the base-class argument list.
		super( model, compUnit, key, replace, replace, 0 );
		fOldSelection = oldSelection;
	}

	/*
	 * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getRelevance()
	 */
	public int getRelevance()
	{
		return 90;
	}

	/*
	 * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getImage()
	 */
	public Image getImage()
	{
		return JIntoUI.getImage( "duplicateKey" );
	}

	/*
	 * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getDisplayString()
	 */
	public String getDisplayString()
	{
		return Messages.getString( "codeAssist.quickAssist.duplicateKey" );
	}

	/*
	 * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getAdditionalProposalInfo()
	 */
	public String getAdditionalProposalInfo()
	{
		return Messages.getString( "codeAssist.quickAssist.duplicateKey.info",
				getKey(), getModel().getFullyQualifiedName( false ) );
	}

	/*
	 * Keeps the previous selection as long as no key has been set.
	 */
	public Point getSelection( IDocument document )
	{
		if ( getKey() == null )
			return new Point( fOldSelection.getOffset(), fOldSelection
					.getLength() );

		return super.getSelection( document );
	}

	/*
	 * Asks for the new key and applies the proposal only if the dialog is
	 * confirmed.
	 */
	public void apply( ITextViewer viewer, char trigger, int stateMask, int offset )
	{
		// The dialog starts with the key being duplicated. The extra true argument is the only
		// difference from the dialog built by NewKeyCompletionProposal.
		AddNewKeyDialog dialog = new AddNewKeyDialog( viewer.getTextWidget()
				.getShell(), getModel(), getKey(), true );

		// If the edit is not validated, no dialog opens and the document is left untouched.
		if ( !dialog.validateEdit() )
			return;

		if ( dialog.open() == Window.OK )
		{
			// The key is stored before super.apply runs, so getSelection and the base class see
			// the key from the dialog rather than the duplicated one.
			setKey( dialog.getKey() );

			// Unlike NewKeyCompletionProposal, no problem markers are removed after applying.
			super.apply( viewer, trigger, stateMask, offset );
		}
	}
}
