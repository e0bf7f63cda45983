package de.alvivik.jinto.ui.editor.nattable;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.command.LayerCommandUtil;
import org.eclipse.nebula.widgets.nattable.coordinate.PositionCoordinate;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.action.SelectCellAction;
import org.eclipse.nebula.widgets.nattable.ui.menu.MenuItemProviders;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Menu;

/**
 * A {@link SelectCellAction} which sets the menu (fMenu) and data for menu
 * actions to access the right cell they are pointing at
 */
public class CellSelectingPopupMenuAction extends SelectCellAction {

	private final Menu fMenu;
	private final SelectionLayer fSelectionLayer;

	/**
	 * @param menu
	 *            the menu to show on right click
	 * @param selectionLayer
	 *            the selection layer which is used to select the cell under the
	 *            cursor during right click
	 */
	public CellSelectingPopupMenuAction(Menu menu,
			SelectionLayer selectionLayer) {
		this.fMenu = menu;
		this.fSelectionLayer = selectionLayer;
	}

	/**
	 * Right-click handler that selects the cell under the pointer and then shows the menu, only
	 * for the key column.
	 */
	public void run(NatTable natTable, MouseEvent event) {
		// Pointer position in NatTable coordinates; the selection layer may number columns and
		// rows differently.
		PositionCoordinate targetCoordinate = new PositionCoordinate(natTable,
				natTable.getColumnPositionByX(event.x), natTable
						.getRowPositionByY(event.y));
		// convert the coordinates to the coordinates for the used selection layer
		PositionCoordinate convertedCoordinate = LayerCommandUtil
				.convertPositionToTargetContext(targetCoordinate,
						fSelectionLayer);
		// if the current cell is not selected, it will be selected
		if (!fSelectionLayer.isCellPositionSelected(convertedCoordinate.getColumnPosition(), convertedCoordinate.getRowPosition()))
			super.run(natTable, event);
		// pass the data of the table to the menu to have it available when the
		// menu items are executed; the menu is only shown for the key column
		if (convertedCoordinate.getColumnPosition()==0){
		// MenuItemProviders.getNatEventData reads this data back, so it must be set before the
		// menu is shown.
		fMenu.setData(MenuItemProviders.NAT_EVENT_DATA_KEY, event.data);
		fMenu.setVisible(true);
		}
	}

}
