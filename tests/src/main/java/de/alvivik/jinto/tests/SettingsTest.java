/*
 * UI tests that open the main preference page and the project property page as non-blocking
 * dialogs, set their widgets by finding controls by type and position, and press buttons through
 * events. They then check the stored preferences, the accessor configuration saved in the project,
 * the tree of an open editor's outline and the problem markers. Markers and outline updates change
 * after the dialogs close, so results are polled with TestUtil.waitUntil under timeouts. onShell
 * answers the modal dialogs the property page opens, and tearDown removes the two preference keys
 * the tests change and closes all editors.
 */
package de.alvivik.jinto.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.After;
import org.junit.Test;

import de.alvivik.jinto.core.JIntoBundleMarker;
import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;
import de.alvivik.jinto.core.model.ResourceBundleManager;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.ui.preferences.MainPreferencePage;
import de.alvivik.jinto.ui.properties.JIntoProjectPropertyPage;

/** The preference page, the project property page and the configuration problem markers. */
public class SettingsTest {

	/**
	 * Preference page id handed to createPreferenceDialogOn.
	 */
	private static final String PREF_PAGE = "de.alvivik.jinto.ui.preferences.MainPreferencePage"; //$NON-NLS-1$
	/**
	 * Marker type searched on the project resource itself, as configMarkers does.
	 */
	private static final String CONFIG_MARKER = "de.alvivik.jinto.core.configuration.problem"; //$NON-NLS-1$
	/**
	 * The marker test writes this source only after saving the configuration, so the marker can
	 * show up first and then go away.
	 */
	private static final String ACCESSOR = "package p;\npublic class Accessor {\n\tpublic static String get(String key) {\n\t\treturn key;\n\t}\n}\n"; //$NON-NLS-1$

	@After
	public void tearDown() {
		// Removing the keys makes later tests read the defaults again, whatever this test stored.
		JIntoCore.getPreferences().remove(IPreferenceConstants.PROBLEMS_EMPTY_VALUE.key());
		JIntoCore.getPreferences().remove(IPreferenceConstants.OUTLINE_SEPARATOR.key());
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	@Test
	public void changedSeverityIsStoredAndApplied() throws Exception {
		IProject project = TestUtil.createProject("prefs"); //$NON-NLS-1$
		// The key a has an empty value, which the problem check reports.
		IFile file = TestUtil.createFile(project, "Messages.properties", "a=\n"); //$NON-NLS-1$ //$NON-NLS-2$
		IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
		// In IMarker terms 1 is a warning, so "1" means exactly one bundle marker with warning
		// severity.
		assertTrue(TestUtil.waitUntil(() -> severities(project).equals("1"), 10000)); //$NON-NLS-1$

		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(), PREF_PAGE, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		MainPreferencePage page = (MainPreferencePage) dialog.getSelectedPage();
		// the severity combos in page order: empty key, empty value, spaces, equal content, Java
		Combo emptyValue = find((Composite) page.getControl(), Combo.class, c -> (c.getStyle() & SWT.READ_ONLY) != 0, 1);
		// JIntoCore.SEVERITY_ERROR is used as the item index, so the combo's items must follow the
		// order of those constants.
		emptyValue.select(JIntoCore.SEVERITY_ERROR);
		press(dialog.getShell(), IDialogConstants.OK_ID);

		// The default -1 tells a missing key apart from any stored severity.
		assertEquals(JIntoCore.SEVERITY_ERROR, JIntoCore.getPreferences().getInt(IPreferenceConstants.PROBLEMS_EMPTY_VALUE.key(), -1));
		// 2 is an error in IMarker terms, so the single marker must be rewritten with the new
		// severity.
		assertTrue(TestUtil.waitUntil(() -> severities(project).equals("2"), 10000)); //$NON-NLS-1$
	}

	@Test
	public void emptyOutlineSeparatorMakesThePageInvalid() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(), PREF_PAGE, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		MainPreferencePage page = (MainPreferencePage) dialog.getSelectedPage();
		// The only editable combo on the page is the outline separator.
		Combo separator = find((Composite) page.getControl(), Combo.class, c -> (c.getStyle() & SWT.READ_ONLY) == 0, 0);
		separator.setText(""); //$NON-NLS-1$
		assertFalse(page.isValid());
		separator.setText(":"); //$NON-NLS-1$
		assertTrue(page.isValid());
		// Closing without OK leaves the stored separator as it was.
		dialog.close();
	}

