/*
 * Supplies a JFace tree with three levels taken from the accessor configuration: resource bundle
 * references hold accessor class references, and those hold method references. getElements turns
 * the viewer input, a List or an Object array, into root elements. getChildren descends one level
 * per call, and getParent walks back up through each reference's own back-link. hasChildren is
 * built on getChildren, so the two cannot disagree.
 */
package de.alvivik.jinto.ui.properties;

import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for the AccessorConfiguration-Tree.
 */
public class AccessorConfigurationContentProvider implements
        ITreeContentProvider {

    public AccessorConfigurationContentProvider() {
    }

    /**
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(Object)
     */
    public Object[] getChildren(Object parentElement) {
        // A null child list from either reference falls through to the empty array at the end, so
        // callers get an empty array instead of null.
        if (parentElement instanceof ResourceBundleReference) {
            List accessorClasses = ((ResourceBundleReference) parentElement)
                    .getAccessorClasses();
            if (accessorClasses != null) {
                return accessorClasses.toArray();
            }
        } else if (parentElement instanceof ClassReference) {
            List methodReferences = ((ClassReference) parentElement)
                    .getMethodReferences();
            if (methodReferences != null) {
                return methodReferences.toArray();
            }
        }
        // Parameter references, method references and unknown elements all end here with no
        // children.
        return new Object[0];
    }

    /**
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(Object)
     */
    public Object getParent(Object element) {
        if (element instanceof ClassReference) {
            return ((ClassReference) element).getResourceBundleReference();
        } else if (element instanceof MethodReference) {
            return ((MethodReference) element).getClassReference();
        }
        // Resource bundle references are the roots, so they and any unknown element report no
        // parent.
        return null;
    }

    /**
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(Object)
     */
    public boolean hasChildren(Object element) {
        // Builds the full child array only to test its length.
        return (this.getChildren(element).length > 0);
    }

    /**
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(Object)
     */
    public Object[] getElements(Object inputElement) {
        // Any other input, including null, gives an empty tree.
        if (inputElement instanceof List) {
            return ((List) inputElement).toArray();
        }
        if (inputElement instanceof Object[]) {
            return (Object[]) inputElement;
        }
        return new Object[0];
    }

    /**
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {
    }

    /**
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(Viewer, Object, Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
