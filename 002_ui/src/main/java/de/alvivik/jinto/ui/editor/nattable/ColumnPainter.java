/*
 * Paints a column header cell as a framed box with white inner highlight lines. When the cell
 * carries a SORT_UP or SORT_DOWN config label, it also draws a triangle showing the sort
 * direction. The wrapped TextPainter then draws the text over all of this. Drawing uses a clip
 * widened one pixel to the left, and the original clip is restored before the text is painted.
 */
package de.alvivik.jinto.ui.editor.nattable;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.CellPainterWrapper;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.CellStyleUtil;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class ColumnPainter extends CellPainterWrapper {

	public ColumnPainter() {
		super(new TextPainter(false, false));
	}

	public void paintCell(ILayerCell cell, GC gc, Rectangle rectangle,
			IConfigRegistry configRegistry) {
		Rectangle oldClipping = gc.getClipping();
		// Widened one pixel to the left so a selected cell can draw its left border at rectangle.x
		// - 1, on the edge of the neighbouring cell.
		gc.setClipping(rectangle.x - 1, rectangle.y, rectangle.width + 1,
				rectangle.height);

		IStyle cellStyle = CellStyleUtil.getCellStyle(cell, configRegistry);

		gc.setBackground(cellStyle
				.getAttributeValue(CellStyleAttributes.BACKGROUND_COLOR));
		// Inset two pixels at the top and bottom, leaving room for the border line and the white
		// highlight line at each edge.
		gc.fillRectangle(rectangle.x, rectangle.y + 2, rectangle.width - 1,
				rectangle.height - 4);
		gc.setForeground(GUIHelper.COLOR_WHITE);
		gc.drawLine(rectangle.x, rectangle.y + 1, rectangle.x
				+ rectangle.width - 2, rectangle.y + 1);
		gc.drawLine(rectangle.x, rectangle.y + rectangle.height - 2,
				rectangle.x + rectangle.width - 2, rectangle.y
						+ rectangle.height - 2);

		gc.setForeground(cellStyle
				.getAttributeValue(CellStyleAttributes.BORDER_STYLE)
				.getColor());

		// The left border is drawn only in select mode. Otherwise the previous cell's right
		// border, drawn at its x + width - 1, which is this cell's x - 1, serves as the divider.
		if (DisplayMode.SELECT.equals(cell.getDisplayMode())) {
			gc.drawLine(rectangle.x - 1, rectangle.y, rectangle.x - 1,
					rectangle.y + rectangle.height - 1);
		}
		gc.drawLine(rectangle.x, rectangle.y, rectangle.x + rectangle.width - 1,
				rectangle.y);
		gc.drawLine(rectangle.x + rectangle.width - 1, rectangle.y,
				rectangle.x + rectangle.width - 1, rectangle.y
						+ rectangle.height - 1);
		gc.drawLine(rectangle.x, rectangle.y + rectangle.height - 1,
				rectangle.x + rectangle.width - 1, rectangle.y
						+ rectangle.height - 1);

		if (this.isSortedAscending(cell)) {
			// Horizontal centre of the cell; for example, x = 100 and width 81 give xMiddle = 140.
			int xMiddle
				= rectangle.x + ((rectangle.width-1)/2);

			// Two lines from the bottom edge meet at a point 6 pixels higher, outlining an upward
			// triangle 12 pixels wide at its base.
			gc.drawLine(xMiddle - 6, rectangle.y + rectangle.height - 1,
					xMiddle, rectangle.y + rectangle.height - 7);
			gc.drawLine(xMiddle + 6, rectangle.y + rectangle.height - 1,
					xMiddle, rectangle.y + rectangle.height - 7);

			gc.setForeground(GUIHelper.COLOR_WHITE);
			// Fills the triangle in white row by row. i = 0 draws 1 pixel at height - 6, and i = 5
			// draws 11 pixels at height - 1, so the fill is narrow at the top.
			for (int i = 0; i < 6; i++) {
				int y = rectangle.y + rectangle.height - (6 - i);
				gc.drawLine(xMiddle - i, y, xMiddle + i, y);
			}
		} else if (this.isSortedDescending(cell)) {
			int xMiddle = rectangle.x + ((rectangle.width - 1) / 2);

			// Mirror image at the top edge. The lines start at y + 1 and meet 6 pixels lower, and
			// the white rows narrow from 11 pixels at y + 1 to 1 pixel at y + 6.
			gc.drawLine(xMiddle - 6, rectangle.y + 1, xMiddle,
					rectangle.y + 7);
			gc.drawLine(xMiddle + 6, rectangle.y + 1, xMiddle,
					rectangle.y + 7);

			gc.setForeground(GUIHelper.COLOR_WHITE);
			for (int i = 0; i < 6; i++) {
				int y = rectangle.y + (6 - i);
				gc.drawLine(xMiddle - i, y, xMiddle + i, y);
			}
		}

		// Restored before super.paintCell so the text is clipped to the cell's normal bounds.
		gc.setClipping(oldClipping);

		super.paintCell(cell, gc, rectangle, configRegistry);
	}

	private boolean isSortedAscending(ILayerCell cell) {
		return cell.getConfigLabels().hasLabel("SORT_UP");
	}

	private boolean isSortedDescending(ILayerCell cell) {
		return cell.getConfigLabels().hasLabel("SORT_DOWN");
	}

}
