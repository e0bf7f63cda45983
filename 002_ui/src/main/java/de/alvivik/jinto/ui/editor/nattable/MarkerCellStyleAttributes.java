/*
 * Configuration keys for registering and looking up the background and foreground colours of cells
 * marked with a warning or an error, one pair for each severity.
 */
package de.alvivik.jinto.ui.editor.nattable;

import org.eclipse.nebula.widgets.nattable.style.ConfigAttribute;
import org.eclipse.swt.graphics.Color;

public interface MarkerCellStyleAttributes {

  public static final ConfigAttribute<Color> WARNING_BACKGROUND_COLOR = new ConfigAttribute<Color>();

  public static final ConfigAttribute<Color> WARNING_FOREGROUND_COLOR = new ConfigAttribute<Color>();

  public static final ConfigAttribute<Color> ERROR_BACKGROUND_COLOR = new ConfigAttribute<Color>();

  public static final ConfigAttribute<Color> ERROR_FOREGROUND_COLOR = new ConfigAttribute<Color>();

}
