/*
 * Tests JInto's Java-side features in a fresh Java project of the running workbench. setUp creates
 * the bundle p.Messages with base and German files, the accessor class p.Messages, whose getString
 * returns its argument, and the class Use, whose calls pass an existing key, a missing key, a key
 * in a lambda, a constant and a non-constant field. It then saves an accessor configuration
 * binding the key parameter of getString to the bundle. Build tests run a full build and read
 * JInto's problem markers on Use.java. Editor tests open Use, collect the Ctrl+1 proposals the way
 * the Java editor does, and apply them while a timer fills in the AddNewKeyDialog. Hyperlink tests
 * call JIntoHyperlinkDetector directly.
 */
package de.alvivik.jinto.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.CorrectionEngine;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.text.correction.AssistContext;
import org.eclipse.jdt.internal.ui.text.correction.JavaCorrectionProcessor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.compiler.IJintoProblem;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;
import de.alvivik.jinto.core.model.ResourceBundleManager;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.ui.codeAssist.AddNewKeyDialog;
import de.alvivik.jinto.ui.codeAssist.quickAssist.DuplicateKeyCompletionProposal;
import de.alvivik.jinto.ui.codeAssist.quickAssist.NewKeyCompletionProposal;
import de.alvivik.jinto.ui.editor.ResourceEditor;
import de.alvivik.jinto.ui.editor.hyperlink.JIntoHyperlink;
import de.alvivik.jinto.ui.editor.hyperlink.JIntoHyperlinkDetector;

/**
 * Missing keys in Java code, the quick fix and assists and the hyperlink, in a Java project whose
 * accessor p.Messages.getString(String) reads the bundle p.Messages.
 */
public class JavaCodeTest {

	/**
	 * Use.java is created with exactly this text, so indexOf on it gives document and marker
	 * offsets. The keys missing, inLambda and constMissing (through CONST) are absent from the
	 * bundle, key1 exists, and name is not a constant.
	 */
	private static final String USE = "package p;\n" //$NON-NLS-1$
			+ "import java.util.function.Supplier;\n" //$NON-NLS-1$
			+ "public class Use {\n" //$NON-NLS-1$
			+ "\tstatic final String CONST = \"constMissing\";\n" //$NON-NLS-1$
			+ "\tString name = \"x\";\n" //$NON-NLS-1$
			+ "\tString a = Messages.getString(\"key1\");\n" //$NON-NLS-1$
			+ "\tString b = Messages.getString(\"missing\");\n" //$NON-NLS-1$
			+ "\tSupplier<String> c = () -> Messages.getString(\"inLambda\");\n" //$NON-NLS-1$
			+ "\tString d = Messages.getString(CONST);\n" //$NON-NLS-1$
			+ "\tString e = Messages.getString(name);\n" //$NON-NLS-1$
			+ "}\n"; //$NON-NLS-1$

	/**
	 * Static, so it keeps counting across the tests of the class; it also names the closed project
	 * in closedReferencedProjectIsSkipped.
	 */
	private static int fgCount;

	private IJavaProject fProject;
	private IFile fBase;
	private IFile fUse;
	private ResourceBundleModel fModel;

	@Before
	public void setUp() throws Exception {
		// a new name each time: the accessor configurations stay cached per project name
		fProject = TestUtil.createJavaProject("javacode" + ++fgCount); //$NON-NLS-1$
		// in one operation, so that the first model of the bundle is made with both files
		ResourcesPlugin.getWorkspace().run(monitor -> {
			fBase = TestUtil.createFile(fProject.getProject(), "src/p/Messages.properties", "key1=Value 1\n"); //$NON-NLS-1$ //$NON-NLS-2$
			TestUtil.createFile(fProject.getProject(), "src/p/Messages_de.properties", "key1=Wert 1\n"); //$NON-NLS-1$ //$NON-NLS-2$
			TestUtil.createFile(fProject.getProject(), "src/p/Messages.java", //$NON-NLS-1$
					"package p;\npublic class Messages {\n\tpublic static String getString(String key) {\n\t\treturn key;\n\t}\n}\n"); //$NON-NLS-1$
			fUse = TestUtil.createFile(fProject.getProject(), "src/p/Use.java", USE); //$NON-NLS-1$
		}, null);
		TestUtil.waitForJobs();
		// The model is loaded from the base file after the jobs have finished, and it is what
		// ResourceBundleReference below ties the configuration to.
		fModel = ResourceBundleManager.createForFile(fBase, true);

		// the accessor configuration as the property page saves it
		ResourceBundleReference bundle = new ResourceBundleReference(fModel);
		// findType needs p.Messages from the Java file created above.
		ClassReference accessor = new ClassReference(bundle, fProject.findType("p.Messages")); //$NON-NLS-1$
		// Each parameter is given as a pair of type name and parameter name; parameter 0 is then
		// marked as the one carrying the key.
		MethodReference method = new MethodReference(accessor, "getString", //$NON-NLS-1$
				Arrays.asList(new String[][] { { "java.lang.String", "key" } })); //$NON-NLS-1$ //$NON-NLS-2$
		method.setSelectedParameter(method.getParameter(0));
		accessor.setMethodReferences(new ArrayList<MethodReference>(Arrays.asList(method)));
		bundle.setAccessorClasses(new ArrayList<ClassReference>(Arrays.asList(accessor)));
		AccessorConfigurationManager manager = AccessorConfigurationManager.getInstance();
		manager.save(manager.getAccessorConfiguration(fProject),
				new ArrayList<ResourceBundleReference>(Arrays.asList(bundle)));
		TestUtil.waitForJobs();
	}

