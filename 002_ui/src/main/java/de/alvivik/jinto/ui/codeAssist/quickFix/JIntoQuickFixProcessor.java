/*
 * Supplies quick fixes for JInto problems, and handles only IJintoProblem.NonExistingKey.
 * hasCorrections checks the id alone. getCorrections walks the problem locations, handling each
 * distinct problem id once. For a missing key, it finds the bundle named by the problem's first
 * argument and offers a NewKeyCompletionProposal. That proposal is preset with the key text read
 * from the source between the literal's quotes, and its display texts are overridden to name the
 * key. Errors are logged and produce no proposal.
 */
package de.alvivik.jinto.ui.codeAssist.quickFix;

import de.alvivik.jinto.core.compiler.IJintoProblem;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.util.ResourceBundleUtil;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.codeAssist.quickAssist.NewKeyCompletionProposal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IProblemLocation;
import org.eclipse.jdt.ui.text.java.IQuickFixProcessor;
import org.eclipse.jface.text.Region;

/**
 * <p>
 * Description: JInto quickfix processor implementation. JInto
 * quickfixes are : <br>
 * <ul>
 * <li>Resourcebundle entry not existing</li>
 * </ul>
 */
public class JIntoQuickFixProcessor implements IQuickFixProcessor
{

	public JIntoQuickFixProcessor()
	{
		super();
	}

	/**
	 * @see org.eclipse.jdt.ui.text.java.IQuickFixProcessor#hasCorrections(org.eclipse.jdt.core.ICompilationUnit,
	 *      int)
	 */
	public boolean hasCorrections( ICompilationUnit unit, int problemId )
	{

		switch ( problemId )
		{
			// non-existing key
			case IJintoProblem.NonExistingKey:
				return true;

		}

		return false;

	}

	/**
	 * @see org.eclipse.jdt.ui.text.java.IQuickFixProcessor#getCorrections(org.eclipse.jdt.ui.text.java.IInvocationContext,
	 *      org.eclipse.jdt.ui.text.java.IProblemLocation[])
	 */
	public IJavaCompletionProposal[] getCorrections(
			IInvocationContext context, IProblemLocation[] locations )
			throws CoreException
	{

		// Returns null, not an empty array, when there are no locations.
		if ( locations == null || locations.length == 0 )
		{
			return null;
		}

		// Deduplication is by problem id, not by location. If several NonExistingKey locations are
		// passed, only the first one processed gets a proposal.
		Set handledProblems = new HashSet( locations.length );
		List resultingCollections = new ArrayList();
		for ( int i = 0; i < locations.length; i++ )
		{
			Integer id = new Integer( locations[i].getProblemId() );
			if ( handledProblems.add( id ) )
			{ // avoid duplicated proposals
				process( context, locations[i], resultingCollections );
			}

		}
		return (IJavaCompletionProposal[]) resultingCollections
				.toArray( new IJavaCompletionProposal[resultingCollections
						.size()] );
	}

	private void process(	IInvocationContext context, IProblemLocation location,
							Collection<IJavaCompletionProposal> collection )
	{
		int problemId = location.getProblemId();
		if ( problemId == 0 )
		{ // no proposals for none-problem locations
			return;
		}

		// Any id other than NonExistingKey falls through and adds nothing.
		switch ( problemId )
		{
			// non-existing key
			case IJintoProblem.NonExistingKey:
				processNonExistingKey( context, location, collection );
				break;
		}
	}

	private void processNonExistingKey(	IInvocationContext context, IProblemLocation location,
										Collection<IJavaCompletionProposal> collection )
	{

		String[] arguments = location.getProblemArguments();

		// The first argument is the bundle name used for the lookup; without it there is nothing
		// to resolve.
		if ( arguments == null || arguments.length < 1 )
			return;

		try
		{
			ResourceBundleModel model = ResourceBundleUtil
					.findByName(
							context.getCompilationUnit().getJavaProject(),
							arguments[0], true );

			if ( model != null )
			{
				// For a literal "abc" at offset 100, the length is 5, so getText(101, 3) below
				// reads abc.
				int start = location.getOffset();
				int len = location.getLength();

				// the problem region includes the quotes of the literal
				String key = context
						.getCompilationUnit().getBuffer().getText( start + 1, len - 2 );

				// The replacement region spans the whole literal, including its quotes.
				Region nodeRegion = new Region( start, len );
				Region selectionRegion = new Region( context
						.getSelectionOffset(), context.getSelectionLength() );
				// Because the key is non-null, the proposal's getSelection defers to the
				// superclass rather than restoring the old selection. The anonymous subclass
				// changes only the texts shown in the proposal list.
				collection.add( new NewKeyCompletionProposal( model, context
						.getCompilationUnit(), key, nodeRegion,
						selectionRegion )
				{

					public String getDisplayString()
					{
						return Messages.getString( "codeAssist.quickFix.addKey", getKey() );
					}

					public String getAdditionalProposalInfo()
					{
						return Messages.getString( "codeAssist.quickFix.addKey.info", getKey(), getModel()
								.getFullyQualifiedName( false ) );
					}
				} );
			}
		}
		catch ( JavaModelException e )
		{
			// Lookup and buffer failures are logged, and no proposal is added for this location.
			log( e );
		}
		catch ( IOException e )
		{
			log( e );
		}
		catch ( CoreException e )
		{
			log( e );
		}
	}

	private static void log( Exception e )
	{
		// All three exception kinds share this one error message.
		Status status = new Status( Status.ERROR, JIntoUI.getID(),
				"Error while processing nonExistingKey quickfix.", e );
		JIntoUI.getDefault().getLog().log( status );
	}
}
