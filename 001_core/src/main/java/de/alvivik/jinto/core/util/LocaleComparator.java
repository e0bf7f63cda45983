package de.alvivik.jinto.core.util;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders by English display language, then country, then variant. Null sorts first, and an empty
 * country or variant sorts before a non-empty one.
 */
public class LocaleComparator implements Comparator<Locale> {

    public int compare(Locale locale1, Locale locale2) {
	if (locale1 == null && locale2 != null) {
	    return -1;
	} else if (locale1 != null && locale2 == null) {
	    return 1;
	} else if (locale1 == null || locale2 == null) {
	    return 0;
	} else {
	    // Save default locale
	    Locale storedDefaultLocale = Locale.getDefault();
	    // English names make the order independent of the user's locale. Locale.setDefault is
	    // JVM-wide, so other threads see ENGLISH while a comparison runs.
	    Locale.setDefault(Locale.ENGLISH);
	    
	    int result = locale1.getDisplayLanguage().compareTo(locale2.getDisplayLanguage());
	    if (result == 0) {
		String country1 = locale1.getDisplayCountry();
		String country2 = locale2.getDisplayCountry();
		if (country1.length() == 0 && country2.length() > 0) {
		    result = -1;
		} else if (country1.length() > 0 && country2.length() == 0) {
		    result = 1;
		} else {
		    result = country1.compareTo(country2);
		    if (result == 0) {
			    String variant1 = locale1.getDisplayVariant();
				String variant2 = locale2.getDisplayVariant();
				if (variant1.length() == 0 && variant2.length() > 0) {
				    result = -1;
				} else if (variant1.length() > 0 && variant2.length() == 0) {
				    result = 1;
				} else {
				    result = variant1.compareTo(variant2);
				}
			}
		}
	    }
	    
	    // Restore default locale
	    Locale.setDefault(storedDefaultLocale);
	    
	    return result;
	}
    }

}
