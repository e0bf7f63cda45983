/*
 * Holds one key's translated values for a ResourceBundleModel, mapped by column key. In the Locale
 * lookup, that column key is the locale's display name from Util. Storing a value that differs
 * from the current one can report the old value to the parent model through fireRowValueChanged.
 * The Locale lookup also falls back through parent locales.
 */
package de.alvivik.jinto.core.model;

import de.alvivik.jinto.core.Util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Locale;

public class ResourceRow {
    
    private ResourceBundleModel fParent;
    private String fKey;
    private AbstractMap<String, String> fColumnValues;
    
    public ResourceRow(String key, ResourceBundleModel parent) {
	fKey = key;
	fParent = parent;
	fColumnValues = new HashMap<String, String>();
    }
    
    public String getKey() {
        return fKey;
    }

    protected void setKey(String key) {
        fKey = key;
    }
    
    protected void setColumnValue(String columnKey, String value) {
 	setColumnValue(columnKey, value, true);
     }

    public void setColumnValue(String columnKey, String value, boolean notify) {
	String oldValue = getColumnValue(columnKey);
	// getColumnValue returns "" for an absent column, so storing "" there counts as no change and
	// fires nothing.
	if (oldValue == null || !oldValue.equals(value)) {
	    fColumnValues.put(columnKey, value);
	    if (notify) {
		// Listeners receive "" as the old value when the column had no entry.
		fParent.fireRowValueChanged(this, columnKey, oldValue);
	    }
	}
    }
    
    public String  getColumnValue(String columnKey) {
	String value = fColumnValues.get(columnKey);
	return value == null ? "" : value;
    }
    
    public String  getColumnValue(Locale locale) {
	String value = "";
	value = getColumnValue(Util.getDisplayNameForLocale(locale));
	// Example: for de_DE_v with an empty value, the loop tries de_DE and then de, stopping at the
	// first non-empty value. A last pass uses the null parent that getParentLocale returns for de.
	if (value == null || value.length() == 0) {
	    // Try the parent locale...
	    Locale parentLocale = locale;
	    while (parentLocale != null) {
		parentLocale = getParentLocale(parentLocale);
		value = getColumnValue(Util.getDisplayNameForLocale(parentLocale));
		if (value != null && value.length() > 0) {
		    break;
		}
	    }
	}
	return value;
    }
    
    private Locale getParentLocale(Locale locale) {
	Locale parentLocale = null;
	// The variant is dropped first, then the country. A locale with only a language has no parent
	// and gives null.
	if (locale.getVariant().length() > 0) {
	    parentLocale = new Locale(locale.getLanguage(), locale.getCountry());
	} else if (locale.getCountry().length() > 0) {
	    parentLocale = new Locale(locale.getLanguage());
	}
	return parentLocale;
    }

    protected void removeColumnValue(String columnKey) {
	fColumnValues.remove(columnKey);
    }

    /**
     * Counts only stored entries; columns that read as "" because they are absent are not
     * included.
     */
    protected int getColumnValueCount() {
	return fColumnValues.size();
    }
}
