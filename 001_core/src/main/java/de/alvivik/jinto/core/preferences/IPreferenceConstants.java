/*
 * Defines each preference as a key string paired with its default value, so the key and the
 * default always travel together. Problem checks default to the warning severity. Saving options
 * default to on. The virtual text colour is kept as three separate integer components.
 * PreferenceInitialzer reads these pairs to fill the default preference scope, and other code can
 * read the key with key().
 */
package de.alvivik.jinto.core.preferences;

import de.alvivik.jinto.core.JIntoCore;

/**
 * Constants for the preference initialization. 
 */
public interface IPreferenceConstants {
    
    /**
     * Problem preferences store a JIntoCore severity code as an Integer; each problem check reads
     * its own key.
     */
    public static final PreferenceValue<Integer> PROBLEMS_EMPTY_KEY = new PreferenceValue<Integer>("problems.emptyKey", JIntoCore.SEVERITY_WARNING); //$NON-NLS-1$
    public static final PreferenceValue<Integer> PROBLEMS_EMPTY_VALUE = new PreferenceValue<Integer>("problems.emptyValue", JIntoCore.SEVERITY_WARNING); //$NON-NLS-1$
    public static final PreferenceValue<Integer> PROBLEMS_LEADING_TRAILING_SPACES = new PreferenceValue<Integer>("problems.emptyLeadingTrailingSpaces", JIntoCore.SEVERITY_WARNING); //$NON-NLS-1$
    public static final PreferenceValue<Integer> PROBLEMS_EQUAL_CELL_CONTENT = new PreferenceValue<Integer>("problems.equalCellContent", JIntoCore.SEVERITY_WARNING); //$NON-NLS-1$
    public static final PreferenceValue<Integer> PROBLEMS_JAVA_NON_EXISTING_KEY = new PreferenceValue<Integer>("problems.java.nonExistingKey", JIntoCore.SEVERITY_WARNING); //$NON-NLS-1$
    public static final PreferenceValue<Boolean> SAVING_EMPTY_VALUES = new PreferenceValue<Boolean>("saving.saveEmptyValues", Boolean.TRUE); //$NON-NLS-1$
    public static final PreferenceValue<Boolean> SAVING_SHOW_VIRTUAL_TEXT = new PreferenceValue<Boolean>("saving.showVirtualText", Boolean.TRUE);  //$NON-NLS-1$
    /**
     * The colour components are stored as separate int preferences, here 198 each for red, green
     * and blue.
     */
    public static final PreferenceValue<Integer> SAVING_VIRTUAL_TEXT_COLOR_RED = new PreferenceValue<Integer>("saving.virtualTextColor.red", 198); //$NON-NLS-1$
    public static final PreferenceValue<Integer> SAVING_VIRTUAL_TEXT_COLOR_GREEN = new PreferenceValue<Integer>("saving.virtualTextColor.green", 198); //$NON-NLS-1$
    public static final PreferenceValue<Integer> SAVING_VIRTUAL_TEXT_COLOR_BLUE = new PreferenceValue<Integer>("saving.virtualTextColor.blue", 198); //$NON-NLS-1$
    public static final PreferenceValue<Boolean> SAVING_INCLUDE_HEADER = new PreferenceValue<Boolean>("saving.includeHeader", Boolean.TRUE); //$NON-NLS-1$
    public static final PreferenceValue<Integer> OUTLINE_SEPARATOR = new PreferenceValue<Integer>("outline.separator", 46); //$NON-NLS-1$
    /**
     * The literal true is autoboxed to Boolean.TRUE, the same default the other Boolean entries
     * use.
     */
    public static final PreferenceValue<Boolean> ADD_NEW_KEY_DIALOG_TRIM_VALUES = new PreferenceValue<Boolean>("addNewKey.trimValues", true); //$NON-NLS-1$
    
    
    /**
     * Short cut for a preference key with default value.
     */
    public class PreferenceValue<T> {
	/**
	 * The key is used verbatim as the preference name, so renaming it orphans values users have
	 * already stored.
	 */
	private String fKey;
	private T      fDefaultValue;
	
	public PreferenceValue(String key, T  defaultValue) {
	    fKey = key;
	    fDefaultValue = defaultValue;
	}
	
	public String key() {
	    return fKey;
	}
	
	public T defaultValue() {
	    return fDefaultValue;
	}
    }

}
