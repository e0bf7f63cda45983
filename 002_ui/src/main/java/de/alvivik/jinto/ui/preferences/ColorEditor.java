package de.alvivik.jinto.ui.preferences;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.swt.widgets.Composite;

/**
 * Colour button of the preference page: a JFace {@link ColorSelector}, which has the members
 * the page uses (setColorValue, getColorValue, getButton).
 */
public class ColorEditor extends ColorSelector {

	public ColorEditor(Composite parent) {
		super(parent);
	}
}
