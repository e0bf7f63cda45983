/*
 * Builds the right-click menu for the table body and registers the binding that shows it. The
 * constructor creates the menu on the table's shell with two items. Each reads the key in the
 * clicked cell and hands it to either a reference search or a copy/move-to-another-bundle action.
 * CellSelectingPopupMenuAction, bound in configureUiBindings, selects the cell, stores the event
 * data on the menu and shows the menu, but only for column 0.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.actions.CopyMoveToDifferentBundleAction;
import de.alvivik.jinto.ui.editor.actions.SearchForReferenceAction;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.ui.NatEventData;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.menu.MenuItemProviders;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class BodyMenuConfiguration extends AbstractUiBindingConfiguration {
	Menu fBodyMenu;

	private final SelectionLayer fSelectionLayer;

	public BodyMenuConfiguration(final NatTable natTable,
			SelectionLayer selectionLayer, final ResourceBundleModel model) {
		this.fSelectionLayer = selectionLayer;
		fBodyMenu = new Menu(natTable.getShell());
		MenuItem mi;

		// show references
		mi = new MenuItem(fBodyMenu, SWT.PUSH);
		mi.setText(Messages.getString("editor.popup.references.label"));
		mi.setEnabled(true);
		mi.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				NatEventData data = MenuItemProviders.getNatEventData(e);
				// The cell is located through the NatEventData that CellSelectingPopupMenuAction
				// stored on the menu. Because the menu appears only for the key column, the value
				// is cast to String as a key name.
				String name = (String) natTable.getDataValueByPosition(data
						.getColumnPosition(), data.getRowPosition());
				new SearchForReferenceAction(null).run(name);
			}
		});

		// copy move
		mi = new MenuItem(fBodyMenu, SWT.PUSH);
		mi.setText(Messages.getString("editor.popup.copyMove.label"));
		mi.setEnabled(true);
		mi.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				NatEventData data = MenuItemProviders.getNatEventData(e);
				String name = (String) natTable.getDataValueByPosition(data
						.getColumnPosition(), data.getRowPosition());
				// Receives the same model that was given to this configuration's constructor,
				// together with the clicked key name.
				new CopyMoveToDifferentBundleAction(null, model).run(name);
			}
		});

		// The menu belongs to the shell, not the table, so it is disposed explicitly when the
		// table is disposed.
		natTable.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent event) {
				fBodyMenu.dispose();

			}
		});

	}

	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		// Matches the right mouse button with no modifier keys, in the body region only.
		uiBindingRegistry.registerMouseDownBinding(new MouseEventMatcher(
				SWT.NONE, GridRegion.BODY, MouseEventMatcher.RIGHT_BUTTON), new CellSelectingPopupMenuAction(
				fBodyMenu, fSelectionLayer));
	}

}
