/*
 * Toolbar drop-down that lets the user choose which resource file columns the editor renderer
 * shows. Each press of the button makes runWithEvent rebuild a menu with one checkable item per
 * resource file of the model. The items are sorted by the file's locale infos, and an item starts
 * checked when the renderer already has that column. The menu then opens under the pressed button,
 * and toggling an item adds or removes the column through the renderer. The menu manager is kept
 * across presses and released by dispose.
 */
package de.alvivik.jinto.ui.editor;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceFile;
import de.alvivik.jinto.core.util.LocaleComparator;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DisplayColumnsAction extends Action {

    ResourceEditorRenderer fRenderer;

    private MenuManager fColumnsMenu;

    public DisplayColumnsAction(final ResourceEditorRenderer renderer) {
        fRenderer = renderer;
        setImageDescriptor(JIntoUI.getDescriptor("columnsDisplay"));
        setToolTipText(Messages.getString("editor.columnsDisplay"));
        fColumnsMenu = new MenuManager();
    }

    public void runWithEvent(Event event) {
        final ResourceBundleModel model = fRenderer.getResourceDataModel();
        // Maps locale infos to column keys, so the menu follows locale order rather than model
        // order. Files whose locale infos compare as equal keep only the last column key put.
        Map map = new TreeMap(new LocaleComparator() {
            public int compare(Locale o1, Locale o2) {
                return super.compare(o1, o2);
            }
        });

        int count = model.getResourceFileCount();
        for (int i = 0; i < count; i++) {
            Entry entry = model.getResourceFileMapEntry(i);
            ResourceFile file = (ResourceFile) entry.getValue();
            map.put(file.getLocaleInfos(), entry.getKey());
        }
        // Drops the items from the previous press so the menu matches the current model and the
        // current columns.
        fColumnsMenu.removeAll();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            final String columnKey = (String) ((Entry) it.next()).getValue();
            Action action = new Action(columnKey) {
                public void run() {
                    if (isChecked()) {
                        fRenderer.addColumn(columnKey);
                    } else if (fRenderer.getColumnCount() > 2) {
                        fRenderer.removeColumn(columnKey);
                    } else {
                        // If there are only two columns, the unchecked item becomes checked
                        // again
                        setChecked(true);
                    }
                }
            };
            action.setChecked(fRenderer.isColumnExisting(columnKey));
            fColumnsMenu.add(action);
        }
        // Assumes the event comes from a ToolItem. The menu is placed at the button's bottom-left
        // corner, converted to display coordinates.
        ToolItem button = (ToolItem) event.widget;
        ToolBar toolBar = button.getParent();
        Menu menu = fColumnsMenu.createContextMenu(toolBar);
        Rectangle rect = button.getBounds();
        menu.setLocation(toolBar.toDisplay(rect.x, rect.y + rect.height));
        menu.setVisible(true);
    }

    public void dispose() {
        fColumnsMenu.dispose();
    }
}
