/*
 * Opens the search dialog on the resource search page and passes it the selected key through the
 * static ResourceSearch.REFERENCE_SEARCH_KEY.
 */
package de.alvivik.jinto.ui.editor.actions;

import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.search.ResourceSearch;

import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.PlatformUI;

/**
 * Search for references
 * 
 */
public class SearchForReferenceAction extends AbstractKeyAction {

    /**
     * Create action
     * 
     * @param keyResolver Key resolver, not <code>null</code>
     */
    public SearchForReferenceAction(IKeyResolver keyResolver) {
        super(keyResolver, Messages.getString("editor.popup.references.label")); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.alvivik.jinto.ui.editor.actions.AbstractKeyAction#run(java.lang.
     * String)
     */
    @Override
    public void run(String key) {
        // The key is set just before the dialog opens and cleared right after openSearchDialog
        // returns, so it is only available while that call runs.
        ResourceSearch.REFERENCE_SEARCH_KEY = key;
        NewSearchUI.openSearchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
                "de.alvivik.jinto.ui.resourcePage"); //$NON-NLS-1$
        ResourceSearch.REFERENCE_SEARCH_KEY = null;
    }
}
