/*
 * Bundles the editor table's setup into one aggregate. It adds, in order, the config registry
 * settings, single-click sorting with ColumnPainter for the column header, and the UI bindings,
 * each built from the table, its layers and the editor.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AggregateConfiguration;
import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.sort.config.SingleClickSortConfiguration;

public class JIntoTableConfiguration extends AggregateConfiguration {

    public JIntoTableConfiguration(NatTable natTable, GridLayer gridLayer, SelectionLayer selectionLayer, ResourceEditor editor) {
        addConfiguration(new JIntoConfigRegistryConfiguration(editor, natTable, gridLayer, selectionLayer));
        addConfiguration(new SingleClickSortConfiguration(new ColumnPainter()));
        addConfiguration(new JIntoUiBindingConfiguration(editor, selectionLayer));
    }
}
