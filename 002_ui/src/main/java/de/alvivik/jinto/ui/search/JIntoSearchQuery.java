package de.alvivik.jinto.ui.search;

import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchResult;

/**
 * Searches the calls of the configured accessor methods of a resource bundle in the Java code of
 * a scope and hands each call to the result, which is an {@link IJIntoSearchRequestor}.
 */
public class JIntoSearchQuery implements ISearchQuery {

	private ResourceBundleReference fResourceBundleReference;
	private AccessorConfiguration fConfiguration;
	private JIntoSearchScope fScope;
	private AbstractTextSearchResult fResult;

	/**
	 * Creates the query and sets it at the result.
	 * 
	 * @param resourceBundleReference The configured bundle, <code>null</code> if it is not configured.
	 * @param configuration The accessor configuration of the bundle's project, may be <code>null</code>.
	 * @param scope The scope to search in.
	 * @param result The result, an {@link IJIntoSearchRequestor}.
	 */
	public JIntoSearchQuery(ResourceBundleReference resourceBundleReference,
							AccessorConfiguration configuration,
							JIntoSearchScope scope,
							AbstractTextSearchResult result) {
		fResourceBundleReference = resourceBundleReference;
		fConfiguration = configuration;
		fScope = scope;
		fResult = result;
		((IJIntoSearchRequestor) result).setQuery(this);
	}

	/**
	 * Without a configured bundle nothing is searched and an error is returned.
	 * 
	 * @see org.eclipse.search.ui.ISearchQuery#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		if (fResourceBundleReference == null || fConfiguration == null) {
			return new Status(IStatus.ERROR, JIntoUI.getID(), Messages.getString("search.error.notConfigured")); //$NON-NLS-1$
		}
		final IJIntoSearchRequestor requestor = (IJIntoSearchRequestor) fResult;
		SubMonitor progress = SubMonitor.convert(monitor, getLabel(), 2);
		requestor.beginSearch();
		try {
			// the configured accessor methods of the bundle, each with its reference
			final Map<IJavaElement, MethodReference> methods = new HashMap<IJavaElement, MethodReference>();
			SearchPattern pattern = null;
			for (ClassReference classReference : fResourceBundleReference.getAccessorClasses()) {
				for (MethodReference methodReference : classReference.getMethodReferences()) {
					IMethod method = fConfiguration.resolve(methodReference);
					if (method != null) {
						methods.put(method, methodReference);
						SearchPattern methodPattern = SearchPattern.createPattern(method, IJavaSearchConstants.REFERENCES);
						pattern = pattern == null ? methodPattern : SearchPattern.createOrPattern(pattern, methodPattern);
					}
				}
			}
			if (pattern == null) {
				return Status.OK_STATUS;
			}

			// the compilation units and class files calling them
			final Set<ITypeRoot> typeRoots = new LinkedHashSet<ITypeRoot>();
			new SearchEngine().search(pattern,
									  new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() },
									  SearchEngine.createJavaSearchScope(fScope.getRootElements()),
									  new SearchRequestor() {
				public void acceptSearchMatch(SearchMatch match) {
					if (match.getElement() instanceof IJavaElement) {
						IJavaElement element = (IJavaElement) match.getElement();
						IJavaElement typeRoot = element.getAncestor(IJavaElement.COMPILATION_UNIT);
						if (typeRoot == null) {
							typeRoot = element.getAncestor(IJavaElement.CLASS_FILE);
						}
						if (typeRoot != null) {
							typeRoots.add((ITypeRoot) typeRoot);
						}
					}
				}
			}, progress.split(1));

			// hand every call of a configured method to the requestor; needs the source
			SubMonitor parseProgress = progress.split(1).setWorkRemaining(typeRoots.size());
			for (final ITypeRoot typeRoot : typeRoots) {
				parseProgress.split(1);
				if (typeRoot.getSource() == null) {
					continue;
				}
				ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
				parser.setSource(typeRoot);
				parser.setResolveBindings(true);
				parser.createAST(null).accept(new ASTVisitor() {
					public boolean visit(MethodInvocation node) {
						IMethodBinding binding = node.resolveMethodBinding();
						if (binding != null) {
							MethodReference methodReference = methods.get(binding.getMethodDeclaration().getJavaElement());
							if (methodReference != null) {
								requestor.acceptSearchMatch(new Object[] { node, methodReference, typeRoot });
							}
						}
						return true;
					}
				});
			}
		} catch (CoreException e) {
			return e.getStatus();
		} finally {
			requestor.endSearch();
		}
		return Status.OK_STATUS;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchQuery#getLabel()
	 */
	public String getLabel() {
		return Messages.getString("search.query.label"); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchQuery#canRerun()
	 */
	public boolean canRerun() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchQuery#canRunInBackground()
	 */
	public boolean canRunInBackground() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchQuery#getSearchResult()
	 */
	public ISearchResult getSearchResult() {
		return fResult;
	}
}
