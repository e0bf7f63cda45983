/*
 * Describes one grouped search result element: a category and the object it concerns, which is a
 * Java element for undefined or indeterminable keys and the key string for unused keys.
 */
package de.alvivik.jinto.ui.search.general;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaElement;

public class GeneralMatchAdditional {
    
    public static final int UNUSED_KEYS_CATEGORY = 2;
    public static final int UNDEFINED_KEYS_CATEGORY = 0;
    public static final int INDETERMINABLE_KEYS_CATEGORY = 1;
    
    private Object fObject;
    private int fCategoryID;
    private IFile fReferencedFile;
    
    /**
     * Unused-key entries hold the key string as object and remember the bundle file, which stays
     * null for all other entries.
     */
    public GeneralMatchAdditional(String referencedKey, IFile file) {
        this(UNUSED_KEYS_CATEGORY, referencedKey);
        fReferencedFile = file;
    }

    public GeneralMatchAdditional(int categoryID, IJavaElement element) {
        this(categoryID, (Object) element);
    }
 
    private GeneralMatchAdditional(int categoryID, Object element) {
        super();
        this.fCategoryID = categoryID;
        this.fObject = element;
    }
    
    /**
     * Get the file, if the {@link GeneralMatchAdditional} has been specially constructed
     * to return a referenced {@link IFile}.
     * 
     * @return The referenced file or <code>null</code>.
     */
    public IFile getReferencedFile() {
        return fReferencedFile;
    }

    public Object getObject() {
        return fObject;
    }
    
    public int getCategoryID() {
        return fCategoryID;
    }
    
    /**
     * Entries with the same category and equal objects are equal, so several matches for the same
     * element can share one entry.
     */
    public boolean equals(Object obj) {
        if(obj instanceof GeneralMatchAdditional) {
            GeneralMatchAdditional ga = (GeneralMatchAdditional)obj;
            if(getCategoryID() == ga.getCategoryID() && getObject().equals(ga.getObject())) {
                return true;
            }
            return false;
        }
        return super.equals(obj);
    }

    /**
     * As in equals, only category and object count, not the file; an unused key "a" hashes to 31 *
     * 2 + 97 = 159.
     */
    public int hashCode() {
        return 31 * getCategoryID() + getObject().hashCode();
    }
}
