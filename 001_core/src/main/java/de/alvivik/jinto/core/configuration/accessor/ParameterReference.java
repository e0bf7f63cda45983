package de.alvivik.jinto.core.configuration.accessor;

import de.alvivik.jinto.core.util.CodeAnalyser;
import de.alvivik.jinto.core.util.ParameterTypeConverter;

import org.eclipse.ui.IMemento;

/**
 * ParameterReference are stored in the parent {@link MethodReference}.
 * They hold the single parameter data.
 */
public class ParameterReference {

	/*------------------------------------------------
     X Instance variables
    ------------------------------------------------*/

	/**
	 * The parent
	 */
	private MethodReference fMethodReference;

	/**
	 * The index in the parameters
	 */
	private int fIndex;

	/**
	 * The parameter type as string
	 */
	private String fFullyQualifiedParameterType;

	private String fParameterName;

	/**
	 * Defines if the parameter is selected.
	 */
	private boolean fIsSelected;

	/**
	 * Is the type valid as storage of an intelligent resource bundle key (String)?
	 *
	 * @see CodeAnalyser#isRightParameterType(String)
	 */
	private boolean fIsValidType;

	/**
	 * Constructor.
	 *
	 * @param methodReference
	 *
	 * @param index The index in the parameters (Starts by zero)
	 *
	 * @param parameterType
	 *
	 * @param parameterName
	 */
	public ParameterReference(MethodReference methodReference,
	        int index, String parameterType, String parameterName) {
	    // New parameters start unselected.
	    this(methodReference, index, false, parameterType, parameterName);
	}

    protected ParameterReference(MethodReference methodReference,
	        int index, boolean isSelected, String parameterType, String parameterName) {
		fMethodReference = methodReference;
		fIndex = index;
		fFullyQualifiedParameterType = parameterType;
		fParameterName = parameterName;
		fIsSelected = isSelected;
		// Computed once at construction. The type is never changed afterwards, so the flag stays
		// in step with it.
		fIsValidType = CodeAnalyser.isRightParameterType(parameterType);
	}

	/**
	 * Gets the parent.
	 * @return the methodReference
	 */
	public MethodReference getMethodReference() {
		return fMethodReference;
	}

    public boolean isValidType() {
        return fIsValidType;
    }

	/**
	 * Sets the selection state for this parameter.
	 * @param isSelected the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		fIsSelected = isSelected;
	}

	/**
	 * Gets the selection state
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return fIsSelected;
	}

	/**
	 * Gets the display string of the parameter.
	 *
	 * @return display string
	 */
	public String getDisplayString() {
		StringBuffer retVal = new StringBuffer();
		retVal.append(ParameterTypeConverter.getSimpleName(fFullyQualifiedParameterType));
		// The name is optional for display, giving for example "String key" or just "String".
		if (fParameterName != null) {
		    retVal.append(" ").append(fParameterName);
		}
		return retVal.toString();
	}

	/**
	 * Gets the type of the parameter.
	 *
	 * @return The parameter type
	 */
	public String getFullyQualifiedParameterType() {
		return fFullyQualifiedParameterType;
	}

	/**
	 * Gets the index of the parameteer
	 *
	 * @return the index
	 */
	public int getIndex() {
		return fIndex;
	}

	/**
	 * Writes the parameter to the memento.
	 *
	 * @param memento
	 */
	protected void writeMemento(IMemento memento) {
		memento.putString("parameterType", fFullyQualifiedParameterType);
		memento.putString("parameterName", fParameterName);
		memento.putInteger("index", fIndex);
		// The selection is stored as the text "true" or "false", and the index as an integer.
		memento.putString("isSelected", String.valueOf(isSelected()));
	}

	/**
	 * Reads the parameter
	 *
	 * @param methodReference The parent MethodReference.
	 *
	 * @param memento
	 *
	 * @return The read parameter, or null if data is missing.
	 */
	protected static ParameterReference readMemento (MethodReference methodReference, IMemento memento) {
		String parameterType = memento.getString("parameterType");
		String parameterName = memento.getString("parameterName");
		Integer index = memento.getInteger("index");
		// A missing or unrecognised isSelected value reads as not selected.
		Boolean isSelected = Boolean.valueOf(memento.getString("isSelected"));
		// A missing type, name or index rejects the parameter, which in turn rejects its method.
		if (parameterType != null && parameterName != null && index != null && isSelected != null) {
			return new ParameterReference(methodReference,
			        index.intValue(),
			        isSelected.booleanValue(),
			        parameterType,
			        parameterName);
		} else {
			return null;
		}
	}
}