	@After
	public void tearDown() throws Exception {
		// false discards unsaved edits, such as the key typed in
		// quickFixAddsTheKeyTypedInTheEditor, so no save prompt blocks the next test.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		// Removes the ignore setting made by severityIgnoreTurnsTheCheckOff, so the next test sees
		// the default severity again.
		JIntoCore.getPreferences().remove(IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY.key());
		TestUtil.waitForJobs();
		fProject.getProject().delete(true, true, null);
	}

	@Test
	public void buildMarksMissingKeys() throws Exception {
		List<String> messages = new ArrayList<String>();
		for (IMarker marker : build()) {
			// Every marker has the NonExistingKey id and warning severity, and its first problem
			// argument is the bundle name.
			assertEquals(IJintoProblem.NonExistingKey, marker.getAttribute("id", -1)); //$NON-NLS-1$
			assertEquals(IMarker.SEVERITY_WARNING, marker.getAttribute(IMarker.SEVERITY, -1));
			assertEquals("p.Messages", CorrectionEngine.getProblemArguments(marker)[0]); //$NON-NLS-1$
			messages.add(marker.getAttribute(IMarker.MESSAGE, "")); //$NON-NLS-1$
		}
		// Exactly three: "missing", "inLambda" and the value of CONST; key1 exists and name is no
		// constant, so they give no marker.
		assertEquals(messages.toString(), 3, messages.size());
		assertTrue(messages.toString(), messages.contains("The key \"missing\" does not exist in the resource bundle p.Messages.")); //$NON-NLS-1$
		assertTrue(messages.toString(), messages.toString().contains("\"inLambda\"")); //$NON-NLS-1$
	}

