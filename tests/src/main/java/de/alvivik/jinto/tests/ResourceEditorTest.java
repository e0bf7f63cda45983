/*
 * Drives the bundle editor the way a user would: each test gets a new project with a base
 * properties file and a German one, opens the editor through the workbench, then sends synthetic
 * SWT mouse and key events to the NatTable and its cell editor. It checks the model, the table
 * cells, markers and the files on disk. The helpers build on one another: click selects a cell,
 * key sends a key down, type fills the open cell editor and presses Enter, and editCell chains all
 * three. Dialogs run their own modal loops, so what a test does in a dialog is queued with
 * asyncExec before the key that opens the dialog. tearDown closes the editors without saving and
 * removes the two preferences one test sets.
 */
package de.alvivik.jinto.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.alvivik.jinto.core.JIntoBundleMarker;
import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.ui.editor.EditorDialog;
import de.alvivik.jinto.ui.editor.ResourceEditor;
import de.alvivik.jinto.ui.editor.nattable.JIntoTextCellEditor;

/**
 * The bundle editor as the workbench opens it on a bundle of a workspace project, driven through
 * its NatTable bindings, actions and the workbench commands. Table positions: column 0 and row 0
 * are the headers; column 1 holds the keys, then "-" (base file) and "German"; rows are sorted by
 * key.
 */
public class ResourceEditorTest {

	/**
	 * Numbers the projects so that each test creates a project under a new name; it is static
	 * because JUnit makes a new instance of the class for each test.
	 */
	private static int count;

	private IProject project;
	private IFile base;
	private ResourceEditor editor;
	private ResourceBundleModel model;
	private NatTable table;

	@Before
	public void setUp() throws Exception {
		project = TestUtil.createProject("editor" + count++); //$NON-NLS-1$
		// The base file leaves c empty, which gives the one "Empty value" marker that
		// problemMarkersShowInTheTableAndOpenAtTheirRow expects.
		base = TestUtil.createFile(project, "Messages.properties", "a=A\nb=B\nc=\n"); //$NON-NLS-1$ //$NON-NLS-2$
		TestUtil.createFile(project, "Messages_de.properties", "a=Ade\nb=Bde\nc=Cde\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The German file already exists at this point, so the editor opens on the full bundle:
		// headers, keys, "-" and "German".
		open(base);
	}

	@After
	public void tearDown() {
		// Passing false discards unsaved edits, so a dirty editor neither prompts nor carries its
		// state into the next test.
		page().closeAllEditors(false);
		// Removes the values that emptyCellShowsTheParentLocaleValueAsVirtualText puts, so the
		// other tests do not see them.
		JIntoCore.getPreferences().remove(IPreferenceConstants.SAVING_EMPTY_VALUES.key());
		JIntoCore.getPreferences().remove(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.key());
	}

	private void open(IFile file) throws Exception {
		// Opening through IDE lets the workbench choose the editor. The model and the NatTable are
		// then taken from the editor and its shell, and the wait lets background jobs finish
		// before any assertion runs.
		editor = (ResourceEditor) IDE.openEditor(page(), file);
		model = editor.getResourceDataModel();
		table = find(editor.getSite().getShell(), NatTable.class);
		TestUtil.waitForJobs();
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static <T extends Control> T find(Composite parent, Class<T> type) {
		return find(parent, type, control -> true);
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		return TestUtil.find(parent, type, test);
	}

	/**
	 * Positions include the headers, so cell(1, 0) is the key header and cell(1, 1) is the first
	 * key. String.valueOf turns a null data value into "null" instead of failing.
	 */
	private String cell(int column, int row) {
		return String.valueOf(table.getDataValueByPosition(column, row));
	}

	/**
	 * Reads from the model by key and column name, not from the table, so it is unaffected by
	 * sorting or by column order.
	 */
	private String value(String key, String column) {
		return model.getRow(key).getColumnValue(column);
	}

	private void click(int column, int row) {
		Event event = new Event();
		event.button = 1;
		// Aims at the middle of the cell. The x value is the column's start plus half its width,
		// and the y value is found the same way from the row.
		event.x = table.getStartXOfColumnPosition(column) + table.getColumnWidthByPosition(column) / 2;
		event.y = table.getStartYOfRowPosition(row) + table.getRowHeightByPosition(row) / 2;
		table.notifyListeners(SWT.MouseDown, event);
		table.notifyListeners(SWT.MouseUp, event);
		// The condition is never true, so this simply waits 700 ms. Without the wait, the next
		// click could be taken as the second half of a double click with this one.
		TestUtil.waitUntil(() -> false, 700); // past the double click time
	}

	private static void key(Control control, int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		// Enter and Escape also carry their character ('\r' and 27), because text controls may
		// read the character and not the key code; every other key carries none.
		event.character = keyCode == SWT.CR ? '\r' : keyCode == SWT.ESC ? (char) 27 : 0;
		event.stateMask = stateMask;
		control.notifyListeners(SWT.KeyDown, event);
	}

	/** The text of the open cell editor. */
	private Text text() {
		// Returns null when no cell editor is open. The tests use this to check whether an edit
		// was committed, refused or cancelled.
		return table.getActiveCellEditor() == null ? null : ((JIntoTextCellEditor) table.getActiveCellEditor()).getTextControl();
	}

	/** Types the text into the open cell editor and presses Enter. */
	private void type(String value) {
		text().setText(value);
		// A key-up follows setText, as real typing would produce, so listeners bound to key up see
		// the new text before Enter commits it.
		text().notifyListeners(SWT.KeyUp, new Event());
		key(text(), SWT.CR, 0);
	}

	private void editCell(int column, int row, String value) {
		click(column, row);
		// F2 opens the cell editor on the cell that the click has just selected.
		key(table, SWT.F2, 0);
		type(value);
	}

	/** Runs the action the editor hands to the workbench for the Edit menu entry (Undo, Redo). */
	private void global(ActionFactory action) {
		// Runs the handler that the editor registered under the action's id, which is the same one
		// the workbench's Edit menu entry calls.
		editor.getEditorSite().getActionBars().getGlobalActionHandler(action.getId()).run();
	}

	private static void command(String id) throws Exception {
		// A null trigger event runs whichever handler is active for the command id in the current
		// workbench context.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
	}

	/** Whether a shown hover or label of any shell has this text. */
	private static boolean shown(String message) {
		// Searches every visible shell, not only the editor's, so a hover that opens in its own
		// shell also counts.
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.isVisible() && find(shell, Label.class, label -> message.equals(label.getText())) != null) {
				return true;
			}
		}
		return false;
	}

