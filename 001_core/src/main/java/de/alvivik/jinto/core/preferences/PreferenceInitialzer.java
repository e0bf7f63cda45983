/*
 * Registers every default from IPreferenceConstants in the plug-in's default preference scope. The
 * Eclipse runtime calls initializeDefaultPreferences when the defaults are first needed. Integer
 * and Boolean defaults are unboxed into putInt and putBoolean. A constant added to
 * IPreferenceConstants gets no default until a matching line is added here.
 */
package de.alvivik.jinto.core.preferences;

import de.alvivik.jinto.core.JIntoCore;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class PreferenceInitialzer extends AbstractPreferenceInitializer {

    /**
     * Only the default scope is written here. Values the user has set in other scopes override
     * these defaults and are not changed.
     */
    public void initializeDefaultPreferences() {
	IEclipsePreferences dpm = JIntoCore.getDefaultPreferences();
	
	// Severity defaults go in as ints, so readers must fetch them with getInt under the same key.
	dpm.putInt(IPreferenceConstants.PROBLEMS_EMPTY_KEY.key(), IPreferenceConstants.PROBLEMS_EMPTY_KEY.defaultValue());
	dpm.putInt(IPreferenceConstants.PROBLEMS_EMPTY_VALUE.key(), IPreferenceConstants.PROBLEMS_EMPTY_VALUE.defaultValue());
	dpm.putInt(IPreferenceConstants.PROBLEMS_LEADING_TRAILING_SPACES.key(), IPreferenceConstants.PROBLEMS_LEADING_TRAILING_SPACES.defaultValue());
	dpm.putInt(IPreferenceConstants.PROBLEMS_EQUAL_CELL_CONTENT.key(), IPreferenceConstants.PROBLEMS_EQUAL_CELL_CONTENT.defaultValue());
	dpm.putInt(IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY.key(), IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY.defaultValue());
	
	dpm.putBoolean(IPreferenceConstants.SAVING_EMPTY_VALUES.key(), IPreferenceConstants.SAVING_EMPTY_VALUES.defaultValue());
	dpm.putBoolean(IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.key(), IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.defaultValue());
	dpm.putInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.key(), IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.defaultValue());
	dpm.putInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.key(), IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.defaultValue());
	dpm.putInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.key(), IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.defaultValue());
	dpm.putBoolean(IPreferenceConstants.SAVING_INCLUDE_HEADER.key(), IPreferenceConstants.SAVING_INCLUDE_HEADER.defaultValue());
	
	// The separator is stored as an int, not as a string.
	dpm.putInt(IPreferenceConstants.OUTLINE_SEPARATOR.key(), IPreferenceConstants.OUTLINE_SEPARATOR.defaultValue());
	
	// The Boolean default is unboxed into putBoolean, like the other saving flags.
	dpm.putBoolean(IPreferenceConstants.ADD_NEW_KEY_DIALOG_TRIM_VALUES.key(), IPreferenceConstants.ADD_NEW_KEY_DIALOG_TRIM_VALUES.defaultValue());
    }

}
