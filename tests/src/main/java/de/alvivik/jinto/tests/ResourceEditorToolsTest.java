/*
 * Tests the editor's tools on a bundle in the src folder of a Java project: the find dialog, the
 * Find Next and Find Previous commands, the column sizing actions on the window toolbar, copying
 * and moving a key to a second bundle through the popup menu, and the outline. Find Next and Find
 * Previous repeat the stored search, so settings() writes the find dialog's section directly
 * before each command. Positions read by selected() are taken from the selection layer, which has
 * no headers. Modal dialogs are handled by runnables queued with asyncExec or timerExec before the
 * action that opens them, and a refusal is recorded in refused.
 */
package de.alvivik.jinto.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.internal.provisional.action.IToolBarContributionItem;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.coordinate.PositionCoordinate;
import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.editor.ResourceEditor;
import de.alvivik.jinto.ui.editor.find.FindDialog;
import de.alvivik.jinto.ui.editor.outline.CollapseAllAction;

/**
 * Find, find next/previous, column sizing, copy/move of a key and the outline of the editor as the
 * workbench opens it. Selection layer positions: column 0 holds the keys, then "-" and "German";
 * rows a, b, c.
 */
public class ResourceEditorToolsTest {

	/**
	 * Numbers the projects so that each test gets a new one; it is static because each test runs
	 * on a new instance of the class.
	 */
	private static int count;

	private IProject project;
	private ResourceEditor editor;
	private NatTable table;
	/**
	 * Set by the handler in copyMove when a "Key Exists" dialog appears and is dismissed; each
	 * test starts with it false.
	 */
	private boolean refused;

	@Before
	public void setUp() throws Exception {
		project = TestUtil.createJavaProject("tools" + count++).getProject(); //$NON-NLS-1$
		// The German file is made before the base file that gets opened.
		TestUtil.createFile(project, "src/Messages_de.properties", "a=Ade\nb=Bde\nc=Cde\n"); //$NON-NLS-1$ //$NON-NLS-2$
		open(TestUtil.createFile(project, "src/Messages.properties", "a=A\nb=B\nc=\n")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@After
	public void tearDown() {
		page().closeAllEditors(false);
	}

	private void open(IFile file) throws Exception {
		editor = (ResourceEditor) IDE.openEditor(page(), file);
		table = find(editor.getSite().getShell(), NatTable.class, t -> true);
		TestUtil.waitForJobs();
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		return TestUtil.find(parent, type, test);
	}

	private static void press(Composite parent, String text) {
		find(parent, Button.class, b -> text.equals(b.getText().replace("&", ""))).notifyListeners(SWT.Selection, new Event()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void command(String id) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
	}

	/** The selected cell, "column,row" in the selection layer. */
	private String selected() {
		// Walks the layer stack from the grid, through the body's viewport, to the selection
		// layer. Its positions leave out the headers, so "2,1" means the German value of key b.
		SelectionLayer layer = (SelectionLayer) ((ViewportLayer) ((GridLayer) table.getLayer()).getBodyLayer()).getScrollableLayer();
		PositionCoordinate anchor = layer.getSelectionAnchor();
		return anchor.columnPosition + "," + anchor.rowPosition; //$NON-NLS-1$
	}

	/** The stored settings of the find dialog, which Find Next and Find Previous repeat. */
	private static void settings(String value, boolean wrap, String scope) {
		// Writes the values under the find dialog's section id. A null value stores no search
		// history, so the dialog opens without a stored string.
		IDialogSettings section = JIntoUI.getDefault().getDialogSettings().addNewSection(FindDialog.SETTINGS_SECTION_ID);
		section.put("direction", 0); //$NON-NLS-1$
		section.put(FindDialog.CASE_SENSITIVE_ID, false);
		section.put(FindDialog.WRAP_SEARCH_ID, wrap);
		section.put(FindDialog.REGEX_SEARCH_ID, false);
		section.put(FindDialog.SEARCH_SCOPE_ID, scope);
		section.put(FindDialog.SEARCH_HISTORY_ID, value == null ? null : new String[] { value });
	}

	@Test
	public void findDialogSelectsTheMatchOrSaysNotFound() {
		settings(null, false, null);
		String[] result = new String[2];
		// Queued before the Find action, whose dialog is modal; it runs inside that dialog's loop.
		// "bde" matches b's German value, and the later "zzz" is not found and leaves that
		// selection in place.
		Display.getCurrent().asyncExec(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getData() instanceof FindDialog) {
					find(shell, Combo.class, c -> true).setText("bde"); //$NON-NLS-1$
					press(shell, "Find"); //$NON-NLS-1$
					result[0] = selected();
					find(shell, Combo.class, c -> true).setText("zzz"); //$NON-NLS-1$
					press(shell, "Find"); //$NON-NLS-1$
					// Records the selection only if the not-found label is shown, so a missing
					// message makes the second assertion fail.
					result[1] = find(shell, Label.class, l -> "String not found".equals(l.getText())) != null ? selected() : null; //$NON-NLS-1$
					press(shell, "Close"); //$NON-NLS-1$
				}
			}
		});
		editor.getEditorSite().getActionBars().getGlobalActionHandler(ActionFactory.FIND.getId()).run();
		assertEquals("2,1", result[0]); //$NON-NLS-1$
		assertEquals("2,1", result[1]); //$NON-NLS-1$
	}

