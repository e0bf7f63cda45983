/*
 * Acts as both the requestor and the result of a search over the invocations of one resource
 * bundle's accessor methods, sorting keys into undefined, indeterminable and unused groups as
 * chosen by the flags. The search must call beginSearch first, which clears old matches and fills
 * fKeysSet with every bundle key; acceptSearchMatch then removes each key it sees used, and
 * endSearch reports the keys still left as unused. Matches are grouped under
 * GeneralMatchAdditional elements, and the class also serves as editor and file match adapter,
 * mapping those elements back to the compilation units or class files that hold them. After the
 * search it listens to the bundle, so deleting a row drops that key's unused-key match.
 */
package de.alvivik.jinto.ui.search.general;

import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ParameterReference;
import de.alvivik.jinto.core.model.IResourceBundleListener;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.search.IJIntoSearchRequestor;
import de.alvivik.jinto.ui.search.JIntoSearchQuery;
import de.alvivik.jinto.ui.search.SearchUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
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

public class GeneralSearchRequestorAndResult
extends AbstractTextSearchResult
implements
	IJIntoSearchRequestor,
	IEditorMatchAdapter,
	IFileMatchAdapter,
	IResourceBundleListener {
	
	private JIntoSearchQuery fJIntoSearchQuery;
	private ResourceBundleModel fResourceBundleModel;
	/**
	 * Bundle keys not yet seen in a searched invocation; after endSearch the leftovers are the
	 * unused keys.
	 */
	private Set<String> fKeysSet;
	/**
	 * Flags choosing which categories are reported; fKeysSet is kept up to date whatever the
	 * flags.
	 */
	private boolean fUnusedKeys, fUndefinedKeys, fIndeterminableKeys;
	private String fSearchScope;
	
	public GeneralSearchRequestorAndResult(ResourceBundleModel resourceBundleModel, boolean unusedKeys, boolean undefinedKeys, boolean indeterminableKeys, String searchScope) {
	    this.fResourceBundleModel = resourceBundleModel;
	    this.fUnusedKeys = unusedKeys;
	    this.fUndefinedKeys = undefinedKeys;
	    this.fIndeterminableKeys = indeterminableKeys;
	    this.fSearchScope = searchScope;
	}
	/* (non-Javadoc)
	 * @see de.alvivik.jinto.ui.search.IJIntoSearchRequestor#beginSearch()
	 */
	public void beginSearch() {
	    // Old matches are cleared, so a rerun of the query starts from an empty result.
	    removeAll();
		if(!this.fResourceBundleModel.isLoaded()) {
		    // A load failure is only logged; the key set is then built from whatever rows the
		    // model holds.
		    try {
		        this.fResourceBundleModel.load();
		    } catch(IOException ioe) {
		        logException(ioe);
		    } catch(CoreException ce) {
		        logException(ce);
		    }
		}
		fKeysSet = new HashSet<String>();
		Iterator rowKeys = fResourceBundleModel.getRowKeys();
		while(rowKeys.hasNext()) {
			fKeysSet.add((String)rowKeys.next());
		}
	}

	/* (non-Javadoc)
	 * @see de.alvivik.jinto.ui.search.IJIntoSearchRequestor#endSearch()
	 */
	public void endSearch() {
	    // Each remaining key becomes a match with offset and length 0 on its own element holding
	    // the key and the bundle file, since an unused key has no position in source.
	    if(fUnusedKeys) {
	        IFile file = this.fResourceBundleModel.getSelectedStorage().getAdapter(IFile.class);
	        if(file != null) {
		        for(Iterator<String> it = fKeysSet.iterator(); it.hasNext();) {
		            addMatch(new Match(new GeneralMatchAdditional(it.next(),file),0,0));
		        }
	        } else {
	            // If the selected storage does not adapt to a file, no unused keys are reported
	            // and the reason is logged as an error.
	            StringBuffer sb = new StringBuffer();
			    sb.append("ResourceBundle storage("); //$NON-NLS-1$
			    sb.append(fResourceBundleModel.getSelectedStorage());
			    sb.append(") is no instance of IFile."); //$NON-NLS-1$
			    logException(new Exception(sb.toString()));
	        }
	    }
	    // Listening starts once the unused keys exist, so a row deleted from the bundle later can
	    // remove its unused-key match.
	    this.fResourceBundleModel.addListener(this);
	}

	/* (non-Javadoc)
	 * @see de.alvivik.jinto.ui.search.IJIntoSearchRequestor#acceptSearchMatch(java.lang.Object)
	 */
	public void acceptSearchMatch(Object element) {
		// The element is an array holding the invocation, the method reference whose selected
		// parameter carries the key, and the Java element used as fallback parent of the match.
		MethodInvocation mi = (MethodInvocation)((Object[])element)[0];
		ParameterReference pr = ((MethodReference)((Object[])element)[1]).getSelectedParameter();
		if(pr != null) {
            // The parameter index picks the argument, so an index of 1 takes "title" from a call
            // m(a, "title").
            Expression ex = (Expression)mi.arguments().get(pr.getIndex());
            if(ex != null) {
                String key = SearchUtil.buildSourceKeyValue(ex);
			    // A key that cannot be resolved to a fixed string, for example one returned by a
			    // method call, is reported only if indeterminable keys were asked for.
			    if(key == null) {
			        if(fIndeterminableKeys) {
			            addMatch(createMatch(mi, (IJavaElement)((Object[])element)[2], GeneralMatchAdditional.INDETERMINABLE_KEYS_CATEGORY));
			        }
			    } else {
				    // Every resolved key counts as used and is removed, defined or not; a key
				    // missing from the bundle, such as "titel" when only "title" exists, becomes
				    // an undefined match.
				    this.fKeysSet.remove(key);
				    if(fUndefinedKeys && this.fResourceBundleModel.getRow(key) == null) {
	                    addMatch(createMatch(mi, (IJavaElement)((Object[])element)[2], GeneralMatchAdditional.UNDEFINED_KEYS_CATEGORY));
				    }
	   			}
	   		}
		}
	}

    /**
     * Creates a match for the given invocation, reusing an already existing
     * {@link GeneralMatchAdditional} for the same element and category.
     * 
     * @param mi The method invocation which was found.
     * @param defaultParent The element used if no closer element contains the invocation.
     * @param categoryID The category of the match.
     * @return The new match.
     */
    private Match createMatch(MethodInvocation mi, IJavaElement defaultParent, int categoryID) {
        // The match goes on the innermost Java element whose source range contains the whole
        // invocation, falling back to the passed parent when none does.
        int start = mi.getStartPosition();
        int length = mi.getLength();
        IJavaElement ele = SearchUtil.findClosestJavaElement(defaultParent, start, length);
        if(ele != null) {
            defaultParent = ele;
        }
        GeneralMatchAdditional gma = new GeneralMatchAdditional(categoryID, defaultParent);
        // An existing equal element is reused, so that for example two undefined keys in one
        // method appear as two matches under one element instead of under two.
        Object[] elements = getElements();
        for(int i=0; i < elements.length; i++) {
            if(gma.equals(elements[i])) {
                gma = ((GeneralMatchAdditional)elements[i]);
                break;
            }
        }
        return new Match(gma, start, length);
    }

	private void logException(Exception exception) { 
		// The cause, when present, gives the logged message and stack trace; the entry goes to the
		// plug-in log with error severity.
		Throwable scapegoat = exception.getCause() != null ? exception.getCause() : exception;
		Status s = new Status(
			IStatus.ERROR, 
			JIntoUI.getID(), 
			IStatus.ERROR, 
			scapegoat.getMessage(), 
			scapegoat
		);
		JIntoUI.getDefault().getLog().log(s);
	}
 
	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.text.AbstractTextSearchResult#getLabel()
	 */
	public String getLabel() {
		// The label is rebuilt on each call, so the count follows matches added or removed later,
		// for instance by rowRemoved.
		String matchCount = String.valueOf(getMatchCount());
		return Messages.getString("search.general.resultLabel", new Object[] {fResourceBundleModel.toString(), matchCount, fSearchScope}); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.text.AbstractTextSearchResult#getTooltip()
	 */
	public String getTooltip() {
		return getLabel();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.text.AbstractTextSearchResult#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		return JIntoUI.getDescriptor("/icons/search.gif"); //$NON-NLS-1$
	}

	public void setQuery(JIntoSearchQuery query) {
		this.fJIntoSearchQuery = query;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.text.AbstractTextSearchResult#getQuery()
	 */
	public ISearchQuery getQuery() {
		return this.fJIntoSearchQuery;
	}

    /* (non-Javadoc)
     * @see de.alvivik.jinto.core.model.IResourceBundleListener#rowAdded(java.lang.String, de.alvivik.jinto.core.model.ResourceRow)
     */
    public void rowAdded(String referencedKey, ResourceRow newRow) {
    }
    /* (non-Javadoc)
     * @see de.alvivik.jinto.core.model.IResourceBundleListener#rowRemoved(java.lang.String, de.alvivik.jinto.core.model.ResourceRow)
     */
    public void rowRemoved(String key, ResourceRow row) {
        // Only the unused-key element whose object is the deleted key is affected; endSearch
        // creates one such element per key, so the loop stops at the first hit.
        Object[] elements = getElements();
        for(int i=0;i<elements.length;i++) {
            GeneralMatchAdditional ga = (GeneralMatchAdditional)elements[i];
            if(ga.getCategoryID() == GeneralMatchAdditional.UNUSED_KEYS_CATEGORY && ga.getObject().equals(key)) {
                removeMatches(getMatches(ga));
                break;
            }
        }
    }

    /* (non-Javadoc)
     * @see de.alvivik.jinto.core.model.IResourceBundleListener#rowKeyChanged(java.lang.String, java.lang.String, de.alvivik.jinto.core.model.ResourceRow)
     */
    public void rowKeyChanged(String oldKey, String newKey, ResourceRow row) {
    }

    /* (non-Javadoc)
     * @see de.alvivik.jinto.core.model.IResourceBundleListener#rowValueChanged(de.alvivik.jinto.core.model.ResourceRow, java.lang.String, java.lang.String)
     */
    public void rowValueChanged(ResourceRow row, String col, String newValue) {
    }

    /* (non-Javadoc)
     * @see de.alvivik.jinto.core.model.IResourceBundleListener#columnAdded(java.lang.String)
     */
    public void columnAdded(String columnName) {
    }

    /* (non-Javadoc)
     * @see de.alvivik.jinto.core.model.IResourceBundleListener#columnRemoved(java.lang.String)
     */
    public void columnRemoved(String columnName) {
    }

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.text.AbstractTextSearchResult#getEditorMatchAdapter()
	 */
	public IEditorMatchAdapter getEditorMatchAdapter() {
		// The result serves as its own editor and file match adapter, so editors and files are
		// mapped to matches by the methods below.
		return this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.text.AbstractTextSearchResult#getFileMatchAdapter()
	 */
	public IFileMatchAdapter getFileMatchAdapter() {
		return this;
	}

	// Return true if this match can be shown in the given editor.
	// Parameter: match -- the match to test
	// editor -- the editor in question
    /* (non-Javadoc)
     * @see org.eclipse.search.ui.text.IEditorMatchAdapter#isShownInEditor(org.eclipse.search.ui.text.Match, org.eclipse.ui.IEditorPart)
     */
    public boolean isShownInEditor(Match match, IEditorPart editor) {
		// Check whether the match element is contained in the editor input
		IEditorInput editorInput = editor.getEditorInput();
		// Only elements wrapping a Java element can be shown; unused-key elements hold a string
		// and are never shown in an editor.
		Object element = match.getElement();
		if(   (   element instanceof GeneralMatchAdditional
		       && ((GeneralMatchAdditional)element).getObject() instanceof IJavaElement)) {
			IJavaElement jelem = (IJavaElement)((GeneralMatchAdditional)element).getObject();
			if (editorInput instanceof IFileEditorInput) {
			    // Elements under an archive root are rejected before any file comparison.
			    if(((IPackageFragmentRoot)jelem.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT)).isArchive()) {
			        return false;
			    }
			    IFile fileInEditor = ((IFileEditorInput)editorInput).getFile();
				IResource resource = null;
				// The enclosing compilation unit's resource is taken first, otherwise the class
				// file's, and the match is shown only when that resource is the file open in the
				// editor.
				ICompilationUnit cu = (ICompilationUnit)jelem.getAncestor(IJavaElement.COMPILATION_UNIT);
				if (cu != null) {
					resource = cu.getResource();
				} else {
					IClassFile cf = (IClassFile)jelem.getAncestor(IJavaElement.CLASS_FILE);
					if(cf != null) {
						resource = cf.getResource();
					}
				}
				if(   resource != null) {
                    return fileInEditor.equals(resource);
				} 
				return false;
			}
		}
		return false;
	}

	// Compute the matches for a given editor
	// Parameter: search result -- the search result to query
	// editor -- the editor in question
    /* (non-Javadoc)
     * @see org.eclipse.search.ui.text.IEditorMatchAdapter#computeContainedMatches(org.eclipse.search.ui.text.AbstractTextSearchResult, org.eclipse.ui.IEditorPart)
     */
    public Match[] computeContainedMatches(AbstractTextSearchResult result, IEditorPart editor) {
		IEditorInput editorInput = editor.getEditorInput();
		if (editorInput instanceof IFileEditorInput) {
			return computeContainedMatches(result, ((IFileEditorInput)editorInput).getFile());
		}
		// Editors not backed by a workspace file get null, not an empty array.
		return null;
	}
 
    // get all matches that is contained in the given IJavaElement 'jelem'
    private void collectMatches(Set<Match> matchesSet, IJavaElement jelem) {
        // Each element is compared with jelem itself, then the method recurses into its children,
        // so matches placed on a method or field inside a type are found when starting from the
        // compilation unit; the set drops duplicates.
        for(Object e : getElements()) {
            if(((GeneralMatchAdditional)e).getObject().equals(jelem)) {
                Match[] matches = getMatches(e);
                if(matches.length != 0) {
					for(int j=0;j<matches.length;j++) {
					    matchesSet.add(matches[j]);
					}
                }
            }
        }
        if(jelem instanceof IParent) {
            try {
                for(IJavaElement jpe : ((IParent)jelem).getChildren()) {
                    collectMatches(matchesSet, jpe);
                }
	        } catch(JavaModelException jme) {
	        }
        }
    }

    // Compute the matches for a given file
    // Parameter: search result -- the search result to query (there may be multiple results per file)
    // file -- the file in question
    /* (non-Javadoc)
     * @see org.eclipse.search.ui.text.IFileMatchAdapter#computeContainedMatches(org.eclipse.search.ui.text.AbstractTextSearchResult, org.eclipse.core.resources.IFile)
     */
    public Match[] computeContainedMatches(AbstractTextSearchResult result, IFile file) {
        IJavaElement jpe = JavaCore.create(file);
        // Only source and class files map to matches; any other file, including one that JavaCore
        // cannot turn into a Java element, gives an empty array.
        if(jpe instanceof ICompilationUnit || jpe instanceof IClassFile) {
            Set<Match> matchesSet = new HashSet<Match>();
            collectMatches(matchesSet, jpe);
            return matchesSet.toArray(new Match[matchesSet.size()]);
        }
        return new Match[0];
    }

    // File of a match
    // Parameter: element -- the element in question
    /* (non-Javadoc)
     * @see org.eclipse.search.ui.text.IFileMatchAdapter#getFile(java.lang.Object)
     */
    public IFile getFile(Object element) {
        // Unused-key elements yield null, as they hold a key string; others map to the file of
        // their compilation unit or, failing that, their class file.
        IFile result = null;
        if(element instanceof GeneralMatchAdditional 
            && ((GeneralMatchAdditional)element).getObject() instanceof IJavaElement) {
            IJavaElement jelem = (IJavaElement)((GeneralMatchAdditional)element).getObject();
            ICompilationUnit cu = (ICompilationUnit)jelem.getAncestor(IJavaElement.COMPILATION_UNIT);
            if(cu != null) {
                result = (IFile)cu.getResource();
            } else {
                IClassFile cf = (IClassFile)jelem.getAncestor(IJavaElement.CLASS_FILE);
                if(cf != null) {
                    result = (IFile)cf.getResource();
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
    	return Messages.getString("search.requestor.general");
    }
    
}
