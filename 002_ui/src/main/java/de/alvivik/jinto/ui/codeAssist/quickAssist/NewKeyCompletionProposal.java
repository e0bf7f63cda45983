package de.alvivik.jinto.ui.codeAssist.quickAssist;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.codeAssist.AddNewKeyDialog;
import de.alvivik.jinto.ui.codeAssist.JIntoCompletionProposal;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Eclipse completion proposal adding a new key to a resourcebundle
 */
public class NewKeyCompletionProposal extends JIntoCompletionProposal
{

	/** The selection before the proposal was applied. */
	private IRegion	fOldSelection;

	public NewKeyCompletionProposal( ResourceBundleModel model,
			ICompilationUnit compUnit, String key, IRegion replace,
			IRegion oldSelection )
	{
		// The replacement region is passed twice, followed by 0, in the same way as
		// DuplicateKeyCompletionProposal.
		super( model, compUnit, key, replace, replace, 0 );
		this.fOldSelection = oldSelection;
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
		return JIntoUI.getImage( "addNewKey" );
	}

	/*
	 * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getDisplayString()
	 */
	public String getDisplayString()
	{
		return Messages.getString( "codeAssist.quickAssist.addNewKey" );
	}

	/*
	 * @see org.eclipse.jdt.ui.text.java.IJavaCompletionProposal#getAdditionalProposalInfo()
	 */
	public String getAdditionalProposalInfo()
	{
		return Messages.getString( "codeAssist.quickAssist.addNewKey.info",
				getModel().getFullyQualifiedName( false ) );
	}

	/*
	 * Keeps the previous selection as long as no key has been set.
	 */
	public Point getSelection( IDocument document )
	{
		// The quick assist creates this proposal with a null key, so the caret stays where the
		// user invoked it until a key is set.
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
		AddNewKeyDialog dialog = new AddNewKeyDialog( viewer.getTextWidget()
				.getShell(), getModel(), getKey() );

		// If the edit is not validated, the method returns before the dialog opens, so neither the
		// document nor the markers change.
		if ( !dialog.validateEdit() )
			return;

		if ( dialog.open() == Window.OK )
		{
			setKey( dialog.getKey() );

			super.apply( viewer, trigger, stateMask, offset );

			// This runs only after a confirmed dialog and after super.apply, so a cancelled dialog
			// leaves the marker in place.
			syncMarkers();
		}
	}

	/**
	 * <p>
	 * Removes the JInto problem marker covering the replaced region, so the
	 * fixed problem disappears right after the proposal has been applied.
	 * </p>
	 */
	private void syncMarkers()
	{
		IResource resource = getCompilationUnit().getResource();
		if ( resource != null )
		{
			try
			{
				// Only markers of exactly this type on the compilation unit's own resource are
				// searched; subtypes and child resources are excluded.
				IMarker[] markers = resource.findMarkers(
						"de.alvivik.jinto.core.java.problem", false, IResource.DEPTH_ZERO );
				if ( markers != null && markers.length > 0 )
				{
					IRegion region = getReplacementRegion();
					for ( int i = 0; i < markers.length; i++ )
					{
						// A marker without a range gets -1 for both positions and cannot match a
						// region that starts at offset 0 or later.
						int cStart = markers[i].getAttribute( "charStart", -1 );
						int cEnd = markers[i].getAttribute( "charEnd", -1 );
						// Start and length must both match exactly. For example, a region with
						// offset 120 and length 9 matches a marker with charStart 120 and charEnd
						// 129. Only the first match is deleted.
						if ( region.getOffset() == cStart
								&& region.getLength() == cEnd - cStart )
						{
							markers[i].delete();
							break;
						}
					}
				}
			}
			catch ( CoreException e )
			{
				// The proposal has already been applied at this point; a marker failure is only
				// logged.
				Status status = new Status(
						Status.ERROR,
						JIntoUI.getID(),
						"Exception while syncing markers.", e );
				JIntoUI
						.getDefault()
						.getLog()
						.log( status );
			}
		}
	}
}
