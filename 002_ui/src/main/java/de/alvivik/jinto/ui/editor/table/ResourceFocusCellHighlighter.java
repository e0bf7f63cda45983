/*
 * Draws the focus-cell highlight of the base owner-draw highlighter. Whenever focus lands on a
 * cell, it also scrolls the viewer's table sideways so that the cell's column is in view.
 */
package de.alvivik.jinto.ui.editor.table;

import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Table;

public class ResourceFocusCellHighlighter extends FocusCellOwnerDrawHighlighter {
	private ResourceViewer fViewer;

	public ResourceFocusCellHighlighter(ResourceViewer viewer) {
		super(viewer);
		fViewer = viewer;
	}

	@Override
	protected void focusCellChanged(ViewerCell current, ViewerCell previous) {
		super.focusCellChanged(current, previous);
		// The new focus cell can be null, for example when focus is cleared, and then there is no
		// column to scroll to.
		if (current != null) {
			// make sure that the selected focus cell is visible
			Table table = fViewer.getTable();
			table.showColumn(table.getColumn(current.getColumnIndex()));
		}
	}

}