	/** Runs the action on the shell of the next editing dialog, from within its event loop. */
	private static void inNextEditorDialog(Consumer<Shell> action) {
		// The runnable is only queued here. It runs once the dialog's modal loop reads events,
		// which is after the dialog is open, and it acts on each shell whose data is an
		// EditorDialog.
		Display.getCurrent().asyncExec(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getData() instanceof EditorDialog) {
					action.accept(shell);
				}
			}
		});
	}

	/** Presses the button in the next dialog, from within its event loop. */
	private static void pressInNextDialog(String text) {
		Display.getCurrent().asyncExec(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				Button button = shell.getData() instanceof Dialog
						? find(shell, Button.class, b -> text.equals(b.getText().replace("&", ""))) : null; //$NON-NLS-1$ //$NON-NLS-2$
				if (button != null) {
					button.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	@Test
	public void openShowsKeyAndLocaleColumnsAndReusesTheEditor() throws Exception {
		// Four columns: the row header, the keys, "-" for the base file and "German".
		assertEquals(4, table.getColumnCount());
		assertEquals("Key - German", cell(1, 0) + " " + cell(2, 0) + " " + cell(3, 0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("a A Ade", cell(1, 1) + " " + cell(2, 1) + " " + cell(3, 1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Opening the German file returns the editor that is already open, because that file
		// belongs to the same bundle.
		assertSame(editor, IDE.openEditor(page(), project.getFile("Messages_de.properties"))); //$NON-NLS-1$
	}

	@Test
	public void bundleOfAJavaProjectWhoseFilesCameOneByOneOpensWithAllColumns() throws Exception {
		IProject java = TestUtil.createJavaProject("editorJava" + count++).getProject(); //$NON-NLS-1$
		IFile labels = TestUtil.createFile(java, "src/shop/Labels.properties", "k=K\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The locale files arrive one at a time, with a wait for jobs before each one, so the
		// bundle grows over several separate changes instead of one.
		for (String locale : new String[] { "fr", "de" }) { //$NON-NLS-1$ //$NON-NLS-2$
			TestUtil.waitForJobs();
			TestUtil.createFile(java, "src/shop/Labels_" + locale + ".properties", "k=K" + locale + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		TestUtil.waitForJobs();
		open(labels);
		// Five columns: the row header, the keys, the base file, French and German.
		assertEquals(5, table.getColumnCount());
		assertEquals("Kfr Kde", value("k", "French") + " " + value("k", "German")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	public void editValueInPlaceAndInTheDialog() throws Exception {
		// Column 3, row 1 is the German value of key a.
		editCell(3, 1, "Neu"); //$NON-NLS-1$
		assertEquals("Neu", value("a", "German")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		click(3, 2);
		key(table, SWT.F2, 0);
		text().setText("x"); //$NON-NLS-1$
		// Escape closes the cell editor and drops the "x" that was typed, so b keeps "Bde".
		key(text(), SWT.ESC, 0);
		assertNull(text());
		assertEquals("Bde", value("b", "German")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		inNextEditorDialog(shell -> {
			find(shell, Text.class).setText("one\ntwo"); //$NON-NLS-1$
			shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		});
		// Ctrl+F2 opens the editing dialog; the action queued above enters two lines and presses
		// the default button, and the model then holds the line break as the two characters
		// backslash and n.
		key(table, SWT.F2, SWT.CTRL);
		assertEquals("one\\ntwo", value("b", "German")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// OK on the unchanged text changes nothing
		int undoable = OperationHistoryFactory.getOperationHistory().getUndoHistory(model.getUndoContext()).length;
		inNextEditorDialog(shell -> shell.getDefaultButton().notifyListeners(SWT.Selection, new Event()));
		key(table, SWT.F2, SWT.CTRL);
		assertEquals(undoable, OperationHistoryFactory.getOperationHistory().getUndoHistory(model.getUndoContext()).length);
	}

	@Test
	public void tabCommitsAndEditsTheNextCell() {
		// Column 2, row 1 is the base value of key a; after Tab, the next cell is the German value
		// of the same key.
		click(2, 1);
		key(table, SWT.F2, 0);
		text().setText("Basket"); //$NON-NLS-1$
		Event tab = new Event();
		tab.keyCode = SWT.TAB;
		tab.detail = SWT.TRAVERSE_TAB_NEXT;
		tab.doit = true;
		text().notifyListeners(SWT.Traverse, tab);
		// The traverse event must come back with doit set to false, or SWT would move the focus
		// away from the cell editor that Tab has just opened.
		assertFalse("SWT would take the focus from the next cell's editor", tab.doit); //$NON-NLS-1$
		assertEquals("Basket", value("a", "-")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		type("Korb"); //$NON-NLS-1$
		assertEquals("Korb", value("a", "German")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void renameKeyInTheKeyColumn() {
		// Column 1 holds the keys, so this renames a to z, and the German value moves with the
		// row.
		editCell(1, 1, "z"); //$NON-NLS-1$
		assertNull(model.getRow("a")); //$NON-NLS-1$
		assertEquals("Ade", value("z", "German")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void existingKeyIsRefusedWithTheValidationText() {
		// Renaming a to b clashes with an existing key: the cell editor stays open, the validation
		// text is shown and nothing is written.
		editCell(1, 1, "b"); //$NON-NLS-1$
		assertNotNull(text());
		assertTrue(shown("The key already exists.")); //$NON-NLS-1$
		assertEquals("A", value("a", "-")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// in the editing dialog, where Ctrl+Enter does not pass the disabled OK either
		key(text(), SWT.ESC, 0);
		// A one-element array so that the lambda, which runs later in the dialog's loop, can hand
		// its result back to the test.
		boolean[] open = new boolean[1];
		inNextEditorDialog(shell -> {
			Text text = find(shell, Text.class);
			text.setText("b"); //$NON-NLS-1$
			text.notifyListeners(SWT.KeyUp, new Event());
			Event ctrlEnter = new Event();
			ctrlEnter.stateMask = SWT.CTRL;
			ctrlEnter.character = '\r';
			text.notifyListeners(SWT.KeyDown, ctrlEnter);
			// True only if the dialog survived Ctrl+Enter with OK still disabled. If the dialog
			// closed instead, the rename went through to an error dialog, which the next branch
			// dismisses.
			open[0] = !shell.isDisposed() && !shell.getDefaultButton().isEnabled();
			if (!shell.isDisposed()) {
				shell.close();
			} else {
				pressInNextDialog("OK"); // the refused rename's error //$NON-NLS-1$
			}
		});
		key(table, SWT.F2, SWT.CTRL);
		assertTrue(open[0]);
	}

	@Test
	public void valueOfAFileThatStaysReadOnlyIsRefused() throws Exception {
		ResourceAttributes attributes = new ResourceAttributes();
		attributes.setReadOnly(true);
		// Makes the German file read-only. The answer "No" is queued before F2, so the prompt that
		// F2 raises on column 3 is answered by refusing to make the file writable.
		project.getFile("Messages_de.properties").setResourceAttributes(attributes); //$NON-NLS-1$
		click(3, 1);
		pressInNextDialog("No"); // Read-only File Encountered: make it writable? //$NON-NLS-1$
		key(table, SWT.F2, 0);
		assertNull(text());
		assertTrue(shown("The file cannot be made writable, so it cannot be changed.")); //$NON-NLS-1$
	}

	@Test
	public void addAndRemoveRowsWithTheKeypad() throws Exception {
		click(1, 1);
		// The keypad plus adds a row whose key "new.key" opens in the cell editor. After renaming
		// it to "added", the rows sort as a, added, b, c, so the new key sits in row 2.
		key(table, SWT.KEYPAD_ADD, 0);
		assertEquals("new.key", text().getText()); //$NON-NLS-1$
		type("added"); //$NON-NLS-1$
		assertEquals("added", cell(1, 2)); //$NON-NLS-1$
		editor.setSelection(new StructuredSelection(new Object[] { model.getRow("a"), model.getRow("b") })); //$NON-NLS-1$ //$NON-NLS-2$
		key(table, SWT.KEYPAD_SUBTRACT, 0);
		assertNull(model.getRow("a")); //$NON-NLS-1$
		assertNull(model.getRow("b")); //$NON-NLS-1$
		// One undo brings back both rows removed by a single keypad minus, leaving 4 rows: a,
		// added, b and c.
		global(ActionFactory.UNDO);
		assertEquals(4, model.getRowCount());
	}

	@Test
	public void renameRightAfterAddIsUndoneInOneStep() throws Exception {
		// No cell is clicked first. The add and the rename that follows are undone together in one
		// step, back to the 3 original rows.
		key(table, SWT.KEYPAD_ADD, 0);
		type("added"); //$NON-NLS-1$
		global(ActionFactory.UNDO);
		assertEquals(3, model.getRowCount());
		assertNull(model.getRow("new.key")); //$NON-NLS-1$
	}

	@Test
	public void undoAndRedoThroughTheEditMenuActions() throws Exception {
		// Column 2, row 2 is the base value of key b.
		editCell(2, 2, "B2"); //$NON-NLS-1$
		global(ActionFactory.UNDO);
		assertEquals("B", value("b", "-")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		global(ActionFactory.REDO);
		assertEquals("B2", value("b", "-")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void saveWritesTheFilesAndClearsTheDirtyMark() throws Exception {
		editCell(2, 1, "A2"); //$NON-NLS-1$
		assertTrue(editor.isDirty());
		command("org.eclipse.ui.file.save"); //$NON-NLS-1$
		assertFalse(editor.isDirty());
		// Reads the raw bytes as ISO-8859-1, the encoding Java uses for properties files.
		String content = new String(base.getContents().readAllBytes(), "ISO-8859-1"); //$NON-NLS-1$
		assertTrue(content, content.contains("a=A2")); //$NON-NLS-1$
		TestUtil.waitForJobs();
		// After the jobs run, undo must still be enabled, which shows that the editor did not
		// treat its own save as a change made on disk.
		assertTrue(editor.getAction("undo").isEnabled()); // its own save is no external change //$NON-NLS-1$
	}

	@Test
	public void problemMarkersShowInTheTableAndOpenAtTheirRow() throws Exception {
		// A depth of zero looks at this file only; its one marker comes from the empty value of c.
		IMarker[] markers = base.findMarkers(JIntoBundleMarker.ID, false, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertEquals("Empty value in - for the key c", markers[0].getAttribute(IMarker.MESSAGE)); //$NON-NLS-1$
		assertTrue(editor.getMarkedRows().containsKey("c")); //$NON-NLS-1$
		// Opening the marker returns the same editor and selects the row of the key it names.
		assertSame(editor, IDE.openEditor(page(), markers[0]));
		assertEquals(model.getRow("c"), ((IStructuredSelection) editor.getSelection()).getFirstElement()); //$NON-NLS-1$
	}

	@Test
	public void emptyCellShowsTheParentLocaleValueAsVirtualText() throws Exception {
		JIntoCore.getPreferences().putBoolean(IPreferenceConstants.SAVING_EMPTY_VALUES.key(), false);
		// Sets the green part of the virtual text colour to 0, to match the colour looked for at
		// the end.
		JIntoCore.getPreferences().putInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.key(), 0);
		// The new de_AT file with an empty a adds column 4, "German (Austria)", whose empty cell
		// has German as its parent locale.
		TestUtil.createFile(project, "Messages_de_AT.properties", "a=\n"); //$NON-NLS-1$ //$NON-NLS-2$
		TestUtil.waitForJobs();
		Rectangle bounds = table.getCellByPosition(4, 1).getBounds();
		Image image = new Image(table.getDisplay(), table.getSize().x, table.getSize().y);
		GC gc = new GC(image);
		// Paints the whole table into an offscreen image, then collects the colour of every pixel
		// inside the bounds of cell (4, 1).
		table.getLayer().getLayerPainter().paintLayer(table, gc, 0, 0, new Rectangle(0, 0, table.getSize().x, table.getSize().y),
				table.getConfigRegistry());
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		List<RGB> colours = new ArrayList<RGB>();
		for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
			for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
				colours.add(data.palette.getRGB(data.getPixel(x, y)));
			}
		}
		// The model keeps the value empty; only the painted pixels show the parent value drawn as
		// virtual text.
		assertEquals("", value("a", "German (Austria)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(colours.contains(new RGB(198, 0, 198)));
	}

	@Test
	public void clickOnAColumnHeaderSortsTheRows() {
		// Sorts by the base column. Its values are "A", "B" and the empty value of c, and the
		// empty value sorts first, which gives c, a, b.
		click(2, 0);
		assertEquals("c a b", cell(1, 1) + " " + cell(1, 2) + " " + cell(1, 3)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void changesOnDiskAreMergedAndAddOrRemoveColumns() throws Exception {
		// Rewrites the German file and adds a French one. The table then shows French in column 3,
		// which moves German to column 4 with its new value.
		TestUtil.createFile(project, "Messages_de.properties", "a=Extern\nb=Bde\nc=Cde\n"); //$NON-NLS-1$ //$NON-NLS-2$
		IFile french = TestUtil.createFile(project, "Messages_fr.properties", "a=Afr\n"); //$NON-NLS-1$ //$NON-NLS-2$
		TestUtil.waitForJobs();
		assertEquals("French Afr", cell(3, 0) + " " + cell(3, 1)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Extern", cell(4, 1)); //$NON-NLS-1$
		// a key of the German file alone comes with its value and goes with it
		TestUtil.createFile(project, "Messages_de.properties", "a=Extern\nb=Bde\nc=Cde\nd\\td=Dde\n"); //$NON-NLS-1$ //$NON-NLS-2$
		TestUtil.waitForJobs();
		assertEquals("Dde", value("d\\td", "German")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TestUtil.createFile(project, "Messages_de.properties", "a=Extern\nb=Bde\nc=Cde\n"); //$NON-NLS-1$ //$NON-NLS-2$
		TestUtil.waitForJobs();
		assertNull(model.getRow("d\\td")); //$NON-NLS-1$
		// Deleting the French file removes its column again, back to 4.
		french.delete(true, null);
		TestUtil.waitForJobs();
		assertEquals(4, table.getColumnCount());
	}

	@Test
	public void statusLineShowsTheStateAndTheSelectedKey() {
		// After the click on b's base value, the status line shows the row count and the selected
		// key, and a second label shows "Writable".
		click(2, 2);
		Shell shell = editor.getSite().getShell();
		assertNotNull(find(shell, CLabel.class, label -> "Rows: 3    Key: b".equals(label.getText()))); //$NON-NLS-1$
		assertNotNull(find(shell, CLabel.class, label -> "Writable".equals(label.getText()))); //$NON-NLS-1$
	}

	@Test
	public void problemRulesOfTheCheck() throws Exception {
		page().closeAllEditors(false);
		// The files contain an empty key, a key that starts with an escaped space, d1 and d2 with
		// equal values in each file, and v with an empty base value. Together these give the four
		// messages checked below, and the two keys may come in either order.
		IFile file = TestUtil.createFile(project, "Rules.properties", "=e\n\\ sp=x\nd1=same\nd2=same\nv=\n"); //$NON-NLS-1$ //$NON-NLS-2$
		TestUtil.createFile(project, "Rules_de.properties", "=e\n\\ sp=y\nd1=gleich\nd2=gleich\nv=w\n"); //$NON-NLS-1$ //$NON-NLS-2$
		open(file);
		List<String> messages = new ArrayList<String>();
		for (IMarker marker : file.findMarkers(JIntoBundleMarker.ID, false, IResource.DEPTH_ZERO)) {
			messages.add(marker.getAttribute(IMarker.MESSAGE, "")); //$NON-NLS-1$
		}
		assertEquals(4, messages.size());
		assertTrue(messages.contains("Empty key")); //$NON-NLS-1$
		assertTrue(messages.contains("The key ' sp' has leading or trailing spaces")); //$NON-NLS-1$
		assertTrue(messages.contains("Empty value in - for the key v")); //$NON-NLS-1$
		assertTrue(messages.contains("Equal values in all files for the keys d1, d2") //$NON-NLS-1$
				|| messages.contains("Equal values in all files for the keys d2, d1")); //$NON-NLS-1$
	}
}
