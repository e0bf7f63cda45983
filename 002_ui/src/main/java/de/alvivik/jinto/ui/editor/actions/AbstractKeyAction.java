package de.alvivik.jinto.ui.editor.actions;

import org.eclipse.jface.action.Action;

/**
 * Helper class for actions.
 * Resolves a selected key.
 * 
 */
public abstract class AbstractKeyAction extends Action {
    
    /**
     * Helper interface to retrieve the selected key
     */
    public interface IKeyResolver {
        
        /**
         * Resolves the current key
         * 
         * @return Key, maybe <code>null</code>
         */
        String resolveKey();
    }
    
    private IKeyResolver fKeyResolver;
    
    /**
     * Init the key resolver
     * 
     * @param keyResolver Key resolver, not <code>null</code>
     * @param label Label
     */
    public AbstractKeyAction(IKeyResolver keyResolver, String label) {
        super(label);
        this.fKeyResolver = keyResolver;
    }
    
    /**
     * Calls {@link #run(String)} if the current key is not <code>null</code>
     */
    public void run() {
        // The key is resolved when the action fires, not when it is built, so it always reflects
        // the selection at that moment. A null key makes the action do nothing.
        String key = fKeyResolver.resolveKey();
        if(key != null) {
            run(key);
        }
    }
    
    /**
     * Run with custom key
     * 
     * @param key Selected row key
     */
    public abstract void run(String key);
}
