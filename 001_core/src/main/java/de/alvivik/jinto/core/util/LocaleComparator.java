/*
 * Orders locales by their English display names so a sorted list does not depend on the default
 * locale. Null sorts before any locale. Next come the language name, then the country name, then
 * the variant name. At the country and variant levels, an empty name sorts before a non-empty one.
 */
package de.alvivik.jinto.core.util;

import java.util.Comparator;
import java.util.Locale;

public class LocaleComparator implements Comparator<Locale> {

    public int compare(Locale locale1, Locale locale2) {
	if (locale1 == null && locale2 != null) {
	    return -1;
	} else if (locale1 != null && locale2 == null) {
	    return 1;
	} else if (locale1 == null || locale2 == null) {
	    return 0;
	} else {
	    // English names make the order independent of the user's locale, without touching the
	    // JVM-wide default locale.
	    int result = locale1.getDisplayLanguage(Locale.ENGLISH).compareTo(locale2.getDisplayLanguage(Locale.ENGLISH));
	    if (result == 0) {
		String country1 = locale1.getDisplayCountry(Locale.ENGLISH);
		String country2 = locale2.getDisplayCountry(Locale.ENGLISH);
		// Example: de and de_AT share "German", and de has no country, so de sorts first (-1).
		if (country1.length() == 0 && country2.length() > 0) {
		    result = -1;
		} else if (country1.length() > 0 && country2.length() == 0) {
		    result = 1;
		} else {
		    // Example: en_GB ("United Kingdom") sorts before en_US ("United States").
		    result = country1.compareTo(country2);
		    if (result == 0) {
			    String variant1 = locale1.getDisplayVariant(Locale.ENGLISH);
				String variant2 = locale2.getDisplayVariant(Locale.ENGLISH);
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
	    
	    return result;
	}
    }

}
