package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.ResourceFile;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.AbstractTextPainter;
import org.eclipse.nebula.widgets.nattable.resize.command.ColumnResizeCommand;
import org.eclipse.nebula.widgets.nattable.resize.command.RowResizeCommand;
import org.eclipse.nebula.widgets.nattable.style.CellStyleUtil;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Special text cell painter that adjust the width of the cells based
 * on the cell content.
 * </p>
 * This painter also takes newline (\n) characters into account so that the
 * cell is adjusted to show all content lines.
 * </p>
 * And it takes care about multiline content in a way that it displays multiple
 * lines in a cell as it is known from common spreadsheet applications. If the
 * content of a cell has multiple lines, the row height gets adjusted according
 * to the amount of contained lines.
 */
public class JIntoCellTextPainter extends AbstractTextPainter {

    private ResourceEditor fEditor;

    // no text wrapping, the background is painted and 2 pixels are used as spacing
    public JIntoCellTextPainter(ResourceEditor editor) {
        // Spacing 2 is added on both sides in getPreferredWidth and in the row height requested by
        // paintCell.
        super(false, true, 2);
        this.fEditor = editor;
    }

    @Override
    public int getPreferredWidth(ILayerCell cell, GC gc, IConfigRegistry configRegistry) {
        // The GC takes the cell's font first, otherwise the text would be measured with whatever
        // font the GC last held.
        setupGCFromConfig(gc, CellStyleUtil.getCellStyle(cell, configRegistry));
        // Text width plus spacing on both sides plus one pixel, e.g. text 40 px with spacing 2
        // gives 40 + 4 + 1 = 45.
        return getLengthFromCache(gc, convertDataType(cell, configRegistry))
            + 2 * this.spacing + 1;
    }

    @Override
    public int getPreferredHeight(ILayerCell cell, GC gc, IConfigRegistry configRegistry) {
        setupGCFromConfig(gc, CellStyleUtil.getCellStyle(cell, configRegistry));
        // Only the text extent is returned, without spacing, so multiline text counts every line.
        return gc.textExtent(convertDataType(cell, configRegistry)).y;
    }
    
    