	@Test
	public void outlineOfAnOpenEditorFollowsTheNewSeparator() throws Exception {
		// A key containing a slash, so a slash separator changes how the outline shows it.
		IFile file = TestUtil.createFile(TestUtil.createProject("outline"), "Keys.properties", "a/b=1\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = IDE.openEditor(workbenchPage, file);
		workbenchPage.showView(IPageLayout.ID_OUTLINE);
		// The outline view is opened first, then the editor is made active again.
		workbenchPage.activate(editor);
		Tree tree = (Tree) editor.getAdapter(IContentOutlinePage.class).getControl();
		// Under the current separator the key shows as one item with its full name, a/b.
		assertTrue(TestUtil.waitUntil(() -> tree.getItemCount() == 1 && "a/b".equals(tree.getItem(0).getText()), 10000)); //$NON-NLS-1$

		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(), PREF_PAGE, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		MainPreferencePage page = (MainPreferencePage) dialog.getSelectedPage();
		// With / as separator the key is split, so its top item becomes a.
		find((Composite) page.getControl(), Combo.class, c -> (c.getStyle() & SWT.READ_ONLY) == 0, 0).setText("/"); //$NON-NLS-1$
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertTrue(TestUtil.waitUntil(() -> "a".equals(tree.getItem(0).getText()), 10000)); //$NON-NLS-1$
	}

	@Test
	public void configurationAddedOnThePropertyPageIsSaved() throws Exception {
		IJavaProject javaProject = TestUtil.createJavaProject("props"); //$NON-NLS-1$
		TestUtil.createFile(javaProject.getProject(), "src/p/Messages.properties", "a=A\n"); //$NON-NLS-1$ //$NON-NLS-2$
		TestUtil.createFile(javaProject.getProject(), "src/p/Accessor.java", ACCESSOR); //$NON-NLS-1$
		// Waits for the jobs started by creating the files before the dialogs run.
		TestUtil.waitForJobs();

		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(shell(), javaProject, JIntoProjectPropertyPage.PROP_ID, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		JIntoProjectPropertyPage page = (JIntoProjectPropertyPage) dialog.getSelectedPage();
		// The handlers are registered before the Add Bundle button is pressed because each dialog
		// is modal and blocks inside its own event loop; the timers run from that loop, and each
		// handler fires once, for the first shell that matches.
		onShell("Resource Bundle Selection", s -> press(s, IDialogConstants.OK_ID)); //$NON-NLS-1$
		onShell("Accessor Class Selection", s -> { //$NON-NLS-1$
			// Typing the name filters the type list; the table then needs a selection before OK
			// can be pressed.
			find(s, Text.class, t -> true, 0).setText("Accessor"); //$NON-NLS-1$
			Table types = find(s, Table.class, t -> true, 0);
			assertTrue(TestUtil.waitUntil(() -> types.getSelectionCount() > 0, 20000));
			press(s, IDialogConstants.OK_ID);
		});
		onShell("Accessor Methods", s -> { //$NON-NLS-1$
			Tree tree = find(s, Tree.class, t -> true, 0);
			// setChecked alone sends no event, so a Selection event with detail CHECK is sent by
			// hand for the dialog to see the change.
			TreeItem method = tree.getItem(0);
			method.setChecked(true);
			Event event = new Event();
			event.detail = SWT.CHECK;
			event.item = method;
			tree.notifyListeners(SWT.Selection, event);
			press(s, IDialogConstants.OK_ID);
		});
		// The id -1 makes press use the found button itself; the ampersand in the label marks its
		// mnemonic.
		press(find((Composite) page.getControl(), Button.class, b -> "Add &Bundle...".equals(b.getText()), 0), -1); //$NON-NLS-1$
		// OK on the property dialog is what stores the configuration.
		press(dialog.getShell(), IDialogConstants.OK_ID);

		// Reads the raw stored value under the plug-in id plus .accessorConfiguration, or an empty
		// string when nothing was saved; the assert prints it on failure.
		String stored = new ProjectScope(javaProject.getProject()).getNode(JIntoCore.getID()).get(JIntoCore.getID() + ".accessorConfiguration", ""); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(stored, stored.contains("p.Messages") && stored.contains("p.Accessor")); //$NON-NLS-1$ //$NON-NLS-2$
		AccessorConfiguration config = AccessorConfigurationManager.getInstance().getAccessorConfiguration(javaProject);
		ResourceBundleReference bundle = config.getResourceBundleReferences().get(0);
		assertEquals("p.Messages", bundle.getFullyQualifiedName()); //$NON-NLS-1$
		MethodReference method = bundle.getAccessorClasses().get(0).getMethodReferences().get(0);
		assertEquals("get", method.getMethodName()); //$NON-NLS-1$
		// Index 0 is the only parameter, key, selected by checking the method.
		assertEquals(0, method.getSelectedParameter().getIndex());
		assertTrue(config.validate().isOK());
	}

	@Test
	public void missingAccessorClassIsMarkedUntilItExists() throws Exception {
		IJavaProject javaProject = TestUtil.createJavaProject("marker"); //$NON-NLS-1$
		IFile bundleFile = TestUtil.createFile(javaProject.getProject(), "src/p/Messages.properties", "a=A\n"); //$NON-NLS-1$ //$NON-NLS-2$
		TestUtil.waitForJobs();
		AccessorConfiguration config = AccessorConfigurationManager.getInstance().getAccessorConfiguration(javaProject);
		ResourceBundleReference bundle = new ResourceBundleReference(ResourceBundleManager.createForFile(bundleFile, false));
		// A handle to Accessor in a compilation unit that does not exist yet, so the configuration
		// points at a missing class.
		ClassReference accessor = new ClassReference(bundle, javaProject.findPackageFragmentRoot(javaProject.getPath().append("src")) //$NON-NLS-1$
				.getPackageFragment("p").getCompilationUnit("Accessor.java").getType("Accessor")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		MethodReference method = new MethodReference(accessor, "get", Collections.singletonList(new String[] { "java.lang.String", "key" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		method.setSelectedParameter(method.getParameter(0));
		accessor.setMethodReferences(new java.util.LinkedList<MethodReference>(List.of(method)));
		bundle.setAccessorClasses(new java.util.LinkedList<ClassReference>(List.of(accessor)));
		// Saving the configuration is what makes the missing class get marked.
		AccessorConfigurationManager.getInstance().save(config, new java.util.LinkedList<ResourceBundleReference>(List.of(bundle)));

		IProject project = javaProject.getProject();
		// the job creates the marker first and sets its attributes after
		assertTrue(TestUtil.waitUntil(() -> configMarkers(project).length == 1
				&& configMarkers(project)[0].getAttribute(IMarker.MESSAGE, null) != null, 10000));
		// A missing accessor class is marked with warning severity.
		assertEquals(IMarker.SEVERITY_WARNING, configMarkers(project)[0].getAttribute(IMarker.SEVERITY, -1));

		// Creating the file makes the type exist, after which the marker must be removed.
		TestUtil.createFile(project, "src/p/Accessor.java", ACCESSOR); //$NON-NLS-1$
		assertTrue(TestUtil.waitUntil(() -> configMarkers(project).length == 0, 10000));
	}

	/**
	 * Looks at the project resource alone (DEPTH_ZERO) and includes subtypes of the marker type; a
	 * CoreException is rethrown unchecked so it can be used inside lambdas.
	 */
	private static IMarker[] configMarkers(IProject project) {
		try {
			return project.findMarkers(CONFIG_MARKER, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The severities of the bundle problem markers in the project, e.g. "1" for one warning. */
	private static String severities(IProject project) {
		// Severities are appended in the order findMarkers returns them, so no markers gives ""
		// and two warnings give "11".
		StringBuilder sb = new StringBuilder();
		try {
			for (IMarker marker : project.findMarkers(JIntoBundleMarker.ID, false, IResource.DEPTH_INFINITE)) {
				sb.append(marker.getAttribute(IMarker.SEVERITY, -1));
			}
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * Parent shell for the preference and property dialogs.
	 */
	private static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** Runs the handler from the event loop once a shell with that title shows (modal dialogs included). */
	private static void onShell(String title, Consumer<Shell> handler) {
		// Display.getCurrent is set only on the UI thread, so onShell must be called there. The
		// task re-arms itself every 100 ms until a visible shell with exactly that title appears,
		// then runs the handler once and stops; it has no timeout.
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells()) {
					if (s.isVisible() && title.equals(s.getText())) {
						handler.accept(s);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/** Presses the dialog button with that id in the shell once it is enabled, or the given button when id is -1. */
	private static void press(Control control, int id) {
		// JFace dialogs store each button's id as its data, which is how a button is matched to
		// the id. The press waits up to 20 s for the button to be enabled and then sends a plain
		// Selection event.
		Button button = id == -1 ? (Button) control
				: find((Composite) control, Button.class, b -> Integer.valueOf(id).equals(b.getData()), 0);
		assertTrue(TestUtil.waitUntil(() -> button.isEnabled(), 20000));
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The index-th control of that type (depth first) that passes the test. */
	private static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test, int index) {
		List<T> found = new java.util.ArrayList<T>();
		collect(parent, type, test, found);
		// When there are fewer matches than index + 1, the assert fails with the type name and
		// index, for example "Combo 1".
		assertNotNull(type.getSimpleName() + " " + index, index < found.size() ? found.get(index) : null); //$NON-NLS-1$
		return found.get(index);
	}

	private static <T extends Control> void collect(Composite parent, Class<T> type, java.util.function.Predicate<T> test, List<T> found) {
		// Children are visited depth first, each control before its own children, so indexes in
		// find follow that order; the parent itself is never tested.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				collect((Composite) child, type, test, found);
			}
		}
	}
}
