package de.alvivik.jinto.core.configuration.accessor;

import de.alvivik.jinto.core.model.ResourceBundleModel;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * The resource bound reference class.
 * You can define which classes have accessor rights to that resource bundle.
 */
public class ResourceBundleReference implements Cloneable {

	/**
	 * Class references that have access to the resource bundle.
	 */
	private java.util.List<ClassReference> fAccessorClasses;

	/**
	 * The fully qualified resource bundle name of the reference.
	 */
	private String fFullyQualifiedName;

	/**
	 * Constructor.
	 *
	 * @param resourceBundle
	 */
	public ResourceBundleReference(ResourceBundleModel resourceBundle) {
		// A null model gives a null bundle name.
		this(resourceBundle != null ? resourceBundle.getFullyQualifiedName(false) : null);
	}

    /**
     * Constructor.
     */
    protected ResourceBundleReference(String fullyQualifiedReferenceName) {
        fFullyQualifiedName = fullyQualifiedReferenceName;
        // Starts as the immutable empty list. Callers must replace it with setAccessorClasses;
        // adding to it throws UnsupportedOperationException.
        fAccessorClasses = Collections.emptyList();
    }

	/**
	 * Gets the fully qualified name of the resource bundle.
	 * @return the resource bundle name
	 */
	public String getFullyQualifiedName() {
		return fFullyQualifiedName;
	}

	/**
	 * Sets the accessor classes that have access to the resource bundle model.
	 * @param accessorClasses the accessorClasses to set
	 */
	public void setAccessorClasses(java.util.List<ClassReference> accessorClasses) {
		// Stored without copying, so later changes to the caller's list show up here.
		fAccessorClasses = accessorClasses;
	}

	/**
	 * Gets the accessor classes
	 * @return the accessorClasses
	 */
	public java.util.List<ClassReference> getAccessorClasses() {
		return fAccessorClasses;
	}

	/**
	 * Clones this reference. Change can be made without consequences
	 * for the original.
	 *
	 * @return Clone.
	 */
	@Override
    protected ResourceBundleReference clone() {
	    XMLMemento memento = XMLMemento.createWriteRoot("clone");
	    writeMemento(memento);
	    // Deep copy through an in-memory memento. The copied class references point to the clone,
	    // and method references that cannot be read back are dropped.
	    return readMemento(memento);
	}

	/**
	 * Write the references to the memento.
	 *
	 * @param memento
	 */
	protected void writeMemento (IMemento memento) {
		memento.putString("resourceBundleName", fFullyQualifiedName);
		// The list may be null after setAccessorClasses; then no accessor children are written.
		if (fAccessorClasses != null) {
			Iterator<ClassReference> classReferenceIt = fAccessorClasses.iterator();
			while (classReferenceIt.hasNext()) {
				ClassReference classReference = classReferenceIt.next();
				IMemento accessorClassElement = memento.createChild("accessor");
				classReference.writeMemento(accessorClassElement);
			}
		}
	}

	/**
	 * Parses the data from the given element to a resource bundle reference
	 *
	 * @param memento
	 *
	 * @return The resource bundle reference or null in the case the reference is not serializable.
	 */
	protected static ResourceBundleReference readMemento(IMemento memento) {
		String resourceBundleName = memento.getString("resourceBundleName");

		ResourceBundleReference resourceBundleReference = new ResourceBundleReference(resourceBundleName);
		IMemento[] accessorClassElements = memento.getChildren("accessor");
		// A fresh modifiable list, so a reference that was read back can be edited, unlike the
		// empty default.
		java.util.List<ClassReference> accessorClasses = new java.util.LinkedList<ClassReference>();
		for (int i = 0; i < accessorClassElements.length; i++) {
			ClassReference classReference = ClassReference.readMemento(resourceBundleReference, accessorClassElements[i]);
			if (classReference != null) {
				accessorClasses.add(classReference);
			} else {
				return null; // Is not serializable
			}
		}
		resourceBundleReference.setAccessorClasses(accessorClasses);

		return resourceBundleReference;
	}
}
