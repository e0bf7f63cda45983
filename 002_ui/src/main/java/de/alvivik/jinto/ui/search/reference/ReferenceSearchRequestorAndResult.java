package de.alvivik.jinto.ui.search.reference;

import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ParameterReference;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.search.IJIntoSearchRequestor;
import de.alvivik.jinto.ui.search.JIntoSearchQuery;
import de.alvivik.jinto.ui.search.SearchUtil;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IParent;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

/**
 * Search requestor for method and method parameter references of java-source-code.
 * 
 * @see IJIntoSearchRequestor
 * @see IFileMatchAdapter
 * @see IEditorMatchAdapter
 * @see AbstractTextSearchResult
 */
public class ReferenceSearchRequestorAndResult extends AbstractTextSearchResult implements IJIntoSearchRequestor,
		IEditorMatchAdapter, IFileMatchAdapter
{
	/** Search query for JInto search for references. */
	private JIntoSearchQuery fJIntoSearchQuery;

	/** Search key for references to search for. */
	private String fSearchKey;

	/** Resource file name for search for the reference. */
	private String fResourceFileName;

	/** Search scope name for search for the reference. */
	private String fSearchScope;

	/**
	 * Constructs a new {@link ReferenceSearchRequestorAndResult} object.
	 * 
	 * @param searchKey
	 *            The search key for the search.
	 * @param resourceFileName
	 *            The file name for the resource(file).
	 * @param searchScope
	 *            The name of the scope.
	 */
	public ReferenceSearchRequestorAndResult(String searchKey, String resourceFileName, String searchScope)
	{
		fSearchKey = searchKey;
		fResourceFileName = resourceFileName;
		fSearchScope = searchScope;
	}

	/**
	 * The same result object is reused between runs, so old matches are removed before new ones
	 * are added.
	 */
	public void beginSearch()
	{
		/* Remove the objects from the last search */
		removeAll();
	}

	public void endSearch()
	{
		/* Not needed */
	}

	public void acceptSearchMatch(Object object)
	{
		/* Get the method invocation instance */
		MethodInvocation methodInvocation = (MethodInvocation) ((Object[]) object)[0];

		/* Get the parameter reference from the method reference */
		ParameterReference parameterReference = (((MethodReference) ((Object[]) object)[1]).getSelectedParameter());

		// A method reference without a selected parameter can never produce a match.
		if (parameterReference != null)
		{
			/* Get the parameter expression from the method invocation */
			Expression parameterExpression = (Expression) methodInvocation.arguments().get(
					parameterReference.getIndex());

			if (parameterExpression != null)
			{
				/* Build the key from the source expression (to compare with search key) */
				String key = SearchUtil.buildSourceKeyValue(parameterExpression);

				// Keys are compared exactly and case-sensitively. A null key never matches.
				if (key != null && key.equals(fSearchKey))
				{
					/* Matched */
					int offset = methodInvocation.getStartPosition();
					// This holds the invocation length, not an end offset: an invocation starting
					// at 120 and spanning 35 characters gives offset 120 and length 35.
					int length = methodInvocation.getLength();

					IJavaElement mainElement = (IJavaElement) ((Object[]) object)[2];
					/* Find the java element closest to the method invocation */
					IJavaElement closestElement = SearchUtil.findClosestJavaElement(mainElement, offset,
							length);

					if (closestElement != null)
					{
						/* Use the closest java element if one was found */
						mainElement = closestElement;
					}

					// The match is attached to the innermost element found, so the result tree
					// groups matches by member rather than by file.
					Match match = new Match(mainElement, offset, length);
					addMatch(match);
				}
			}
		}
	}

	public String getLabel()
	{
		/* The search-result label */
		String matchString = String.valueOf(getMatchCount());
		// The message arguments follow the order key, resource file name, match count, scope.
		return Messages.getString("search.result.label", fSearchKey, fResourceFileName, matchString, fSearchScope);
	}

	public String getTooltip()
	{
		/* For the key tooltip, we have only the label */
		return getLabel();
	}

	public IEditorMatchAdapter getEditorMatchAdapter()
	{
		/* This instance is the IEditorMatchAdapter */
		return this;
	}

	public IFileMatchAdapter getFileMatchAdapter()
	{
		/* This instance is the IFileMatchAdapter */
		return this;
	}

	public ImageDescriptor getImageDescriptor()
	{
		return JIntoUI.getDescriptor("search");
	}

	public void setQuery(JIntoSearchQuery query)
	{
		/* Set the query (in this case JInto search) */
		fJIntoSearchQuery = query;
	}

	public ISearchQuery getQuery()
	{
		return fJIntoSearchQuery;
	}

	public boolean isShownInEditor(Match match, IEditorPart editor)
	{
		IEditorInput input = editor.getEditorInput();

		if (match.getElement() instanceof IJavaElement)
		{
			IJavaElement javaElement = (IJavaElement) match.getElement();

			/* Match is a java element */
			if (input instanceof IFileEditorInput)
			{
				/*
				 * Check if the resource root of the match-java-element is an archive! If so, return false.
				 */
				if (((IPackageFragmentRoot) javaElement.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT))
						.isArchive())
				{
					return false;
				}

				/* Check input file */
				IFile file = ((IFileEditorInput) input).getFile();
				IResource resource = null;

				/* Compilation unit (for java source sode) */
				ICompilationUnit compilationUnit = (ICompilationUnit) javaElement
						.getAncestor(IJavaElement.COMPILATION_UNIT);

				if (compilationUnit != null)
				{
					/* There is a resource to the root parent of the java element */
					resource = compilationUnit.getResource();
				}
				else
				{
					/* Java class file (read only) */
					IClassFile classFile = (IClassFile) javaElement.getAncestor(IJavaElement.CLASS_FILE);

					if (classFile != null)
					{
						/* There is a resource to the root parent of the java element */
						resource = classFile.getResource();
					}
				}

				// Without a compilation unit or class file ancestor, the element is treated as not
				// shown.
				if (resource != null)
				{
					/* Return if the resources are equal (file must be the same) */
					return file.equals(resource);
				}
			}
		}
		else if (match.getElement() instanceof IFile)
		{
			/* Match is a file */
			if (input instanceof IFileEditorInput)
			{
				return ((IFileEditorInput) input).getFile().equals(match.getElement());
			}
		}

		return false;
	}

	public Match[] computeContainedMatches(AbstractTextSearchResult result, IEditorPart editor)
	{
		IEditorInput input = editor.getEditorInput();

		if (input instanceof IFileEditorInput)
		{
			return computeContainedMatches(result, ((IFileEditorInput) input).getFile());
		}

		// Editors whose input is not a workspace file have no contained matches to report.
		return null;
	}

	/**
	 * Collects all matches of all children from the java element specified in the set.
	 * 
	 * @param matchesSet
	 *            The set to fill with all matches for java element.
	 * @param javaElement
	 *            The java element to collect the children and for which the matches must be get.
	 */
	private void collectMatches(Set<Match> matchesSet, IJavaElement javaElement)
	{
		Match[] matches = getMatches(javaElement);

		if (matches.length != 0)
		{
			for (int i = 0; i < matches.length; i++)
			{
				// The set removes matches reached more than once through the recursion.
				matchesSet.add(matches[i]);
			}
		}

		if (javaElement instanceof IParent)
		{
			IParent parent = (IParent) javaElement;

			try
			{
				IJavaElement[] children = parent.getChildren();

				for (int i = 0; i < children.length; i++)
				{
					collectMatches(matchesSet, children[i]);
				}
			}
			catch (JavaModelException e)
			{
				/* Nothing to do. */
			}
		}
	}

	public Match[] computeContainedMatches(AbstractTextSearchResult result, IFile file)
	{
		/* Create the java element for the file */
		IJavaElement javaElement = JavaCore.create(file);

		/* Check the matches with java element of type cu or cf */
		if (javaElement instanceof ICompilationUnit || javaElement instanceof IClassFile)
		{
			/* File matches */
			Set<Match> matchesSet = new HashSet<Match>();
			collectMatches(matchesSet, javaElement);
			return matchesSet.toArray(new Match[matchesSet.size()]);
		}

		return new Match[0];
	}

	public IFile getFile(Object object)
	{
		if (object instanceof IJavaElement)
		{
			/* Is a java element */
			IJavaElement javaElement = (IJavaElement) object;
			IFile file = null;

			/* Compilation unit (for java source sode) */
			ICompilationUnit compilationUnit = (ICompilationUnit) javaElement
					.getAncestor(IJavaElement.COMPILATION_UNIT);

			if (compilationUnit != null)
			{
				/* Returns the file, that has the java element a resource */
				file = (IFile) compilationUnit.getResource();
			}
			else
			{
				/* Java class file (read only) */
				IClassFile classFile = (IClassFile) javaElement.getAncestor(IJavaElement.CLASS_FILE);

				if (classFile != null)
				{
					/* Returns the file, that has the java element a resource */
					file = (IFile) classFile.getResource();
				}
			}

			// The result is null when the element has neither a compilation unit nor a class file
			// ancestor.
			return file;
		}
		else if (object instanceof IFile)
		{
			/* Is a file */
			return (IFile) object;
		}

		return null;
	}

	@Override
	public String toString()
	{
		return Messages.getString("search.requestor.reference");
	}
}
