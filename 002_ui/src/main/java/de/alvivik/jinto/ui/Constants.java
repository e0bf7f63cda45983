/*
 * Holds shared UI constants: two colours and an italic font created once, when the interface is
 * first loaded, plus the localized key column title, column type codes, string keys and direction
 * flags.
 */
package de.alvivik.jinto.ui;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public interface Constants {
   /**
    * Display.getCurrent() is read at first load, so that load must happen on the UI thread;
    * JIntoUI.stop disposes RED, BLUE and ITALIC.
    */
   public final static Color RED = new Color(Display.getCurrent(), 255,0,0);
   public final static Color BLUE = new Color(Display.getCurrent(), 0,0,255);
   public final static Font ITALIC = new FontRegistry().getItalic("");
   
   /** Text of the key column. */
   public final static String KEY_COLUMN = Messages.getString("editor.table.keys.title");

   /** Type of the language table columns. */
   public final static int LANGUAGE_TYPE = 0;
   public final static int COUNTRY_TYPE = 1;
   
   public final static String JINTO_MARKER_IDENTIFICATION = "isJintoMarker";
   public final static String LOCALE_KEY = "LOCALE";
   public final static String FILE_REFERENCE_KEY = "FILE_REFERENCE";
   public final static String PROPERTIES_KEY = "PROPERTIES";
   public final static String COMPARATOR_KEY = "COMPARATOR";
   public final static int BACKWARD = 1;
   public final static int FORWARD = 0;

}
