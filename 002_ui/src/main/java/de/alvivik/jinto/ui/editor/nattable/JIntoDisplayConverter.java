/*
 * Converts cell values to strings in both directions, so neither direction yields null. Null
 * becomes an empty string on display, and null or empty input becomes an empty string on commit.
 */
package de.alvivik.jinto.ui.editor.nattable;

import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;

public class JIntoDisplayConverter extends DisplayConverter {

    @Override
    public Object canonicalToDisplayValue(Object canonicalValue) {
        return canonicalValue != null ? String.valueOf(canonicalValue) : ""; //$NON-NLS-1$
    }

    @Override
    public Object displayToCanonicalValue(Object displayValue) {
        return (displayValue == null || String.valueOf(displayValue).length() == 0)
                ? "" //$NON-NLS-1$
                : String.valueOf(displayValue);
    }
}
