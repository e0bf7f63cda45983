/*
 * Offers two Eclipse quick assists for the AST node covering the cursor. hasAssists and getAssists
 * share two helpers that take a nullable collection: with null they only test whether their assist
 * applies, and with a collection they also add a proposal. The new-key assist applies when the
 * node is a simple name inside a method invocation for which the accessor configuration resolves a
 * resource bundle. The duplicate assist applies when the node is a string literal inside such an
 * invocation and the bundle, loaded first if needed, already has a row for the literal's value.
 * Resolution and load errors are logged and count as "no assist".
 */
package de.alvivik.jinto.ui.codeAssist.quickAssist;

import de.alvivik.jinto.core.ASTUtil;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IProblemLocation;
import org.eclipse.jdt.ui.text.java.IQuickAssistProcessor;
import org.eclipse.jface.text.Region;

/**
 * Jinto QuickAssist processor implementation.<br>
 * Jinto quick-assists are : <br>
 * <ul>
 * <li>New Resourcebundle Item</li>
 * <li>Duplicate Resourcebundle Item</li>
 * </ul>
 */
public class JIntoQuickAssistProcessor implements IQuickAssistProcessor
{

	public JIntoQuickAssistProcessor()
	{
		super();
	}

	/**
	 * @see org.eclipse.jdt.ui.text.java.IQuickAssistProcessor#hasAssists(org.eclipse.jdt.ui.text.java.IInvocationContext)
	 */
	public boolean hasAssists( IInvocationContext context )
			throws CoreException
	{
		// With no covering node, neither assist can apply.
		ASTNode coveringNode = context.getCoveringNode();
		if ( coveringNode != null )
		{
			// A null collection makes each helper only test. Because of the short-circuit ||, the
			// duplicate check, which may load the bundle, runs only when the new-key assist does
			// not apply.
			if ( addNewResourceBundleEntry( coveringNode, context, null )
					|| duplicateResourceBundleEntry( coveringNode, context, null ) )
				return true;
		}

		return false;
	}

	/**
	 * @see org.eclipse.jdt.ui.text.java.IQuickAssistProcessor#getAssists(org.eclipse.jdt.ui.text.java.IInvocationContext,
	 *      org.eclipse.jdt.ui.text.java.IProblemLocation[])
	 */
	public IJavaCompletionProposal[] getAssists( IInvocationContext context,
			IProblemLocation[] locations ) throws CoreException
	{
		ASTNode coveringNode = context.getCoveringNode();
		if ( coveringNode != null )
		{
			// Both helpers may add, so there are up to two proposals, with the new-key proposal
			// first.
			List resultingCollections = new ArrayList();
			addNewResourceBundleEntry( coveringNode, context,
					resultingCollections );
			duplicateResourceBundleEntry( coveringNode, context,
					resultingCollections );
			return (IJavaCompletionProposal[]) resultingCollections
					.toArray( new IJavaCompletionProposal[resultingCollections
							.size()] );
		}
		// Returns null rather than an empty array when no node covers the selection.
		return null;
	}

	private static boolean addNewResourceBundleEntry( ASTNode coveringNode,
			IInvocationContext context,
			Collection<IJavaCompletionProposal> collection )
	{
		IJavaProject jProject = context.getCompilationUnit().getJavaProject();

		ResourceBundleModel model = null;
		try
		{
			// Only SIMPLE_NAME is handled; for any other node type the model stays null and the
			// method returns false.
			switch ( coveringNode.getNodeType() )
			{
				case ASTNode.SIMPLE_NAME:
					MethodInvocation mi = ASTUtil
							.getMethodInvocationParent( coveringNode );
					if ( mi != null )
					{
						// The node's position within the invocation, from ASTUtil.indexOf, lets
						// the configuration choose the bundle for that position.
						int position = ASTUtil.indexOf( mi, coveringNode );
						model = AccessorConfigurationManager.getInstance()
								.getResourceBundle( jProject, mi, position );
					}

			}

		}
		catch ( JavaModelException e )
		{
			// Each failure is logged and swallowed, leaving the model null so the assist is
			// reported as unavailable.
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

		if ( model == null )
			return false;

		// A null collection means the caller only asked whether the assist applies.
		if ( collection == null )
			return true;

		// The node's range becomes the replacement region, and the current selection is kept so
		// the proposal can restore it while its key is still null, as it is here.
		Region nodeRegion = new Region( coveringNode.getStartPosition(),
				coveringNode.getLength() );
		Region selectionRegion = new Region( context.getSelectionOffset(),
				context.getSelectionLength() );

		collection
				.add( new NewKeyCompletionProposal( model, context
						.getCompilationUnit(), null, nodeRegion, selectionRegion ) );

		return true;
	}

	private static boolean duplicateResourceBundleEntry( ASTNode coveringNode,
			IInvocationContext context,
			Collection<IJavaCompletionProposal> collection )
	{
		IJavaProject jProject = context.getCompilationUnit().getJavaProject();

		ResourceBundleModel model = null;
		String key = null;
		try
		{
			switch ( coveringNode.getNodeType() )
			{
				case ASTNode.STRING_LITERAL:
					// The literal's value is taken without its quotes and is the key looked up in
					// the bundle below.
					key = ( (StringLiteral) coveringNode ).getLiteralValue();
					MethodInvocation mi = ASTUtil
							.getMethodInvocationParent( coveringNode );
					if ( mi != null )
					{
						int position = ASTUtil.indexOf( mi, coveringNode );
						model = AccessorConfigurationManager.getInstance()
								.getResourceBundle( jProject, mi, position );
					}

			}

		}
		catch ( JavaModelException e )
		{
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

		if ( model == null )
			return false;

		// Loading also happens during the hasAssists check; a failed load is logged and disables
		// the assist.
		if ( !model.isLoaded() )
		{
			try
			{
				model.load();
			}
			catch ( IOException e )
			{
				log( e );
				return false;
			}
			catch ( CoreException e )
			{
				log( e );
				return false;
			}
		}

		// A non-null model can only come from the STRING_LITERAL case, so the key is set here; the
		// assist is offered only when that key already exists.
		if ( model.getRow( key ) == null )
			return false;

		if ( collection == null )
			return true;

		Region nodeRegion = new Region( coveringNode.getStartPosition(),
				coveringNode.getLength() );
		Region selectionRegion = new Region( context.getSelectionOffset(),
				context.getSelectionLength() );
		// The existing key is handed to the proposal, which passes it to its key dialog.
		collection
				.add( new DuplicateKeyCompletionProposal( model, context
						.getCompilationUnit(), key, nodeRegion,
						selectionRegion ) );

		return true;
	}

	/**
	 * The same error status and message are logged for all three exception kinds.
	 */
	private static void log( Exception e )
	{
		JIntoUI
				.getDefault()
				.getLog()
				.log(
						new Status(
								Status.ERROR,
								JIntoUI.getID(),
								"Error while resolving ResourceBundleModel.", e ) );
	}
}
