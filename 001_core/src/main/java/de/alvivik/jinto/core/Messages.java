/*
 * Loads the message bundle once when the class is initialised, then looks up a key and substitutes
 * args into its MessageFormat placeholders such as {0}.
 */
package de.alvivik.jinto.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Convenience class for getting messages.
 * 
 */
public class Messages {

	private static final String BUNDLE_NAME = "de.alvivik.jinto.core.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key, Object... args) {
		return new MessageFormat(RESOURCE_BUNDLE.getString(key)).format(args);
	}
}