	@Test
	public void findNextAndPreviousRepeatTheStoredSearch() throws Exception {
		// With wrap on, "de" matches the three German values: two steps reach b's (2,1), two more
		// pass c's and wrap to a's (2,0), and Find Previous from a's wraps back to c's (2,2).
		settings("de", true, null); //$NON-NLS-1$
		command("org.eclipse.ui.edit.findNext"); //$NON-NLS-1$
		command("org.eclipse.ui.edit.findNext"); //$NON-NLS-1$
		assertEquals("2,1", selected()); //$NON-NLS-1$
		command("org.eclipse.ui.edit.findNext"); //$NON-NLS-1$
		command("org.eclipse.ui.edit.findNext"); //$NON-NLS-1$
		assertEquals("2,0", selected()); // wrapped //$NON-NLS-1$
		command("org.eclipse.ui.edit.findPrevious"); //$NON-NLS-1$
		assertEquals("2,2", selected()); //$NON-NLS-1$
		settings("de", false, null); //$NON-NLS-1$
		command("org.eclipse.ui.edit.findNext"); //$NON-NLS-1$
		assertEquals("2,2", selected()); // no wrap: nothing after the last cell //$NON-NLS-1$
		// With the scope limited to the base file column, "b" finds B at 1,1 and skips the key b
		// at 0,1.
		settings("b", true, "-"); // only the base file column, not the key b //$NON-NLS-1$ //$NON-NLS-2$
		command("org.eclipse.ui.edit.findNext"); //$NON-NLS-1$
		assertEquals("1,1", selected()); //$NON-NLS-1$
		settings("de", true, "German"); //$NON-NLS-1$ //$NON-NLS-2$
		command("org.eclipse.ui.edit.findPrevious"); //$NON-NLS-1$
		assertEquals("2,0", selected()); //$NON-NLS-1$
		command("org.eclipse.ui.edit.findNext"); // forward within the column too //$NON-NLS-1$
		assertEquals("2,1", selected()); //$NON-NLS-1$
	}

