package de.alvivik.jinto.ui.editor.table;

import de.alvivik.jinto.core.model.ResourceRow;

import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * Table viewer that makes some row and item lookups available to the
 * package.
 */
public class ResourceViewer extends TableViewer {
	public ResourceViewer(Table table) {
		super(table);

		/* on win32 the native focus rendering is suppressed for erased items */
		if ("win32".equals(SWT.getPlatform())) { //$NON-NLS-1$
			// Clearing the FOCUSED bit keeps the native focus rectangle from being drawn, so only
			// the focus cell highlighter marks the focus.
			table.addListener(SWT.EraseItem, new Listener() {
				public void handleEvent(Event event) {
					event.detail &= ~SWT.FOCUSED;
				}
			});
		}
	}
	
	/**
	 * Gets the view row from the given index.
	 * 
	 * @param index
	 *            Active row index.
	 * @return ViewerRow Row associated with the given index. {@code null} if
	 *         no row could be found
	 */
	public ViewerRow getViewerRowFromIndex(int index) {
		// An index at or beyond the item count yields null instead of an exception.
		if (index < doGetItemCount()) {
			Item item = doGetItem(index);
			return item == null ? null : getViewerRowFromItem(item);
		}
		
		return null;
	}
	
	/** Override to widen access */
	@Override
	public ViewerRow getViewerRowFromItem(Widget widget) {
		return super.getViewerRowFromItem(widget);
	}
	
	/**
	 * Public so the focus cell manager can map a model element to its table item.
	 */
	@Override
	public Widget doFindItem(Object element) {
		return super.doFindItem(element);
	}
	
	
	/** 
	 * @return {@link List} List with the current selected values for this viewer
	 */
	@Override
	public List<?> getSelectionFromWidget() {
		return super.getSelectionFromWidget();
	}
	
	/**
	 * Searches the cell of the given row in the column with the given name.
	 * 
	 * @param row
	 *            Row to search in
	 * @param columnName
	 *            Column title, or {@code null} for the first column
	 * @return Found cell or {@code null}.
	 */
	public ViewerCell getViewerCell(ResourceRow row, String columnName) {
		ViewerCell viewerCell = null;
		
		// Null when the row has no item in the table, and then the result is null too.
		Item item = (Item) doFindItem(row);
		if (item != null) {
			ViewerRow viewerRow = getViewerRowFromItem(item);
			if (columnName != null) {
				Table table = getTable();
				
				int cols = table.getColumnCount();
				// The first column whose header text equals columnName wins. No match leaves the
				// result null.
				for (int c = 0; c < cols; c++) {
					if (columnName.equals(getTable().getColumn(c).getText())) {
						viewerCell = viewerRow.getCell(c);
						break;
					}
				}
			} else {
				// resolving the actual keys
				viewerCell = viewerRow.getCell(0);
			}
		}
		
		
		return viewerCell;
	}
}
