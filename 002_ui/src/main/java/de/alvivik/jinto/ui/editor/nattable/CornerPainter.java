/*
 * Paints the table's corner cell with a background fill and a frame with white inner highlights.
 * When the editor reports any marked rows, it also draws a coloured box whose colours reflect the
 * highest marker severity across all of them. Colours come from the cell style, using
 * MarkerCellStyleAttributes for error and warning. Both preferred width and height are zero, so
 * the painter asks for no space of its own.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.AbstractCellPainter;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.CellStyleUtil;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class CornerPainter extends AbstractCellPainter {
	private static final int MARKER_V_MARGIN = 5;
	private static final int MARKER_H_MARGIN = 6;
	/**
	 * Queried for getMarkedRows on each paint, so the box reflects the markers present at each
	 * repaint.
	 */
	private ResourceEditor fEditor;

	public CornerPainter(ResourceEditor editor) {
		this.fEditor = editor;
	}

	public int getPreferredWidth(ILayerCell cell, GC gc,
			IConfigRegistry configRegistry) {
		return 0;
	}

	public int getPreferredHeight(ILayerCell cell, GC gc,
			IConfigRegistry configRegistry) {
		return 0;
	}

	public void paintCell(ILayerCell cell, GC gc, Rectangle rectangle,
			IConfigRegistry configRegistry) {

		IStyle cellStyle = CellStyleUtil.getCellStyle(cell, configRegistry);
		gc.setBackground(cellStyle
				.getAttributeValue(CellStyleAttributes.BACKGROUND_COLOR));
		gc.fillRectangle(rectangle.x, rectangle.y + 2, rectangle.width - 1,
				rectangle.height - 4);

		// paint marker
		Map<String, List<IMarker>> markedRows = fEditor.getMarkedRows();
		// An empty map skips the marker box entirely; only the background and frame are painted.
		if (markedRows.size() > 0) {

			// Starts at 0, the value of IMarker.SEVERITY_INFO. For example, one warning plus one
			// error gives 2, SEVERITY_ERROR.
			int severity = 0;
			for (List<IMarker> markers : markedRows.values()) {
				for (IMarker marker : markers) {
					severity = Math.max(severity,
							MarkerUtilities.getSeverity(marker));
				}
			}

			Color markerBackgroundColor = null, markerForegroundColor = null;
			// Only error and warning map to colours. If the highest severity is info, both colours
			// stay null and no box is drawn.
			switch (severity) {
			case IMarker.SEVERITY_ERROR:
				markerBackgroundColor = cellStyle
						.getAttributeValue(MarkerCellStyleAttributes.ERROR_BACKGROUND_COLOR);
				markerForegroundColor = cellStyle
						.getAttributeValue(MarkerCellStyleAttributes.ERROR_FOREGROUND_COLOR);
				break;
			case IMarker.SEVERITY_WARNING:
				markerBackgroundColor = cellStyle
						.getAttributeValue(MarkerCellStyleAttributes.WARNING_BACKGROUND_COLOR);
				markerForegroundColor = cellStyle
						.getAttributeValue(MarkerCellStyleAttributes.WARNING_FOREGROUND_COLOR);
				break;
			}

			if (markerBackgroundColor != null) {
				gc.setBackground(markerBackgroundColor);

				// paint rectangle
				gc.fillRectangle(rectangle.x + 5, rectangle.y + 6,
						rectangle.width - 10, rectangle.height - 12);
				gc.setForeground(markerForegroundColor);
				// One pixel narrower and shorter than the fill because drawRectangle covers width
				// + 1 by height + 1 pixels. For example, a cell width of 40 makes both fill and
				// outline span x + 5 through x + 34.
				gc.drawRectangle(rectangle.x + 5, rectangle.y + 6,
						rectangle.width - 11, rectangle.height - 13);
			}

		}

		// paint border
		gc.setForeground(GUIHelper.COLOR_WHITE);
		gc.drawLine(rectangle.x, rectangle.y + 1, rectangle.x
				+ rectangle.width - 1, rectangle.y + 1);
		gc.drawLine(rectangle.x, rectangle.y + rectangle.height - 2,
				rectangle.x + rectangle.width - 2, rectangle.y
						+ rectangle.height - 2);

		// Unlike in the column header painter, all four border sides are drawn in the border
		// colour, including the left one.
		gc.setForeground(cellStyle
				.getAttributeValue(CellStyleAttributes.BORDER_STYLE)
				.getColor());
		gc.drawLine(rectangle.x, rectangle.y, rectangle.x, rectangle.y
				+ rectangle.height - 1);
		gc.drawLine(rectangle.x, rectangle.y, rectangle.x + rectangle.width - 1,
				rectangle.y);
		gc.drawLine(rectangle.x + rectangle.width - 1, rectangle.y,
				rectangle.x + rectangle.width - 1, rectangle.y
						+ rectangle.height - 1);
		gc.drawLine(rectangle.x, rectangle.y + rectangle.height - 1,
				rectangle.x + rectangle.width - 1, rectangle.y
						+ rectangle.height - 1);
	}
}
