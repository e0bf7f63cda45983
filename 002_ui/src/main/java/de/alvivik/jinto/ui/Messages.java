/*
 * Resolves localized UI text from one bundle, loaded once at class initialization.
 */
package de.alvivik.jinto.ui;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "de.alvivik.jinto.ui.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key, Object... args) {
		// A missing key throws MissingResourceException; args fill {0}-style placeholders.
		return MessageFormat.format(RESOURCE_BUNDLE.getString(key), args);
	}

}
