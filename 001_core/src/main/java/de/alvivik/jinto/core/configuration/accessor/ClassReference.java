package de.alvivik.jinto.core.configuration.accessor;

import org.eclipse.jdt.core.IType;
import org.eclipse.ui.IMemento;

/**
 * This class reference is a reference to a class (e.g. MyClass).
 *
 * One class reference is in a {@link ResourceBundleReference}.
 *
 * You can specify the {@link MethodReference}s for this class.
 */
public class ClassReference {

	/*------------------------------------------------
     X Instance variables
    ------------------------------------------------*/

	/**
	 * The parent {@link ResourceBundleReference}
	 */
	private ResourceBundleReference fParent;

	/**
	 * The fully qualified class name of the referenced class
	 */
	private String fFullyQualifiedTypeName;

	/**
	 * The command types and their arguments. Earch element in this list is
	 * one specification (argument types) for TRANSLATE and RESOLVE command
	 */
	private java.util.List<MethodReference> fMethodReferences;

	/**
	 * Constructor
	 */
	public ClassReference(ResourceBundleReference resourceBundleReference,
			IType javaClass)
	{
	    // A null type yields a reference with a null type name.
	    this(resourceBundleReference,
	    		javaClass != null ? javaClass.getFullyQualifiedName('.') : null);
	}

	/**
     * Constructor.
     */
    protected ClassReference(ResourceBundleReference resourceBundleReference,
            String fullyQualifiedClassName)
    {
		fParent = resourceBundleReference;
		fFullyQualifiedTypeName = fullyQualifiedClassName;
		// getMethodReferences returns this list itself, so callers modify the live list.
		fMethodReferences = new java.util.LinkedList<MethodReference>();
	}

	/**
	 * Gets the parent
	 */
	public ResourceBundleReference getResourceBundleReference() {
		return fParent;
	}

	/**
	 * Gets the type name
	 */
	public String getFullyQualifiedTypeName() {
		return fFullyQualifiedTypeName;
	}

	/**
	 * Gets the command specifications for this class.
	 * @return The command specifications.
	 */
	public java.util.List<MethodReference> getMethodReferences() {
		return fMethodReferences;
	}

	/**
	 * Sets the command specifications. Strongly recommend to just set one
	 * method for this specification!
	 * No error handling here!
	 */
	public void setMethodReferences(java.util.List<MethodReference> commandMethodTypes) {
		// Stored without copying, so later changes to the caller's list show up here.
		fMethodReferences = commandMethodTypes;
	}

	/**
	 * Writes all data to the given memento.
	 *
	 * @param memento
	 */
	public void writeMemento(IMemento memento) {
		memento.putString("typeName", fFullyQualifiedTypeName);

		// Writes one "methodReference" child per reference in list order, and readMemento reads
		// them back in the same order.
		for (MethodReference methodReference : fMethodReferences) {
			IMemento methodReferenceElement = memento.createChild("methodReference");
			methodReference.writeMemento(methodReferenceElement);
		}
	}

	/**
	 * Parses the data from the given java type in the given memento to a class reference.
	 * Method references that cannot be read are skipped.
	 *
	 * @param resourceBundleReference
	 * @param memento
	 *
	 * @return The class reference.
	 */
	protected static ClassReference readMemento(ResourceBundleReference resourceBundleReference, IMemento memento) {
		String fullyQualifiedClassName = memento.getString("typeName");

		// The class reference is created before its children so that each method reference can
		// point back to it.
		ClassReference classReference = new ClassReference(resourceBundleReference, fullyQualifiedClassName);
		IMemento[] methodReferenceChildren = memento.getChildren("methodReference");
		java.util.List<MethodReference> methodReferences = new java.util.LinkedList<MethodReference>();
		for (int i = 0; i < methodReferenceChildren.length; i++) {
			MethodReference methodReference = MethodReference.readMemento(classReference, methodReferenceChildren[i]);
			// An unreadable method reference is dropped while the class is kept. This method never
			// returns null.
			if (methodReference != null) {
				methodReferences.add(methodReference);
			}
		}
		classReference.setMethodReferences(methodReferences);

		return classReference;
	}
}
