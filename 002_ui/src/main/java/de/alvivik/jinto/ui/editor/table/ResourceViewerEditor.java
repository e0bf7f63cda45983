/*
 * Places cell editors in the resource table through an SWT TableEditor, and answers focus-cell
 * queries from a ResourceViewerFocusCellManager when one is supplied. The static create method
 * builds the editor, installs it on the viewer, and only then initializes the focus manager.
 * Pressing MOD1+F2 on the table opens a modal EditorDialog for the focus cell. If the value
 * changes, the renderer runs a key-rename operation for column 0 or a value-change operation for
 * any other column. During editing, the up and down arrows are remapped to tab traversal.
 */
package de.alvivik.jinto.ui.editor.table;

import de.alvivik.jinto.core.Util;
import de.alvivik.jinto.core.model.ModifyRowKeyOperation;
import de.alvivik.jinto.core.model.ModifyRowValueOperation;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.EditorDialog;
import de.alvivik.jinto.ui.editor.ResourceEditorRenderer;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ResourceViewerEditor extends ColumnViewerEditor {
	// the table editor placing the cell editor's control
	TableEditor fTableEditor;
	/**
	 * May be null. In that case getFocusCell falls back to the base class's focus tracking, and
	 * updateFocusCell does not set any focus.
	 */
	private ResourceViewerFocusCellManager fFocusCellManager;
	// the renderer used within this editor
	private ResourceEditorRenderer fRenderer;

	ResourceViewerEditor(ResourceViewer viewer,
			ResourceViewerFocusCellManager focusCellManager,
			ColumnViewerEditorActivationStrategy editorActivationStrategy,
			int feature, ResourceEditorRenderer renderer) {
		super(viewer, editorActivationStrategy, feature);
		fTableEditor = new TableEditor(viewer.getTable());
		fFocusCellManager = focusCellManager;
		fRenderer = renderer;
		// Registered once for each editor, on the viewer's own control.
		initEditorDialogListeners();
	}

	private void initEditorDialogListeners() {
		// add key listener that opens the editor dialog for the focus cell
		getViewer().getControl().addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// 'ctrl' + 'F2' is pressed
				if (e.keyCode == SWT.F2 && e.stateMask == SWT.MOD1) {
					openEditorInNonEditMode();
				}
			}
		});
	}

	/**
	 * Opens the editor dialog for the focus cell in non edit mode.
	 */
	void openEditorInNonEditMode() {
		ViewerCell focusCell = getFocusCell();
		if (focusCell != null) {
			ViewerRow row = focusCell.getViewerRow();
			// check the elements in this node
			if (row != null && row.getColumnCount() > 0) {
				String text = focusCell.getText();
				// unescape the text before editing
				String unescapedText = Util.unescapeForLabel(text);

				// The title is the message text followed by the text of column 0 of the focus row.
				String title = Messages.getString("editor.editingDialog.title")
						+ " " + row.getText(0);
				Shell shell = getViewer().getControl().getShell();
				EditorDialog dialog = new EditorDialog(shell, title,
						unescapedText, fRenderer,
						(focusCell.getColumnIndex() == 0) ? true : false);
				// open the edit dialog
				if (dialog.open() == Dialog.OK) {
					// escape the new text
					String newValue = Util.escapeForLabel(dialog.getValue());
					// The re-escaped dialog value is compared with the raw cell text, so no
					// operation runs unless the two strings differ.
					if (!newValue.equals(text)) {
						// the value has changed
						ResourceBundleModel model = fRenderer
								.getResourceDataModel();
						// Column 0 holds the keys, so the old key text and the new key text are
						// enough to identify the change.
						if (focusCell.getColumnIndex() == 0) {
							// wants to modify the key
							fRenderer.execute(new ModifyRowKeyOperation(model,
									text, newValue));
						} else {
							ResourceRow editingRow = (ResourceRow) focusCell
									.getElement();
							// The value column is identified by its header text, which is passed
							// to ModifyRowValueOperation along with the edited row.
							TableColumn column = ((ResourceViewer) getViewer())
									.getTable().getColumn(
											focusCell.getColumnIndex());
							fRenderer.execute(new ModifyRowValueOperation(model,
									editingRow, column.getText(), newValue));
						}
					}
				}
			}
		}
	}

	public static void create(ResourceViewer viewer,
			ResourceViewerFocusCellManager focusCellManager,
			ColumnViewerEditorActivationStrategy editorActivationStrategy,
			int feature, ResourceEditorRenderer renderer) {
		ResourceViewerEditor editor = new ResourceViewerEditor(viewer,
				focusCellManager, editorActivationStrategy, feature, renderer);
		// The editor is set on the viewer before the focus manager's reflective init runs.
		viewer.setColumnViewerEditor(editor);

		if (focusCellManager != null) {
			focusCellManager.initialize();
		}
	}

	public static void create(ResourceViewer viewer,
			ColumnViewerEditorActivationStrategy editorActivationStrategy,
			int feature, ResourceEditorRenderer renderer) {
		// Passing a null manager makes focus queries use the base class's tracking.
		ResourceViewerEditor.create(viewer, null, editorActivationStrategy,
				feature, renderer);
	}

	protected void setEditor(Control w, Item item, int columnNumber) {
		// The item must be a TableItem, because the cast fails for any other Item.
		fTableEditor.setEditor(w, (TableItem) item, columnNumber);
	}

	protected void setLayoutData(CellEditor.LayoutData layoutData) {
		// Only these three layout fields are copied to the TableEditor.
		fTableEditor.grabHorizontal = layoutData.grabHorizontal;
		fTableEditor.horizontalAlignment = layoutData.horizontalAlignment;
		fTableEditor.minimumWidth = layoutData.minimumWidth;
	}

	public ViewerCell getFocusCell() {
		if (fFocusCellManager != null) {
			return fFocusCellManager.getFocusCell();
		}

		return super.getFocusCell();
	}

	protected void updateFocusCell(ViewerCell viewerCell,
			ColumnViewerEditorActivationEvent event) {

		// Only for these two event types does the focus move to the activated cell and its row
		// become selected.
		if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
				|| event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL) {
			// The selection is captured before setViewerFocusCell runs, because that call replaces
			// the selection with this cell's element.
			List selectedObjects = ((ResourceViewer)getViewer()).getSelectionFromWidget();
			if (fFocusCellManager != null) {
				fFocusCellManager.setViewerFocusCell(viewerCell);
			}
			
			// The check is made against the selection captured earlier, so an element that was
			// already selected, for example within a multi-row selection, does not reset the
			// selection.
			if (!selectedObjects.contains(viewerCell.getElement())) {
				getViewer()
						.setSelection(
								new StructuredSelection(
										viewerCell.getElement()), true);
			}
		}
	}

	protected void processTraverseEvent(int eventType, ViewerRow row,
			TraverseEvent event) {
		if (event.keyCode == SWT.ARROW_UP) {
			// Up becomes Ctrl+tab-previous and down becomes Ctrl+tab-next. The base class can then
			// treat these as vertical tabbing to the cell above or below, when the feature flags
			// allow it.
			event.detail = SWT.TRAVERSE_TAB_PREVIOUS;
			event.stateMask = SWT.CTRL;
		} else if (event.keyCode == SWT.ARROW_DOWN) {
			event.detail = SWT.TRAVERSE_TAB_NEXT;
			event.stateMask = SWT.CTRL;
		}
		super.processTraverseEvent(eventType, row, event);
	}
}
