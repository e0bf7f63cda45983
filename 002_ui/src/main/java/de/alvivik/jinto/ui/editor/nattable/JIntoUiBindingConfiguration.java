/*
 * Sets up every keyboard and mouse binding of the resource table. Arrow, Tab, Home/End and Page
 * keys move the selection, and Ctrl+C copies. Ctrl+F2 edits the cell in a dialog, and keypad plus
 * and minus add or remove rows through the editor. The column header selects, resizes and
 * auto-sizes columns, and F2, Enter, letters, digits or a body double click start inline editing.
 * configureUiBindings calls the protected configure methods in a fixed order, so a subclass can
 * replace any group by overriding its method.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.copy.action.CopyDataAction;
import org.eclipse.nebula.widgets.nattable.edit.action.KeyEditAction;
import org.eclipse.nebula.widgets.nattable.edit.action.MouseEditAction;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.resize.action.AutoResizeColumnAction;
import org.eclipse.nebula.widgets.nattable.resize.action.ColumnResizeCursorAction;
import org.eclipse.nebula.widgets.nattable.resize.event.ColumnResizeEventMatcher;
import org.eclipse.nebula.widgets.nattable.resize.mode.ColumnResizeDragMode;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer.MoveDirectionEnum;
import org.eclipse.nebula.widgets.nattable.selection.action.MoveSelectionAction;
import org.eclipse.nebula.widgets.nattable.selection.action.MoveToFirstColumnAction;
import org.eclipse.nebula.widgets.nattable.selection.action.MoveToFirstRowAction;
import org.eclipse.nebula.widgets.nattable.selection.action.MoveToLastColumnAction;
import org.eclipse.nebula.widgets.nattable.selection.action.MoveToLastRowAction;
import org.eclipse.nebula.widgets.nattable.selection.action.PageDownAction;
import org.eclipse.nebula.widgets.nattable.selection.action.PageUpAction;
import org.eclipse.nebula.widgets.nattable.selection.action.SelectCellAction;
import org.eclipse.nebula.widgets.nattable.ui.action.ClearCursorAction;
import org.eclipse.nebula.widgets.nattable.ui.action.IKeyAction;
import org.eclipse.nebula.widgets.nattable.ui.action.NoOpMouseAction;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.CellEditorMouseEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.matcher.KeyEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.matcher.LetterOrDigitKeyEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.nebula.widgets.nattable.viewport.action.ViewportSelectColumnAction;
import org.eclipse.swt.SWT;

public class JIntoUiBindingConfiguration extends AbstractUiBindingConfiguration {

  /**
   * Handed to the popup edit, add row and remove row actions, which work on this editor's model
   * and selection.
   */
  private ResourceEditor fEditor;

  /**
   * Used only by the popup edit action, to find the selected cell.
   */
  private SelectionLayer fSelectionLayer;

  public JIntoUiBindingConfiguration(ResourceEditor editor, SelectionLayer selectionLayer) {
    fEditor = editor;
    fSelectionLayer = selectionLayer;
  }

  @Override
  public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {

    // Each direction gets one MoveSelectionAction that the configure methods share across plain
    // arrow and Tab bindings. The Ctrl variants get their own jump-to-edge actions.
    configureMoveUpBindings(uiBindingRegistry, new MoveSelectionAction(MoveDirectionEnum.UP));
    configureMoveDownBindings(uiBindingRegistry, new MoveSelectionAction(MoveDirectionEnum.DOWN));
    configureMoveLeftBindings(uiBindingRegistry, new MoveSelectionAction(MoveDirectionEnum.LEFT));
    configureMoveRightBindings(uiBindingRegistry, new MoveSelectionAction(MoveDirectionEnum.RIGHT));

    configurePageUpButtonBindings(uiBindingRegistry, new PageUpAction());
    configurePageDownButtonBindings(uiBindingRegistry, new PageDownAction());

    // Plain Home and End jump to the first or last column; with Ctrl or Shift they jump to the
    // first or last row instead, as bound in the up and down methods.
    configureHomeButtonBindings(uiBindingRegistry, new MoveToFirstColumnAction());
    configureEndButtonBindings(uiBindingRegistry, new MoveToLastColumnAction());

    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL, 'c'), new CopyDataAction());
    // Ctrl+F2 edits in a dialog, while plain F2 in configureEditBindings opens the inline editor.
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL, SWT.F2),
        new PopupEditAction(fEditor, fSelectionLayer));

    // Both row actions delegate entirely to the editor, which decides what is added or which
    // selected rows are removed.
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.KEYPAD_ADD),
        new AddRowAction(fEditor));
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.KEYPAD_SUBTRACT),
        new RemoveRowAction(fEditor));

    configureBodyMouseClickBindings(uiBindingRegistry);
    configureColumnHeaderMouseClickBindings(uiBindingRegistry);
    configureColumnHeaderMouseMove(uiBindingRegistry);

    // Editing bindings are registered last, after all navigation and mouse bindings.
    configureEditBindings(uiBindingRegistry);

  }

  protected void configureEndButtonBindings(UiBindingRegistry uiBindingRegistry, IKeyAction action) {
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.END), action);
  }

  protected void configureHomeButtonBindings(UiBindingRegistry uiBindingRegistry, IKeyAction action) {
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.HOME), action);
  }

  protected void configurePageDownButtonBindings(UiBindingRegistry uiBindingRegistry,
      IKeyAction action) {
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.PAGE_DOWN), action);
  }

  protected void configurePageUpButtonBindings(UiBindingRegistry uiBindingRegistry,
      PageUpAction action) {
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.PAGE_UP), action);
  }

  /**
   * Tab and Ctrl+Tab reuse the shared right-move action. Ctrl+Right and Ctrl+Shift+Right both jump
   * to the last column.
   */
  protected void configureMoveRightBindings(UiBindingRegistry uiBindingRegistry, IKeyAction action) {
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.ARROW_RIGHT), action);
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL, SWT.ARROW_RIGHT),
        new MoveToLastColumnAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL | SWT.SHIFT, SWT.ARROW_RIGHT),
        new MoveToLastColumnAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.TAB), action);
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL, SWT.TAB), action);
  }

  protected void configureMoveLeftBindings(UiBindingRegistry uiBindingRegistry, IKeyAction action) {
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.ARROW_LEFT), action);
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL, SWT.ARROW_LEFT),
        new MoveToFirstColumnAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL | SWT.SHIFT, SWT.ARROW_LEFT),
        new MoveToFirstColumnAction());
    // Shift+Tab gets its own left-move action, built with its shift and control flags false, while
    // Ctrl+Shift+Tab reuses the shared left action.
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.SHIFT, SWT.TAB),
        new MoveSelectionAction(MoveDirectionEnum.LEFT, false, false));
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL | SWT.SHIFT, SWT.TAB), action);
  }

  /**
   * Ctrl+End, Shift+End and Ctrl+Shift+End all go to the last row, whereas plain End goes to the
   * last column.
   */
  protected void configureMoveDownBindings(UiBindingRegistry uiBindingRegistry, IKeyAction action) {
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.ARROW_DOWN), action);
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL, SWT.ARROW_DOWN),
        new MoveToLastRowAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL | SWT.SHIFT, SWT.ARROW_DOWN),
        new MoveToLastRowAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL, SWT.END),
        new MoveToLastRowAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.SHIFT, SWT.END),
        new MoveToLastRowAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL | SWT.SHIFT, SWT.END),
        new MoveToLastRowAction());
  }

  /**
   * Mirrors the down bindings: Ctrl, Shift or Ctrl+Shift with Home go to the first row, and
   * Ctrl+Up or Ctrl+Shift+Up do as well.
   */
  protected void configureMoveUpBindings(UiBindingRegistry uiBindingRegistry, IKeyAction action) {
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.ARROW_UP), action);
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL, SWT.ARROW_UP),
        new MoveToFirstRowAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL | SWT.SHIFT, SWT.ARROW_UP),
        new MoveToFirstRowAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL, SWT.HOME),
        new MoveToFirstRowAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.SHIFT, SWT.HOME),
        new MoveToFirstRowAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.CTRL | SWT.SHIFT, SWT.HOME),
        new MoveToFirstRowAction());
  }

  protected void configureBodyMouseClickBindings(UiBindingRegistry uiBindingRegistry) {
    // A body click with no modifier selects the cell on mouse down.
    uiBindingRegistry.registerMouseDownBinding(MouseEventMatcher.bodyLeftClick(SWT.NONE),
        new SelectCellAction());
  }

  protected void configureColumnHeaderMouseClickBindings(UiBindingRegistry uiBindingRegistry) {
    // A click on a column header with no modifier selects that column, with both flags of the
    // action false.
    uiBindingRegistry.registerSingleClickBinding(MouseEventMatcher.columnHeaderLeftClick(SWT.NONE),
        new ViewportSelectColumnAction(false, false));
  }

  protected void configureColumnHeaderMouseMove(UiBindingRegistry uiBindingRegistry) {
    // Over a column header border, the first pointer move shows the resize cursor. The catch-all
    // move binding below matches every move and clears the cursor.
    uiBindingRegistry.registerFirstMouseMoveBinding(new ColumnResizeEventMatcher(SWT.NONE,
        GridRegion.COLUMN_HEADER, 0), new ColumnResizeCursorAction());

    uiBindingRegistry.registerMouseMoveBinding(new MouseEventMatcher(), new ClearCursorAction());

    // Left-button drag on a header border resizes the column, and a double click auto-sizes it. A
    // single click there goes to a no-op action.
    uiBindingRegistry.registerFirstMouseDragMode(new ColumnResizeEventMatcher(SWT.NONE,
        GridRegion.COLUMN_HEADER, MouseEventMatcher.LEFT_BUTTON), new ColumnResizeDragMode());

    uiBindingRegistry.registerDoubleClickBinding(new ColumnResizeEventMatcher(SWT.NONE,
        GridRegion.COLUMN_HEADER, MouseEventMatcher.LEFT_BUTTON), new AutoResizeColumnAction());

    uiBindingRegistry.registerSingleClickBinding(new ColumnResizeEventMatcher(SWT.NONE,
        GridRegion.COLUMN_HEADER, MouseEventMatcher.LEFT_BUTTON), new NoOpMouseAction());
  }

  protected void configureEditBindings(UiBindingRegistry uiBindingRegistry) {
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.F2), new KeyEditAction());
    uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(0, SWT.CR), new KeyEditAction());

    // Any letter or digit starts editing; the inline editor receives the typed character as its
    // starting value and places the caret after it.
    uiBindingRegistry.registerKeyBinding(new LetterOrDigitKeyEventMatcher(), new KeyEditAction());
    // NatTable 2 matches the state mask too: Shift gives the upper case letters
    uiBindingRegistry.registerKeyBinding(new LetterOrDigitKeyEventMatcher(SWT.MOD2), new KeyEditAction());

    // Registered as a first binding, so a body double click on an editable cell opens the editor
    // ahead of later double-click bindings.
    uiBindingRegistry.registerFirstDoubleClickBinding(new CellEditorMouseEventMatcher(
        GridRegion.BODY), new MouseEditAction());

  }
}
