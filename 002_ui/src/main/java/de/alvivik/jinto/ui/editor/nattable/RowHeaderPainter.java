/*
 * Paints a row header cell of the resource editor's table: it widens the clip, fills the
 * background, draws a severity-coloured box for rows that carry markers, draws the border lines,
 * restores the clip and lets the wrapped painter draw the content on top. Markers come from the
 * editor's map of marked rows, looked up by the row key for the cell's row index.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.CellPainterWrapper;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.CellStyleUtil;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * calling the default painter of NatTable additionally supports the cell painting by rendering
 * markers for all rows which have a warning or error
 */
public class RowHeaderPainter extends CellPainterWrapper {

  /**
   * the amount of margin the marker should have to the corner of the cell
   */
  private static final int MARKER_MARGIN = 4;

  /**
   * the {@link ResourceEditor} in which this painter is used
   */
  private ResourceEditor fEditor;
  
  /**
   * create the RowHeaderPainter
   * @param editor the {@link ResourceEditor} in which this painter is used
   */
  public RowHeaderPainter(ResourceEditor editor) {
    fEditor = editor;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.nebula.widgets.nattable.painter.cell.CellPainterWrapper#paintCell(org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell, org.eclipse.swt.graphics.GC, org.eclipse.swt.graphics.Rectangle, org.eclipse.nebula.widgets.nattable.config.IConfigRegistry)
   */
  @Override
  public void paintCell(ILayerCell cell, GC gc, Rectangle bounds, IConfigRegistry configRegistry) {
    Rectangle oldClip = gc.getClipping();
    // The clip reaches one pixel above and below and one to the right so that the border lines at
    // y-1, y+height and x+width are not cut off.
    gc.setClipping(bounds.x, bounds.y - 1, bounds.width + 1, bounds.height + 2);

    // fill background
    IStyle cellStyle = CellStyleUtil.getCellStyle(cell, configRegistry);
    gc.setBackground(cellStyle.getAttributeValue(CellStyleAttributes.BACKGROUND_COLOR));
    // Filling from x+1 leaves the left pixel column for the border line drawn at x.
    gc.fillRectangle(bounds.x + 1, bounds.y, bounds.width - 1, bounds.height);

    // Rows without markers give null from the map, which the next check handles together with an
    // empty list.
    List<IMarker> markers = fEditor.getMarkedRows().get(fEditor.getRowKeyByIndex(cell.getRowIndex()));
    if (markers != null && markers.size() > 0) {
      // IMarker severities are info 0, warning 1 and error 2, so a row holding one warning and one
      // error ends with 2 and gets the error colours.
      int highestSeverity = 0;

      for (IMarker marker : markers) {
        highestSeverity = Math.max(highestSeverity, MarkerUtilities.getSeverity(marker));
      }

      Color backgroundColor = null;
      Color foregroundColor = null;
      // Any other highest severity, such as info, matches no case, leaves both colours null and
      // draws no box.
      switch (highestSeverity) {
        case IMarker.SEVERITY_WARNING:
          backgroundColor =
              cellStyle.getAttributeValue(MarkerCellStyleAttributes.WARNING_BACKGROUND_COLOR);
          foregroundColor =
              cellStyle.getAttributeValue(MarkerCellStyleAttributes.WARNING_FOREGROUND_COLOR);
          break;
        case IMarker.SEVERITY_ERROR:
          backgroundColor =
              cellStyle.getAttributeValue(MarkerCellStyleAttributes.ERROR_BACKGROUND_COLOR);
          foregroundColor =
              cellStyle.getAttributeValue(MarkerCellStyleAttributes.ERROR_FOREGROUND_COLOR);
          break;
      }

      if (backgroundColor != null) {
        gc.setBackground(backgroundColor);
        // The box is inset by the margin on every side: for width 40 it fills 31 pixels starting
        // at x+5, and the outline is one smaller because SWT outlines cover width+1 pixels.
        gc.fillRectangle(bounds.x + 1 + MARKER_MARGIN, bounds.y + MARKER_MARGIN, bounds.width - 9, bounds.height - 8);
        gc.setForeground(foregroundColor);
        gc.drawRectangle(bounds.x + 1 + MARKER_MARGIN, bounds.y + MARKER_MARGIN, bounds.width - 10, bounds.height - 9);
      }
    }

    gc.setForeground(cellStyle.getAttributeValue(CellStyleAttributes.BORDER_STYLE).getColor());
    // Only selected cells get a top line, drawn at y-1 inside the widened clip.
    if (DisplayMode.SELECT.equals(cell.getDisplayMode())) {
      gc.drawLine(bounds.x, bounds.y - 1, bounds.x + bounds.width, bounds.y - 1);
    }
    gc.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
    gc.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + bounds.width - 1, bounds.y + bounds.height);
    gc.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height - 1);

    // The clip is restored before delegating so the wrapped painter draws under the caller's
    // clipping.
    gc.setClipping(oldClip);
    super.paintCell(cell, gc, bounds, configRegistry);
  }

}
