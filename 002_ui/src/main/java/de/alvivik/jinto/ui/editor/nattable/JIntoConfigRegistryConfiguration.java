/*
 * Sets up the look and editing behaviour of the resource table by registering styles, painters,
 * cell editor, validation and the freeze separator color in a NatTable config registry, keyed by
 * display mode and grid region. The constructor builds the painters that need the editor and
 * registers selection and edit handlers on the given layers at once, while configureRegistry only
 * fills the registry when the table calls it. Column header, corner and row header share one style
 * object per display mode, and body cells get label-less defaults.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractRegistryConfiguration;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.edit.EditConfigAttributes;
import org.eclipse.nebula.widgets.nattable.edit.command.EditCellCommandHandler;
import org.eclipse.nebula.widgets.nattable.edit.event.InlineCellEditEventHandler;
import org.eclipse.nebula.widgets.nattable.export.ExportConfigAttributes;
import org.eclipse.nebula.widgets.nattable.export.excel.DefaultExportFormatter;
import org.eclipse.nebula.widgets.nattable.freeze.FreezeConfigAttributes;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.painter.cell.ICellPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.decorator.LineBorderDecorator;
import org.eclipse.nebula.widgets.nattable.selection.MoveCellSelectionCommandHandler;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.style.BorderStyle;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.style.VerticalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class JIntoConfigRegistryConfiguration extends AbstractRegistryConfiguration {

    // header
    private static final Font HEADER_FONT = GUIHelper.getFont(new FontData("Verdana", 8, SWT.NORMAL));

    // Selected Column Headers
    private static final Color SELECTED_HEADER_BG_COLOR = GUIHelper.getColor(181, 202, 242);
    /**
     * Selected headers keep black text; only background and border change against the normal
     * header style.
     */
    private static final Color SELECTED_HEADER_FG_COLOR = GUIHelper.COLOR_BLACK;
    private static final BorderStyle SELECTED_HEADER_BORDER_STYLE =
      new BorderStyle(1, GUIHelper.getColor(116, 156, 231), BorderStyle.LineStyleEnum.SOLID);
    // Column Headers
    private static final Color HEADER_BG_COLOR = GUIHelper.getColor(242, 242, 242);
    private static final Color HEADER_FG_COLOR = GUIHelper.COLOR_BLACK;
    private static final Color BORDER_COLOR = GUIHelper.getColor(192, 192, 192);
    private static final BorderStyle HEADER_BORDER_STYLE =
      new BorderStyle(1, BORDER_COLOR, BorderStyle.LineStyleEnum.SOLID);
    /**
     * Header text is centered both ways, unlike body cells, which are left aligned.
     */
    private static final HorizontalAlignmentEnum HEADER_H_ALIGN = HorizontalAlignmentEnum.CENTER;
    private static final VerticalAlignmentEnum HEADER_V_ALIGN = VerticalAlignmentEnum.MIDDLE;

    /**
     * Color of the line drawn between frozen and scrolling parts, registered in
     * configureFreezeStyle.
     */
    private static final Color FREEZE_COLOR = GUIHelper.getColor(110, 110, 110);

    // cells
    // general
    private static final Color CELL_BG_COLOR = GUIHelper.COLOR_WHITE;
    private static final Color CELL_FG_COLOR = GUIHelper.COLOR_BLACK;
    private static final Font CELL_FONT = GUIHelper.getFont(new FontData("Verdana", 8, SWT.NORMAL));
    private static final HorizontalAlignmentEnum CELL_H_ALIGN = HorizontalAlignmentEnum.LEFT;
    private static final VerticalAlignmentEnum CELL_V_ALIGN = VerticalAlignmentEnum.MIDDLE;

    // Selection Anchor
    private static final Color ANCHOR_BG_COLOR = GUIHelper.COLOR_WHITE;
    private static final Color ANCHOR_FG_COLOR = GUIHelper.COLOR_BLACK;

    // Selection
    private static final Color SELECTION_BG_COLOR = GUIHelper.getColor(231, 239, 255);
    private static final Color SELECTION_FG_COLOR = GUIHelper.COLOR_BLACK;

    /**
     * Static and shared by every instance, since it needs no editor; the three painters below need
     * one and are built per instance.
     */
    private static final ICellPainter COLUMN_PAINTER = new ColumnPainter();

    // marker
    private static final Color MARKER_WARNING_BG_COLOR = GUIHelper.getColor(243, 228, 35);
    private static final Color MARKER_WARNING_FG_COLOR = GUIHelper.getColor(212, 181, 44);
    private static final Color MARKER_ERROR_BG_COLOR = GUIHelper.getColor(233, 154, 136);
    private static final Color MARKER_ERROR_FG_COLOR = GUIHelper.getColor(230, 44, 0);

    /**
     * The body painter wraps the text painter, which sizes rows and shows virtual texts, in a line
     * border decorator.
     */
    private final ICellPainter CELL_PAINTER;
    private final ICellPainter CORNER_PAINTER;
    private final RowHeaderPainter ROW_HEADER_PAINTER;

    private ResourceEditor fEditor;

    private NatTable fTable;

    /**
     * Handlers are registered here rather than in configureRegistry, so moving the selection and
     * inline editing work as soon as the layers exist.
     */
    public JIntoConfigRegistryConfiguration(ResourceEditor editor, NatTable table, 
            GridLayer gridLayer, SelectionLayer selectionLayer) {
        fEditor = editor;
        fTable = table;
        CELL_PAINTER = new LineBorderDecorator(new JIntoCellTextPainter(editor));
        CORNER_PAINTER = new CornerPainter(editor);
        ROW_HEADER_PAINTER = new RowHeaderPainter(editor);

        // Lets commands that move the selection be handled by the selection layer.
        selectionLayer.registerCommandHandler(new MoveCellSelectionCommandHandler(selectionLayer)); // Handle moving the selection
        // Edit commands are handled on the grid layer, and inline edit events from it open the
        // editor in place.
        gridLayer.registerCommandHandler(new EditCellCommandHandler()); // Handle edit cell commands
        gridLayer.registerEventHandler(new InlineCellEditEventHandler(gridLayer)); // Allows editing a cell

    }

    @Override
    public void configureRegistry(IConfigRegistry configRegistry) {
        // Each registration below uses its own mix of attribute, display mode and label, so the
        // order of these calls does not change the result.
        configureHeaderStyle(configRegistry);
        configureHeaderSelectionStyle(configRegistry);
        configureCellStyleRegistry(configRegistry);
        configureSelectionStyle(configRegistry);
        configureSelectionAnchorStyle(configRegistry);
        configureFreezeStyle(configRegistry);

        //Painter
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_PAINTER,
            COLUMN_PAINTER,
            DisplayMode.NORMAL,
            GridRegion.COLUMN_HEADER);

        // Region-specific painters are registered by label and take precedence over the label-less
        // body painter for those cells.
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_PAINTER,
            CORNER_PAINTER,
            DisplayMode.NORMAL,
            GridRegion.CORNER);

        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_PAINTER,
            ROW_HEADER_PAINTER,
            DisplayMode.NORMAL,
            GridRegion.ROW_HEADER);

        // Without mode or label this is the default painter, used for body cells that match none
        // of the header regions.
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_PAINTER,
            CELL_PAINTER);

        //Editor
        configRegistry.registerConfigAttribute(
            EditConfigAttributes.CELL_EDITABLE_RULE,
            new JIntoEditableRule(fEditor, fTable),
            DisplayMode.EDIT);

        // One text editor for all cells; whether a cell may be edited is decided by the editable
        // rule above.
        configRegistry.registerConfigAttribute(
            EditConfigAttributes.CELL_EDITOR,
            new JIntoTextCellEditor(fTable));

        // The editor opens the next cell's editor itself after Tab or an arrow key (NatTable 2 would
        // open a second one on commit, whose focus loss closes both).
        configRegistry.registerConfigAttribute(
            EditConfigAttributes.ACTIVATE_EDITOR_ON_TRAVERSAL,
            Boolean.FALSE);

        // validator
        configRegistry.registerConfigAttribute(
            EditConfigAttributes.DATA_VALIDATOR,
            new JIntoDataValidator(fEditor));

        // Handles values rejected by the validator registered just before.
        configRegistry.registerConfigAttribute(
            EditConfigAttributes.VALIDATION_ERROR_HANDLER,
            new JIntoErrorHandling());
    }

    /**
     * One Style instance is registered for three regions, so any change to it affects column
     * header, corner and row header alike.
     */
    private void configureHeaderStyle(IConfigRegistry configRegistry) {
        Style cellStyle = new Style();
        cellStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, HEADER_BG_COLOR);
        cellStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, HEADER_FG_COLOR);
        cellStyle.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, HEADER_H_ALIGN);
        cellStyle.setAttributeValue(CellStyleAttributes.VERTICAL_ALIGNMENT, HEADER_V_ALIGN);
        cellStyle.setAttributeValue(CellStyleAttributes.BORDER_STYLE, HEADER_BORDER_STYLE);
        cellStyle.setAttributeValue(CellStyleAttributes.FONT, HEADER_FONT);
        // Marker colors ride along on the header style so header painters can read them from the
        // same style.
        addMarkerColors(cellStyle);

        // Registered under each header region label, so these cells do not fall back to the body
        // style.
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            cellStyle,
            DisplayMode.NORMAL,
            GridRegion.COLUMN_HEADER);

        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            cellStyle,
            DisplayMode.NORMAL,
            GridRegion.CORNER);

        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            cellStyle,
            DisplayMode.NORMAL,
            GridRegion.ROW_HEADER);
    }

    /**
     * Select-mode variant of the header style; it sets no alignment, only colors, border and font.
     */
    private void configureHeaderSelectionStyle(IConfigRegistry configRegistry) {
        Style cellStyle = new Style();
        cellStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, SELECTED_HEADER_FG_COLOR);
        cellStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, SELECTED_HEADER_BG_COLOR);
        cellStyle.setAttributeValue(CellStyleAttributes.BORDER_STYLE, SELECTED_HEADER_BORDER_STYLE);
        cellStyle.setAttributeValue(CellStyleAttributes.FONT, HEADER_FONT);
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            cellStyle,
            DisplayMode.SELECT,
            GridRegion.COLUMN_HEADER);

        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            cellStyle,
            DisplayMode.SELECT,
            GridRegion.CORNER);

        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            cellStyle,
            DisplayMode.SELECT,
            GridRegion.ROW_HEADER);
    }

    /**
     * Registered without a label, this style is the normal default for every cell without a more
     * specific entry.
     */
    private void configureCellStyleRegistry(IConfigRegistry configRegistry) {
        Style cellStyle = new Style();
        cellStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, CELL_BG_COLOR);
        cellStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, CELL_FG_COLOR);
        cellStyle.setAttributeValue(CellStyleAttributes.FONT, CELL_FONT);
        cellStyle.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, CELL_H_ALIGN);
        cellStyle.setAttributeValue(CellStyleAttributes.VERTICAL_ALIGNMENT, CELL_V_ALIGN);
        // Body cells carry the same marker colors as headers.
        addMarkerColors(cellStyle);
        // register default cell style
        configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, cellStyle);

        // register default display converter
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.DISPLAY_CONVERTER,
            new JIntoDisplayConverter());

        // Register the default export formatter
        configRegistry.registerConfigAttribute(ExportConfigAttributes.EXPORT_FORMATTER, new DefaultExportFormatter());
    }

    /**
     * Label-less select-mode style for selected body cells; it overrides font and colors only.
     */
    private void configureSelectionStyle(IConfigRegistry configRegistry) {
        Style cellStyle = new Style();
        cellStyle.setAttributeValue(CellStyleAttributes.FONT, CELL_FONT);
        cellStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, SELECTION_BG_COLOR);
        cellStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, SELECTION_FG_COLOR);
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            cellStyle,
            DisplayMode.SELECT);
    }

    /**
     * A style under its own label in select mode keeps the anchor cell white, standing out from
     * the light blue of the rest of the selection.
     */
    private void configureSelectionAnchorStyle(IConfigRegistry configRegistry) {
        Style cellStyle = new Style();
        cellStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, ANCHOR_BG_COLOR);
        cellStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, ANCHOR_FG_COLOR);
        // The label string must match the label NatTable puts on the anchor cell, or this style is
        // never used.
        configRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            cellStyle,
            DisplayMode.SELECT,
            "selectionAnchor");
    }

    /**
     * Sets only the separator color; which columns or rows are frozen is decided elsewhere.
     */
    private void configureFreezeStyle(IConfigRegistry configRegistry) {
        configRegistry.registerConfigAttribute(
            FreezeConfigAttributes.SEPARATOR_COLOR,
            FREEZE_COLOR,
            DisplayMode.NORMAL);
    }

    /**
     * Sets all four marker attributes on the given style; attributes not set here stay absent from
     * that style.
     */
    private void addMarkerColors(Style cellStyle) {
        cellStyle.setAttributeValue(MarkerCellStyleAttributes.WARNING_BACKGROUND_COLOR, MARKER_WARNING_BG_COLOR);
        cellStyle.setAttributeValue(MarkerCellStyleAttributes.WARNING_FOREGROUND_COLOR, MARKER_WARNING_FG_COLOR);
        cellStyle.setAttributeValue(MarkerCellStyleAttributes.ERROR_BACKGROUND_COLOR, MARKER_ERROR_BG_COLOR);
        cellStyle.setAttributeValue(MarkerCellStyleAttributes.ERROR_FOREGROUND_COLOR, MARKER_ERROR_FG_COLOR);
    }
}