	@Test
	public void closedReferencedProjectIsSkipped() throws Exception {
		// The Java project references this closed project, and the build must still produce the
		// three markers without logging any JIntoCore status.
		IProject closed = TestUtil.createProject("closed" + fgCount); //$NON-NLS-1$
		closed.close(null);
		IProjectDescription description = fProject.getProject().getDescription();
		description.setReferencedProjects(new IProject[] { closed });
		fProject.getProject().setDescription(description, null);
		// a call of a method no configuration knows walks the referenced projects
		TestUtil.createFile(fProject.getProject(), "src/p/Other.java", "package p;\nclass Other {\n\tString s = String.valueOf(1);\n}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		List<IStatus> logged = new ArrayList<IStatus>();
		// Only statuses of the JIntoCore plugin count, so log entries from other plugins during
		// the build do not fail the test.
		ILogListener listener = (status, plugin) -> {
			if (JIntoCore.getID().equals(status.getPlugin())) {
				logged.add(status);
			}
		};
		Platform.addLogListener(listener);
		try {
			assertEquals(3, build().length);
		} finally {
			Platform.removeLogListener(listener);
			// Runs in finally, so the listener is removed and the closed project deleted even when
			// the assertion fails.
			closed.delete(true, true, null);
		}
		assertEquals(logged.toString(), 0, logged.size());
	}

	@Test
	public void keyInStringConstantIsChecked() throws Exception {
		// The +1 skips the opening parenthesis, so start is where CONST begins; the marker must
		// span exactly CONST and name the value it resolves to.
		int start = USE.indexOf("(CONST)") + 1; //$NON-NLS-1$
		for (IMarker marker : build()) {
			if (marker.getAttribute(IMarker.CHAR_START, -1) == start) {
				assertEquals(start + "CONST".length(), marker.getAttribute(IMarker.CHAR_END, -1)); //$NON-NLS-1$
				assertTrue(marker.getAttribute(IMarker.MESSAGE, "").contains("\"constMissing\"")); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		}
		throw new AssertionError("no marker on CONST"); //$NON-NLS-1$
	}

	@Test
	public void severityIgnoreTurnsTheCheckOff() throws Exception {
		JIntoCore.getPreferences().putInt(IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY.key(),
				JIntoCore.SEVERITY_IGNORE);
		// With SEVERITY_IGNORE the build yields no markers at all; tearDown removes the setting.
		assertEquals(0, build().length);
	}

	@Test
	public void quickFixAddsTheKeyTypedInTheEditor() throws Exception {
		ITextEditor editor = openUse();
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// typed, not saved: only the reconciler reports it
		int offset = USE.indexOf("missing"); //$NON-NLS-1$
		// offset + 1 below falls inside "typed", the replaced text.
		document.replace(offset, "missing".length(), "typed"); //$NON-NLS-1$ //$NON-NLS-2$
		NewKeyCompletionProposal proposal = waitForProposal(editor, offset + 1, NewKeyCompletionProposal.class);
		assertEquals("Add the key 'typed' to the resource bundle", proposal.getDisplayString()); //$NON-NLS-1$

		// The key is passed as null, so the proposal's own key "typed" is kept. The value must
		// reach the model, the saved base file and the call site, and the problem annotation must
		// go within 10 s.
		assertTrue(apply(editor, proposal, null, "Typed")); //$NON-NLS-1$
		assertEquals("Typed", fModel.getRow("typed").getColumnValue("-")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(read(fBase).contains("typed=Typed")); //$NON-NLS-1$
		assertTrue(document.get().contains("getString(\"typed\")")); //$NON-NLS-1$
		assertTrue("problem stays", TestUtil.waitUntil(() -> !hasProblem(editor, "\"typed\""), 10000)); //$NON-NLS-1$
	}

	@Test
	public void quickFixOffersToAddAMissingKeyOnce() throws Exception {
		// The build adds a marker for "missing" next to the reconciler's annotation, so the two
		// are seen together, yet exactly one Add the key proposal is expected.
		build();
		ITextEditor editor = openUse();
		int offset = USE.indexOf("missing") + 1; //$NON-NLS-1$
		waitForProposal(editor, offset, NewKeyCompletionProposal.class);
		List<String> adds = new ArrayList<String>();
		for (IJavaCompletionProposal proposal : proposals(editor, offset)) {
			if (proposal.getDisplayString().startsWith("Add the key")) { //$NON-NLS-1$
				adds.add(proposal.getDisplayString());
			}
		}
		assertEquals(Arrays.asList("Add the key 'missing' to the resource bundle"), adds); //$NON-NLS-1$
	}

	@Test
	public void quickAssistAddsANewKeyForAName() throws Exception {
		ITextEditor editor = openUse();
		NewKeyCompletionProposal proposal = waitForProposal(editor, USE.indexOf("(name)") + 2, //$NON-NLS-1$
				NewKeyCompletionProposal.class);
		// On the non-literal argument name, the proposal carries no key and the dialog must be
		// given one.
		assertNull(proposal.getKey());

		// a taken key: OK and Ctrl+Enter in the message are refused
		assertFalse(apply(editor, proposal, "key1", "Taken")); //$NON-NLS-1$ //$NON-NLS-2$
		// The refused attempt left the existing value of key1 unchanged.
		assertEquals("Value 1", fModel.getRow("key1").getColumnValue("-")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(apply(editor, proposal, "fresh", "Fresh")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(read(fBase).contains("fresh=Fresh")); //$NON-NLS-1$
		// Applying replaces the argument name with the literal of the new key.
		assertTrue(document(editor).get().contains("Messages.getString(\"fresh\");")); //$NON-NLS-1$
	}

	@Test
	public void quickAssistDuplicatesAnExistingKey() throws Exception {
		ITextEditor editor = openUse();
		// The offset lies inside the key1 literal. Given only the key key2 and no value, the copy
		// must take key1's values, the German "Wert 1" among them, keep key1, and switch this call
		// site to key2.
		DuplicateKeyCompletionProposal proposal = waitForProposal(editor, USE.indexOf("\"key1\"") + 2, //$NON-NLS-1$
				DuplicateKeyCompletionProposal.class);

		assertTrue(apply(editor, proposal, "key2", null)); //$NON-NLS-1$
		assertEquals("Wert 1", fModel.getRow("key2").getColumnValue(java.util.Locale.GERMAN)); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(fModel.getRow("key1")); //$NON-NLS-1$
		assertTrue(document(editor).get().contains("String a = Messages.getString(\"key2\");")); //$NON-NLS-1$
	}

	@Test
	public void hyperlinkOnKeyArgumentOpensTheBundle() throws Exception {
		ITextEditor editor = openUse();
		JIntoHyperlinkDetector detector = new JIntoHyperlinkDetector();
		detector.setContext(editor);
		ISourceViewer viewer = viewer(editor);
		// No link on the Supplier type or on the plain literal "x"; on key1 there is one
		// JIntoHyperlink, and its region starts at the opening quote.
		assertNull(detector.detectHyperlinks(viewer, new Region(USE.indexOf("Supplier<"), 0), false)); //$NON-NLS-1$
		assertNull(detector.detectHyperlinks(viewer, new Region(USE.indexOf("\"x\""), 0), false)); //$NON-NLS-1$
		IHyperlink[] links = detector.detectHyperlinks(viewer, new Region(USE.indexOf("key1") + 1, 0), false); //$NON-NLS-1$
		assertEquals(1, links.length);
		assertTrue(links[0] instanceof JIntoHyperlink);
		assertEquals(USE.indexOf("\"key1\""), links[0].getHyperlinkRegion().getOffset()); //$NON-NLS-1$

		links[0].open();
		// The editor may open later, so the test waits up to 10 s for a ResourceEditor and then
		// expects it to show the same model as fModel.
		TestUtil.waitUntil(() -> page().getActiveEditor() instanceof ResourceEditor, 10000);
		assertEquals(fModel, ((ResourceEditor) page().getActiveEditor()).getResourceDataModel());
	}

	@Test
	public void hyperlinkOnAKeyTheBundleLacksSaysSoInTheStatusLine() throws Exception {
		ITextEditor editor = openUse();
		JIntoHyperlinkDetector detector = new JIntoHyperlinkDetector();
		detector.setContext(editor);
		// Opening the link on a key the bundle lacks must show the message in a CLabel of the
		// status line rather than open the bundle.
		detector.detectHyperlinks(viewer(editor), new Region(USE.indexOf("missing") + 1, 0), false)[0].open(); //$NON-NLS-1$
		Shell shell = editor.getSite().getShell();
		assertTrue(TestUtil.waitUntil(() -> TestUtil.find(shell, CLabel.class,
				label -> "The key 'missing' was not found.".equals(label.getText())) != null, 10000)); //$NON-NLS-1$
	}

	private IMarker[] build() throws Exception {
		// A full build, then waiting for jobs, so the markers read below are complete; only the
		// JInto Java problem type on Use.java itself counts.
		fProject.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
		TestUtil.waitForJobs();
		return fUse.findMarkers("de.alvivik.jinto.core.java.problem", false, IResource.DEPTH_ZERO); //$NON-NLS-1$
	}

	private ITextEditor openUse() throws Exception {
		// The Java editor id is given explicitly, so the reconciler, annotations and quick assists
		// of the Java editor run.
		ITextEditor editor = (ITextEditor) IDE.openEditor(page(), fUse, "org.eclipse.jdt.ui.CompilationUnitEditor"); //$NON-NLS-1$
		TestUtil.waitForJobs();
		return editor;
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static ISourceViewer viewer(ITextEditor editor) {
		// The cast relies on the Java editor answering ITextOperationTarget with its source
		// viewer.
		return (ISourceViewer) editor.getAdapter(ITextOperationTarget.class);
	}

	private static IDocument document(ITextEditor editor) {
		return editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

	private static String read(IFile file) throws Exception {
		// true forces reading even if the file is out of sync with the file system; ISO-8859-1
		// keeps one char per byte.
		try (java.io.InputStream in = file.getContents(true)) {
			return new String(in.readAllBytes(), "ISO-8859-1"); //$NON-NLS-1$
		}
	}

	/** Waits for the one proposal of the type among the proposals of Ctrl+1 at the offset. */
	private static <T> T waitForProposal(ITextEditor editor, int offset, Class<T> type) {
		List<T> found = new ArrayList<T>();
		TestUtil.waitUntil(() -> {
			// Cleared on each poll, so retries don't pile up duplicates; after up to 15 s exactly
			// one proposal of the type must remain.
			found.clear();
			for (IJavaCompletionProposal proposal : proposals(editor, offset)) {
				if (type.isInstance(proposal)) {
					found.add(type.cast(proposal));
				}
			}
			return !found.isEmpty();
		}, 15000);
		assertEquals(1, found.size());
		return found.get(0);
	}

	/**
	 * The proposals of Ctrl+1 at the offset, collected as the Java editor collects them: quick fixes
	 * for the problem annotations there and quick assists.
	 */
	private static List<IJavaCompletionProposal> proposals(ITextEditor editor, int offset) {
		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		List<Annotation> annotations = new ArrayList<Annotation>();
		Iterator<Annotation> it = model.getAnnotationIterator();
		while (it.hasNext()) {
			Annotation annotation = it.next();
			// Only annotations covering the offset are passed on, as Ctrl+1 considers those at the
			// caret.
			if (model.getPosition(annotation).includes(offset)) {
				annotations.add(annotation);
			}
		}
		List<IJavaCompletionProposal> proposals = new ArrayList<IJavaCompletionProposal>();
		// The working copy holds the unsaved editor content, so proposals see typed text.
		ICompilationUnit unit = JavaUI.getWorkingCopyManager().getWorkingCopy(editor.getEditorInput());
		// The two true flags ask for both quick fixes and quick assists, which fill the given
		// list.
		JavaCorrectionProcessor.collectProposals(new AssistContext(unit, viewer(editor), editor, offset, 0), model,
				annotations.toArray(new Annotation[annotations.size()]), true, true, proposals);
		return proposals;
	}

	private static boolean hasProblem(ITextEditor editor, String text) {
		Iterator<Annotation> it = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput())
				.getAnnotationIterator();
		while (it.hasNext()) {
			// Annotations may have no text, hence the null check.
			String annotationText = it.next().getText();
			if (annotationText != null && annotationText.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the proposal as the quick assist popup does; in the dialog it opens it enters the key
	 * and the first value (when not null) and presses OK; it tells whether OK was enabled.
	 */
	private static boolean apply(ITextEditor editor, ICompletionProposal proposal, String key, String value) {
		// The dialog the proposal opens runs its own event loop, so apply blocks until it closes.
		// A timer polls every 200 ms for a shell whose data is AddNewKeyDialog and fills it, and
		// the one-element array carries the OK result back out of the callback.
		Display display = Display.getCurrent();
		boolean[] pressed = new boolean[1];
		display.timerExec(200, new Runnable() {

			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof AddNewKeyDialog) {
						// after the work the dialog queued when it opened
						display.asyncExec(() -> fill(shell, key, value, pressed));
						return;
					}
				}
				// Rescheduled until the dialog's shell exists.
				display.timerExec(200, this);
			}
		});
		((ICompletionProposalExtension2) proposal).apply(viewer(editor), (char) 0, 0, 0);
		return pressed[0];
	}

	private static void fill(Shell shell, String key, String value, boolean[] pressed) {
		List<Control> controls = new ArrayList<Control>();
		TestUtil.collect(shell, controls);
		for (Control control : controls) {
			// The single-line text gets the key; selecting table row 0 and firing Selection
			// prepares the value entry.
			if (key != null && control instanceof Text && (control.getStyle() & SWT.MULTI) == 0) {
				((Text) control).setText(key);
			}
			if (value != null && control instanceof Table) {
				((Table) control).setSelection(0);
				control.notifyListeners(SWT.Selection, new Event());
			}
		}
		for (Control control : controls) {
			// Values are written in a second pass, after the table selection events, so the value
			// is set after any change those events make.
			if (value != null && control instanceof Text && (control.getStyle() & SWT.MULTI) != 0) {
				((Text) control).setText(value);
			}
		}
		Button ok = shell.getDefaultButton();
		// OK's enabled state is recorded first, because it is the answer the caller asserts.
		pressed[0] = ok.isEnabled();
		if (pressed[0]) {
			ok.notifyListeners(SWT.Selection, new Event());
		} else {
			// Ctrl+Enter in the message text does not pass the disabled OK either
			Event ctrlEnter = new Event();
			ctrlEnter.stateMask = SWT.CTRL;
			ctrlEnter.character = SWT.CR;
			// Ctrl+Enter goes to the multi-line message text; if the dialog is still open
			// afterwards it is closed, so apply returns.
			TestUtil.find(shell, Text.class, text -> (text.getStyle() & SWT.MULTI) != 0).notifyListeners(SWT.KeyDown, ctrlEnter);
			if (!shell.isDisposed()) {
				shell.close();
			}
		}
	}
}
