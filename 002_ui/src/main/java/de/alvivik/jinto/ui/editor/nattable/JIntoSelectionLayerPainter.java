/*
 * Paints the grid like its parent and then draws a two-pixel black border around selected regions.
 * During the parent's paint, paintCell records each painted cell under every column and row
 * position it spans. paintLayer then scans the recorded cells column by column for horizontal
 * edges and row by row for vertical edges. It draws a line wherever the selection state flips, and
 * a closing line when a selected run reaches the end of a scan. The map and offsets are rebuilt on
 * each paintLayer call before paintCell fills them.
 */
package de.alvivik.jinto.ui.editor.nattable;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.layer.GridLineCellLayerPainter;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

@SuppressWarnings("restriction")
public class JIntoSelectionLayerPainter extends GridLineCellLayerPainter {

    private int fColumnPositionOffset;

    private int fRowPositionOffset;

    /**
     * Maps each column and row position painted in the current pass to its cell. A spanned cell
     * appears under every position it covers, and since it keeps one selection state, it causes no
     * flip inside itself.
     */
    private Map<Point, ILayerCell> fCells;

    @Override
    public void paintLayer(ILayer natLayer, GC gc, int xOffset, int yOffset,
            Rectangle pixelRectangle, IConfigRegistry configRegistry) {

        Rectangle positionRectangle = getPositionRectangleFromPixelRectangle(natLayer, pixelRectangle);
        fColumnPositionOffset = positionRectangle.x;
        fRowPositionOffset = positionRectangle.y;
        // Must exist before super.paintLayer runs, because the parent calls paintCell, which fills
        // this map.
        fCells = new HashMap<Point, ILayerCell>();

        super.paintLayer(natLayer, gc, xOffset, yOffset, pixelRectangle, configRegistry);

        // Line style, width and colour are saved here and restored at the end, so later painting
        // keeps the caller's settings.
        int style = gc.getLineStyle();
        int width = gc.getLineWidth();
        Color foreground = gc.getForeground();
        gc.setLineStyle(SWT.LINE_SOLID);
        gc.setLineWidth(2);
        gc.setForeground(GUIHelper.COLOR_BLACK);
        boolean selected = false;
        // draw horizontal borders where the selection state changes within a column
        for (int x = fColumnPositionOffset; x < fColumnPositionOffset + positionRectangle.width; x++) {
            ILayerCell last = null;
            for (int y = fRowPositionOffset; y < fRowPositionOffset + positionRectangle.height; y++) {
                ILayerCell cell = fCells.get(new Point(x, y));
                if (cell != null) {
                    // Positions with no recorded cell leave the selection state unchanged.
                    if (selected != isSelected(cell)) {
                        selected = !selected;
                        Rectangle bounds = cell.getBounds();
                        // Entering a selected run draws on the cell's top edge, and leaving one
                        // draws one pixel higher, on the previous cell's bottom edge. For example,
                        // with bounds.y 40 the line is at 40 when selection starts and at 39 when
                        // it ends.
                        gc.drawLine(xOffset + bounds.x - 1,
                                yOffset - (selected ? 0 : 1) + bounds.y,
                                xOffset + bounds.x + bounds.width,
                                yOffset - (selected ? 0 : 1) + bounds.y);
                    }
                }
                last = cell;
            }
            // A run still selected at the last scanned row is closed along the last cell's bottom
            // edge.
            if (selected && last != null) {
                Rectangle bounds = last.getBounds();
                gc.drawLine(xOffset + bounds.x - 1,
                        yOffset + bounds.y + bounds.height - 1,
                        xOffset + bounds.x + bounds.width - 1,
                        yOffset + bounds.y + bounds.height - 1);
            }
            // Reset so the next column's scan starts unselected.
            selected = false;
        }

        // draw vertical borders where the selection state changes within a row
        for (int y = fRowPositionOffset; y < fRowPositionOffset + positionRectangle.height; y++) {
            ILayerCell last = null;
            for (int x = fColumnPositionOffset; x < fColumnPositionOffset + positionRectangle.width; x++) {
                ILayerCell cell = fCells.get(new Point(x, y));
                if (cell != null) {
                    if (selected != isSelected(cell)) {
                        selected = !selected;
                        Rectangle bounds = cell.getBounds();
                        // The same rule applies along rows: a selection starting at bounds.x gets
                        // a line there, and one ending there gets a line at bounds.x - 1.
                        gc.drawLine(xOffset - (selected ? 0 : 1) + bounds.x,
                                yOffset + bounds.y,
                                xOffset - (selected ? 0 : 1) + bounds.x,
                                yOffset + bounds.y + bounds.height);
                    }
                }
                last = cell;
            }
            if (selected && last != null) {
                Rectangle bounds = last.getBounds();
                gc.drawLine(xOffset + bounds.x + bounds.width - 1,
                        yOffset + bounds.y - 1,
                        xOffset + bounds.x + bounds.width - 1,
                        yOffset + bounds.y + bounds.height);
            }
            selected = false;
        }

        gc.setLineStyle(style);
        gc.setLineWidth(width);
        gc.setForeground(foreground);
    }

    @Override
    protected void paintCell(ILayerCell cellToPaint, GC gc, IConfigRegistry configRegistry) {
        for (int i = cellToPaint.getColumnPosition(); i < cellToPaint.getColumnPosition()
                + cellToPaint.getColumnSpan(); i++) {
            for (int j = cellToPaint.getRowPosition(); j < cellToPaint.getRowPosition()
                    + cellToPaint.getRowSpan(); j++) {
                fCells.put(new Point(i, j), cellToPaint);
            }
        }
        super.paintCell(cellToPaint, gc, configRegistry);
    }

    private boolean isSelected(ILayerCell cell) {
        if (cell.getDisplayMode() == DisplayMode.SELECT) {
            return true;
        }
        return false;
    }
}