	/** Runs the action of the editor's action set from the window toolbar; it shows with the editor. */
	private static void toolbar(String id) {
		// Casts to the internal WorkbenchWindow to get its cool bar. The contribution is found by
		// the action set id, and both the bar and the item must be visible before the action runs.
		ICoolBarManager coolBar = ((WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getCoolBarManager2();
		IContributionItem bar = coolBar.find("de.alvivik.jinto.ui.editorActionSet"); //$NON-NLS-1$
		IContributionItem item = ((IToolBarContributionItem) bar).getToolBarManager().find(id);
		assertTrue(bar.isVisible() && item.isVisible());
		((ActionContributionItem) item).getAction().run();
	}

	@Test
	public void sizeColumnsToTheEditorWidthAndToTheirOptimalWidth() throws Exception {
		toolbar("de.alvivik.jinto.ui.editor.actions.SizeColumnsToEditorWidthAction"); //$NON-NLS-1$
		int even = table.getColumnWidthByPosition(1);
		// After sizing to the editor width, columns 1 and 3 share one width, and three such
		// columns plus column 0 fill the client area to within 3 pixels.
		assertEquals(even, table.getColumnWidthByPosition(3));
		assertTrue(table.getClientArea().width - 3 * even - table.getColumnWidthByPosition(0) < 3);
		toolbar("de.alvivik.jinto.ui.editor.actions.SizeColumnsToOptimalWidthAction"); //$NON-NLS-1$
		// Sizing to the optimal width then shrinks column 1 below that even share.
		assertTrue(table.getColumnWidthByPosition(1) < even);
	}

	/** The bundle t.Target beside Messages, both files made before the build reads the bundle. */
	private IFile target(String content) throws Exception {
		// Creating both files in one workspace run makes them one resource change, so the bundle
		// is complete when it is first seen.
		ResourcesPlugin.getWorkspace().run(monitor -> {
			TestUtil.createFile(project, "src/t/Target.properties", content); //$NON-NLS-1$
			TestUtil.createFile(project, "src/t/Target_de.properties", content); //$NON-NLS-1$
		}, null);
		return project.getFile("src/t/Target_de.properties"); //$NON-NLS-1$
	}

	@Test
	public void copyAndMoveAKeyToAnotherBundleThroughThePopupMenu() throws Exception {
		IFile target = target("x=X\n"); //$NON-NLS-1$
		// Row 1 is a and is copied (retain), and row 2 is b and is moved. The source then keeps a
		// and loses b, the target gains both, and no refusal and no unsaved state remain.
		copyMove(1, true);
		copyMove(2, false);
		String source = content(project.getFile("src/Messages_de.properties")); //$NON-NLS-1$
		assertTrue(source, source.contains("a=Ade") && !source.contains("b=")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(content(target), content(target).contains("a=Ade") && content(target).contains("b=Bde")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(refused || editor.isDirty());
	}

	@Test
	public void keyThatTheTargetHasIsRefused() throws Exception {
		IFile target = target("a=T\n"); //$NON-NLS-1$
		// The target already has key a, so the move is refused: the target file stays as it was
		// and the source row keeps its value.
		copyMove(1, false);
		assertTrue(refused);
		assertEquals("a=T\n", content(target)); //$NON-NLS-1$
		assertEquals("A", editor.getResourceDataModel().getRow("a").getColumnValue("-")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void moveWhoseTargetCannotBeSavedKeepsTheKeyInTheSource() throws Exception {
		IFile target = target("x=X\n"); //$NON-NLS-1$
		ResourceAttributes attributes = new ResourceAttributes();
		attributes.setReadOnly(true);
		// A read-only target makes saving the target fail. The error dialog that follows is closed
		// by the polling timer below, and the moved key must stay in the source file and the
		// model.
		target.setResourceAttributes(attributes);
		Display display = Display.getCurrent();
		boolean[] failed = new boolean[1];
		Runnable closeError = new Runnable() {

			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && "Error".equals(shell.getText())) { //$NON-NLS-1$
						failed[0] = true;
						press(shell, "OK"); //$NON-NLS-1$
						return;
					}
				}
				// Checks again every 200 ms until a visible "Error" shell appears; once it is
				// found, the OK press and return end the polling.
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, closeError);
		try {
			copyMove(2, false);
		} finally {
			// A delay of -1 cancels any pending run, so the timer does not survive the test if no
			// error ever showed.
			display.timerExec(-1, closeError);
		}
		assertTrue(failed[0]);
		assertTrue(content(project.getFile("src/Messages_de.properties")).contains("b=Bde")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Bde", editor.getResourceDataModel().getRow("b").getColumnValue("German")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String content(IFile file) throws Exception {
		return new String(file.getContents().readAllBytes(), "ISO-8859-1"); //$NON-NLS-1$
	}

	/** Right-click on the key of the row, Copy/Move to Bundle..., choose the Target bundle. */
	private void copyMove(int row, boolean retain) {
		Menu[] menu = new Menu[1];
		// Records the last Menu that is shown; the filter is removed once the right-click popup
		// appears or 5 seconds pass.
		Listener shown = e -> menu[0] = e.widget instanceof Menu ? (Menu) e.widget : menu[0];
		Display.getCurrent().addFilter(SWT.Show, shown);
		Event event = new Event();
		event.button = 3;
		// Right button, 5 pixels inside the key column of the given row.
		event.x = table.getStartXOfColumnPosition(1) + 5;
		event.y = table.getStartYOfRowPosition(row) + 5;
		table.notifyListeners(SWT.MouseDown, event);
		TestUtil.waitUntil(() -> menu[0] != null, 5000);
		Display.getCurrent().removeFilter(SWT.Show, shown);
		// Hides the popup, then selects its second item, which this helper's comment names as
		// Copy/Move to Bundle.
		menu[0].setVisible(false);
		Display.getCurrent().asyncExec(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				// Identifies the copy/move dialog by its title and its text field. It filters the
				// list by "Target", ticks the check box when retaining the key, and waits until
				// the list shows a single entry before pressing OK.
				if (shell.isVisible() && find(shell, Text.class, t -> true) != null && shell.getText().startsWith("Copy or Move")) { //$NON-NLS-1$
					find(shell, Text.class, t -> true).setText("Target"); //$NON-NLS-1$
					if (retain) {
						Button check = find(shell, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
						check.setSelection(true);
						check.notifyListeners(SWT.Selection, new Event());
					}
					Table list = find(shell, Table.class, t -> true);
					TestUtil.waitUntil(() -> list.getItemCount() == 1, 5000); // the list is filtered later
					press(shell, "OK"); //$NON-NLS-1$
					// Queued from inside the dialog's handler, so it runs after OK; if the target
					// already has the key, it dismisses "Key Exists" and sets refused.
					Display.getCurrent().asyncExec(() -> { // the refusal that follows
						for (Shell error : Display.getCurrent().getShells()) {
							if ("Key Exists".equals(error.getText())) { //$NON-NLS-1$
								refused = true;
								press(error, "OK"); //$NON-NLS-1$
							}
						}
					});
				}
			}
		});
		Event select = new Event();
		select.widget = menu[0].getItem(1);
		// The selection runs the menu item's action. The runnable queued above then works inside
		// the dialog's loop, and the wait lets the save jobs finish.
		menu[0].getItem(1).notifyListeners(SWT.Selection, select);
		TestUtil.waitForJobs();
	}

	@Test
	public void outlineShowsTheKeysAsATreeAndSelectsTheRow() throws Exception {
		// The keys a.b.c, a.b.d and x give top-level items a and x, then b under a, and c and d
		// under b.
		open(TestUtil.createFile(project, "src/Keys.properties", "a.b.c=1\na.b.d=2\nx=3\n")); //$NON-NLS-1$ //$NON-NLS-2$
		page().showView(IPageLayout.ID_OUTLINE);
		page().activate(editor);
		ContentOutlinePage outline = (ContentOutlinePage) editor.getAdapter(IContentOutlinePage.class);
		Tree tree = (Tree) outline.getControl();
		assertEquals("a x", tree.getItem(0).getText() + " " + tree.getItem(1).getText()); //$NON-NLS-1$ //$NON-NLS-2$
		TreeItem b = expand(tree, tree.getItem(0)).getItem(0);
		TreeItem d = expand(tree, b).getItem(1);
		assertEquals("b: c d", b.getText() + ": " + b.getItem(0).getText() + " " + d.getText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		tree.setSelection(d);
		Event event = new Event();
		event.item = d;
		// Sending the selection event to the tree makes the editor select the row of a.b.d.
		tree.notifyListeners(SWT.Selection, event);
		assertEquals("a.b.d", ((ResourceRow) ((IStructuredSelection) editor.getSelection()).getFirstElement()).getKey()); //$NON-NLS-1$
		// Runs each CollapseAllAction on the outline's toolbar, after which the top item a must be
		// collapsed.
		for (IContributionItem item : outline.getSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof CollapseAllAction) {
				((ActionContributionItem) item).getAction().run();
			}
		}
		assertFalse(tree.getItem(0).getExpanded());
	}

	/** Expands the item as a click on its arrow does. */
	private static TreeItem expand(Tree tree, TreeItem item) {
		Event event = new Event();
		event.item = item;
		// Sends the expand event before setExpanded, so that listeners on expand can create the
		// children before the item shows them; the item is returned so calls can be chained.
		tree.notifyListeners(SWT.Expand, event);
		item.setExpanded(true);
		return item;
	}
}