    @Override
    public void paintCell(ILayerCell cell, GC gc, Rectangle rectangle, IConfigRegistry configRegistry) {
        if (this.paintBg) {
            super.paintCell(cell, gc, rectangle, configRegistry);
        }

        if (this.paintFg) {
            
            // The caller's clipping is kept in r and restored at the end, so clipping to the cell
            // does not leak into later painting.
            Rectangle r = gc.getClipping();
            gc.setClipping(rectangle.intersection(r));

            IStyle cellStyle = CellStyleUtil.getCellStyle(cell, configRegistry);

            setupGCFromConfig(gc, cellStyle);

            int lineHeight = gc.getFontMetrics().getHeight();

            // Used as an out parameter that convertDataType sets when it substitutes a virtual
            // text.
            AtomicBoolean isVirtual = new AtomicBoolean(false);
            String content = convertDataType(cell, configRegistry, isVirtual); 
            
            if (isVirtual.get()) {
                // We have a virtual text 
                IEclipsePreferences prefs = JIntoCore.getPreferences();
                
                // Virtual text is drawn in the colour from the preferences, falling back to each
                // channel's default when it is unset.
                gc.setForeground(
                        GUIHelper.getColor(
                                prefs.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.key(), IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.defaultValue()),
                                prefs.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.key(), IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.defaultValue()),
                                prefs.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.key(), IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.defaultValue())));
            }
            
            
            String text = getTextToDisplay(cell, gc, rectangle.width, content);
            int lineNumber = getNumberOfNewLines(text);

            int textHeight = lineNumber * lineHeight;
            // Room the decorators take from the cell, e.g. a cell 22 px high painted into a 20 px
            // rectangle gives padding 2.
            int padding = cell.getBounds().height - rectangle.height;

            // The row only grows, and only when calculate is on. Example: 3 lines of 13 px give
            // 39, and with spacing 2 and padding 2 the row is resized to 39 + 4 + 2 = 45.
            if (textHeight > rectangle.height && this.calculateByTextHeight) {
                // adjust row height to an appropriate value to show the text
                ILayer layer = cell.getLayer();
                layer.doCommand(new RowResizeCommand(layer, cell.getRowPosition(), textHeight + (this.spacing * 2) + padding));
            }

            // Any count other than one takes this path, where every line is drawn on its own and y
            // steps by lineHeight.
            if (lineNumber != 1) {
                int y = rectangle.y
                        + CellStyleUtil.getVerticalAlignmentPadding(cellStyle, rectangle, textHeight);

                for (String line : text.split("\n")) {
                    // The length is capped at the cell width, so an overlong line is aligned as if
                    // it exactly fills the cell.
                    int lineLength = Math.min(getLengthFromCache(gc, line), rectangle.width);
                    gc.drawText(
                               line,
                               rectangle.x
                                   + CellStyleUtil.getHorizontalAlignmentPadding(cellStyle, rectangle, lineLength + this.spacing),
							               y+ this.spacing, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER);

                    y += lineHeight;
                }
            } else {

                int lineLength = Math.min(getLengthFromCache(gc, text), rectangle.width);

                gc.drawText(
                        text,
                        rectangle.x
                            + CellStyleUtil.getHorizontalAlignmentPadding(cellStyle, rectangle, lineLength + this.spacing)
                            + this.spacing,
							rectangle.y
                            + CellStyleUtil.getVerticalAlignmentPadding(cellStyle, rectangle, textHeight),
								SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER);
            }

            gc.setClipping(r);
        }

   }
    
    

	/**
	 * Only widens the column, never narrows it.
	 */
	protected void setNewMinLength(ILayerCell cell, int minLength) {
		if(cell.getBounds().width < minLength){
            ILayer layer = cell.getLayer();
            layer.doCommand(new ColumnResizeCommand(layer, cell.getColumnPosition(), minLength));
        }
	}

	/**
	 * Difference between the full cell width and the length available to the text.
	 */
	protected int calculatePadding(ILayerCell cell, int availableLength) {
		return (cell.getBounds().width - availableLength);
	}
	
    /**
     * Converts the cell data to a string. Empty or missing values are replaced
     * by a virtual text, in which case the given flag is set.
     */
    private String convertDataType(ILayerCell cell, IConfigRegistry configRegistry, AtomicBoolean isVirtual) {
    	// A null value is always replaced by the virtual text. An empty value is replaced only
    	// when displayVirtualText allows it.
    	String result = super.convertDataType(cell, configRegistry);
    	
    	if (result == null || (result.length() == 0 && displayVirtualText())) {
    		result = getVirtualText(
    				fEditor.getResourceDataModel().getRow(fEditor.getRowKeyByIndex(cell.getRowIndex())), 
    				fEditor.getColumnKeyByIndex(cell.getColumnIndex()));
    		// The flag is set even when getVirtualText returns an empty string.
    		isVirtual.set(true);
    	}
        return result;
    }
    
    /**
	* @return whether a virtual text is shown for empty values
	*/
	private boolean displayVirtualText() {
	    IEclipsePreferences prefs = JIntoCore.getPreferences();
	    
	    if (    prefs.getBoolean(IPreferenceConstants.SAVING_EMPTY_VALUES.key(), IPreferenceConstants.SAVING_EMPTY_VALUES.defaultValue()) ==  false &&
	            prefs.getBoolean(IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.key(), IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.defaultValue()) == true) {
	        return true;
	    }
	    
		return false;
	}

	/**
	 * Returns an empty string when the row or the column's resource file cannot be found.
	 */
	private String getVirtualText(ResourceRow row, String columnKey) {
		String virtualText = "";
		if (row != null) {
			ResourceFile resourceFile = fEditor.getResourceDataModel().getResourceFile(columnKey);
            if (resourceFile != null) {
                // The value is looked up by the resource file's locale infos rather than by the
                // column key.
                virtualText = row.getColumnValue(resourceFile.getLocaleInfos());
            }
           
		}
		
		return virtualText;
	}
}
