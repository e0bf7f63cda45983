package de.alvivik.jinto.core.configuration.accessor;

import java.util.Iterator;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * This model stores the TRANSLATE and RESOLVE commands configured for a class.
 *
 * One method reference is in a class reference. The class
 * reference is the parent. There are many method references for one class.
 * One method reference is made of one or more parameter reference. There can
 * be many method references in one class reference.
 *
 * Many parameter references can be in a method references.
 */
public class MethodReference implements Cloneable {

	/*------------------------------------------------
     X Instance variables
    ------------------------------------------------*/

	/**
	 * The parent
	 */
	private ClassReference fParent;

	/**
	 * The method name
	 */
	private String fMethodName;

	/**
	 * The arguments types
	 */
	private java.util.List<ParameterReference> fParameterReferences;

	/**
	 * Constructor
	 *
	 * @param classReference The parent class reference.
	 *
	 * @param methodname
	 *
	 * @param parameters The parameters in order. Each list element holds the type and the name
	 * of one parameter.
	 */
	public MethodReference(ClassReference classReference, String methodname, java.util.List<String[]> parameters) {
		this(classReference, methodname);
		java.util.List<ParameterReference> parameterReferences = new java.util.LinkedList<ParameterReference>();
		for (int i = 0; i < parameters.size(); i++) {
			String[] params = parameters.get(i);
			// The index is the position in the list, and each array holds the type at [0] and the
			// name at [1]. A shorter array throws ArrayIndexOutOfBoundsException.
			ParameterReference paramRef = new ParameterReference(this, i, params[0], params[1]);
			parameterReferences.add(paramRef);
		}
		setParameterReferences(parameterReferences);
	}

	/**
     * Constructor.
     */
    protected MethodReference(ClassReference classReference, String methodName) {
		// Leaves the parameter list unset. setParameterReferences must run before any parameter
		// method is called.
		fParent = classReference;
		fMethodName = methodName;
	}

    @Override
    public MethodReference clone() {
        // Deep copy by a round trip through an in-memory memento. The clone shares the parent
        // class reference but gets new parameter objects that point to the clone. It is null if a
        // parameter cannot be read back.
        XMLMemento memento = XMLMemento.createWriteRoot("clone");
        writeMemento(memento);
        return readMemento(fParent, memento);
    }

    /**
     * Gets the parent
     *
     * @return The parent
     */
    public ClassReference getClassReference() {
        return fParent;
    }

	/**
	 * Sets the parameter references
	 */
	private void setParameterReferences(java.util.List<ParameterReference> parameterReferences) {
		fParameterReferences = parameterReferences;
	}

	/**
	 * Sets the selected parameter
	 */
	public void setSelectedParameter(Object selectedParameter) {
		Iterator<ParameterReference> parameterIt = fParameterReferences.iterator();
		while (parameterIt.hasNext()) {
			ParameterReference parameterReference = parameterIt.next();
			// ParameterReference does not override equals, so this compares identity. An object
			// that is not one of this method's parameters deselects all of them.
			parameterReference.setSelected(parameterReference.equals(selectedParameter));
		}
	}

	/**
	 * Gets the selected parameter
	 * @return the selected parameter
	 */
	public ParameterReference getSelectedParameter() {
		// Returns the first selected parameter, or null when none is selected.
		Iterator<ParameterReference> parameterIt = fParameterReferences.iterator();
		while (parameterIt.hasNext()) {
			ParameterReference parameterReference = parameterIt.next();
			if (parameterReference.isSelected()) {
				return parameterReference;
			}
		}

		return null;
	}

	/**
	 * Gets the number of parameters.
	 */
	public int getParameterCount() {
		return fParameterReferences.size();
	}

	/**
	 * Gets the parameter at the given index.
	 *
	 * @param index The index of the parameter. Start by zero.
	 *
	 * @return The parameter or null, if not found.
	 */
	public ParameterReference getParameter(int index) {
		// Looks up the stored index, not the list position. For example, parameters read with
		// indices 0 and 2 give null for 1.
		Iterator<ParameterReference> parameterIt = fParameterReferences.iterator();
		while (parameterIt.hasNext()) {
			ParameterReference parameterReference = parameterIt.next();
			if (index == parameterReference.getIndex()) {
				return parameterReference;
			}
		}

		return null;
	}

	/**
	 * Gets the display string like method(param1, param2, param3)
	 *
	 * @return The string
	 */
	public String getDisplayString() {
		StringBuffer retVal = new StringBuffer();
		retVal.append(getMethodName());
		retVal.append("(");
		int count = getParameterCount();
		for (int i = 0; i < count; i++) {
			// Requires indices 0 to count-1; a gap makes getParameter return null here.
			ParameterReference parameterReference = getParameter(i);
			retVal.append(parameterReference.getDisplayString());
			if (i + 1 < count) {
				retVal.append(", ");
			}
		}
		retVal.append(")");
		return retVal.toString();
	}

	/**
	 * Gets the method name.
	 *
	 * @return The method name
	 */
	public String getMethodName() {
		return fMethodName;
	}

	/**
	 * Write the MethodReference to the memento.
	 *
	 * @param memento
	 */
	protected void writeMemento(IMemento memento) {
		memento.putString("methodName", fMethodName);
		Iterator<ParameterReference> parameterIt = fParameterReferences.iterator();
		while (parameterIt.hasNext()) {
			ParameterReference parameterReference = parameterIt.next();
			IMemento parameterElement = memento.createChild("parameter");
			parameterReference.writeMemento(parameterElement);
		}
	}

	/**
	 * Reads the data from the given memento to a MethodReference
	 *
	 * @param classReference The parent class reference.
	 *
	 * @param memento
	 *
	 * @return The resulting MethodReference or null in case not serializable
	 */
	protected static MethodReference readMemento(ClassReference classReference, IMemento memento) {
		String methodName = memento.getString("methodName");
		MethodReference methodReference = new MethodReference(classReference, methodName);
		IMemento[] parameterElements = memento.getChildren("parameter");
		java.util.List<ParameterReference> parameterReferences = new java.util.LinkedList<ParameterReference>();
		for (int i = 0; i < parameterElements.length; i++) {
			ParameterReference parameterReference = ParameterReference.readMemento(methodReference, parameterElements[i]);
			if (parameterReference != null) {
				parameterReferences.add(parameterReference);
			} else {
				// One unreadable parameter rejects the whole method, so a method never comes back
				// with a shorter signature.
				return null; // Is not serializable
			}
		}

		methodReference.setParameterReferences(parameterReferences);

		return methodReference;
	}
}
