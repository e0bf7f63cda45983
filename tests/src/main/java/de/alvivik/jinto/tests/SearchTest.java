/*
 * Integration tests that build a Java project whose accessor configuration links the bundle
 * p.texts to the call Texts.get(key), then run general and reference searches over several scopes
 * and check the elements and offsets found. The @BeforeClass method creates the shared project,
 * files, model and configuration that every test reads, and tests that add a file or project
 * delete it in a finally block. Each search starts through NewSearchUI in the background and is
 * followed by TestUtil.waitForJobs, so the asserts see a finished query. The search page test
 * drives ResourceSearch through a proxy container and finds its query by comparing the query lists
 * before and after.
 */
package de.alvivik.jinto.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;
import de.alvivik.jinto.core.model.ResourceBundleManager;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.search.JIntoSearchQuery;
import de.alvivik.jinto.ui.search.JIntoSearchScope;
import de.alvivik.jinto.ui.search.ResourceSearch;
import de.alvivik.jinto.ui.search.general.GeneralMatchAdditional;
import de.alvivik.jinto.ui.search.general.GeneralSearchRequestorAndResult;
import de.alvivik.jinto.ui.search.reference.ReferenceSearchRequestorAndResult;

/** The searches as the search page runs them, on a Java project with a configured accessor. */
public class SearchTest {

	/**
	 * Four calls to the accessor: a literal key the bundle defines, a constant holding that same
	 * key, a literal key the bundle lacks, and a parameter whose value cannot be known. The offset
	 * helper searches this string, so the call texts the tests ask for must stay unique in it; for
	 * example, offset("Texts.get(k)") is the start of the fourth call.
	 */
	private static final String CLIENT = "package p;\npublic class Client {\n" //$NON-NLS-1$
		+ "\tstatic final String KEY = \"used\";\n\tvoid run(String k) {\n" //$NON-NLS-1$
		+ "\t\tTexts.get(\"used\");\n\t\tTexts.get(KEY);\n\t\tTexts.get(\"undefined\");\n\t\tTexts.get(k);\n\t}\n}\n"; //$NON-NLS-1$

	private static IJavaProject project;
	/**
	 * otherBundleFile is a bundle that no configuration entry names, used only by
	 * unconfiguredBundleIsNotSearched.
	 */
	private static IFile accessorFile, clientFile, bundleFile, otherBundleFile;
	private static ResourceBundleModel model;
	private static ResourceBundleReference reference;
	private static AccessorConfiguration configuration;

	@BeforeClass
	public static void createProject() throws Exception {
		// configuredProject already wrote Texts.java, Client.java and texts.properties, so getFile
		// only takes handles to them, while the other bundle is created here and left out of the
		// configuration.
		project = configuredProject("search"); //$NON-NLS-1$
		IProject p = project.getProject();
		accessorFile = p.getFile("src/p/Texts.java"); //$NON-NLS-1$
		clientFile = p.getFile("src/p/Client.java"); //$NON-NLS-1$
		bundleFile = p.getFile("src/p/texts.properties"); //$NON-NLS-1$
		otherBundleFile = TestUtil.createFile(p, "src/p/other.properties", "used=Used\n"); //$NON-NLS-1$ //$NON-NLS-2$
		model = ResourceBundleManager.createForFile(bundleFile, false);
		configuration = AccessorConfigurationManager.getInstance().getAccessorConfiguration(project);
		reference = configuration.getResourceBundleReferences().get(0);
	}

	/** A Java project with the accessor configuration: p.texts is read through Texts.get(key). */
	private static IJavaProject configuredProject(String name) throws Exception {
		IProject p = TestUtil.createProject(name);
		IProjectDescription description = p.getDescription();
		// Without the Java nature, JavaCore.create would not give a usable Java project and
		// findType below could not resolve p.Texts.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		p.setDescription(description, null);
		TestUtil.createFile(p, "src/p/Texts.java", //$NON-NLS-1$
			"package p;\npublic class Texts {\n\tpublic static String get(String key) { return key; }\n}\n"); //$NON-NLS-1$
		TestUtil.createFile(p, "src/p/Client.java", CLIENT); //$NON-NLS-1$
		IFile bundle = TestUtil.createFile(p, "src/p/texts.properties", "used=Used\nunused=Unused\n"); //$NON-NLS-1$ //$NON-NLS-2$
		IJavaProject javaProject = JavaCore.create(p);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(p.getFullPath().append("src")), //$NON-NLS-1$
			JavaRuntime.getDefaultJREContainerEntry() }, p.getFullPath().append("bin"), null); //$NON-NLS-1$

		ResourceBundleReference bundleReference = new ResourceBundleReference(ResourceBundleManager.createForFile(bundle, true));
		ClassReference accessor = new ClassReference(bundleReference, javaProject.findType("p.Texts")); //$NON-NLS-1$
		MethodReference method = new MethodReference(accessor, "get", //$NON-NLS-1$
			Collections.singletonList(new String[] { "java.lang.String", "key" })); //$NON-NLS-1$ //$NON-NLS-2$
		method.setSelectedParameter(method.getParameter(0));
		accessor.getMethodReferences().add(method);
		bundleReference.setAccessorClasses(new LinkedList<ClassReference>(Arrays.asList(accessor)));
		AccessorConfiguration config = AccessorConfigurationManager.getInstance().getAccessorConfiguration(javaProject);
		// Only this one bundle reference is saved, and validate must report OK, or every search
		// test would run on a broken configuration.
		AccessorConfigurationManager.getInstance().save(config, new LinkedList<ResourceBundleReference>(Arrays.asList(bundleReference)));
		assertTrue(config.validate().isOK());
		// Waiting here lets the jobs started by saving finish before any test searches.
		TestUtil.waitForJobs();
		return javaProject;
	}

	/**
	 * The active workbench window serves as the runnable context that every scope factory and the
	 * search page container need.
	 */
	private static IRunnableContext context() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/** Runs the query in the background, as ResourceSearch.performAction does, and waits for it. */
	private static void search(JIntoSearchScope scope, AbstractTextSearchResult result) {
		// The query gets the shared reference and configuration, so every search here runs against
		// p.texts.
		NewSearchUI.runQueryInBackground(new JIntoSearchQuery(reference, configuration, scope, result));
		TestUtil.waitForJobs();
	}

	/**
	 * Returns -1 when the call text is absent from CLIENT, and no match offset would then equal
	 * it.
	 */
	private static int offset(String call) {
		return CLIENT.indexOf(call);
	}

	@Test
	public void generalSearchFindsUndefinedIndeterminableAndUnusedKeys() {
		GeneralSearchRequestorAndResult result = new GeneralSearchRequestorAndResult(model, true, true, true, "workspace"); //$NON-NLS-1$
		search(JIntoSearchScope.createWorkspaceScope(context()), result);

		Map<String, GeneralMatchAdditional> found = new TreeMap<String, GeneralMatchAdditional>();
		for (Object element : result.getElements()) {
			GeneralMatchAdditional match = (GeneralMatchAdditional) element;
			Object object = match.getObject();
			found.put(match.getCategoryID() + ":" //$NON-NLS-1$
				+ (object instanceof IJavaElement ? ((IJavaElement) object).getElementName() : object), match);
		}
		// Category 0 holds the undefined key in run and 1 the call on k whose key cannot be known;
		// 2 holds the bundle key unused, while used appears nowhere because both the literal and
		// KEY resolve to it.
		assertEquals(Arrays.asList("0:run", "1:run", "2:unused"), new ArrayList<String>(found.keySet())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(offset("Texts.get(\"undefined\")"), result.getMatches(found.get("0:run"))[0].getOffset()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(offset("Texts.get(k)"), result.getMatches(found.get("1:run"))[0].getOffset()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(bundleFile, found.get("2:unused").getReferencedFile()); //$NON-NLS-1$
		// the result page asks with elements of its own
		assertEquals(1, result.getMatches(new GeneralMatchAdditional(GeneralMatchAdditional.UNDEFINED_KEYS_CATEGORY,
			(IJavaElement) found.get("0:run").getObject())).length); //$NON-NLS-1$
	}

	@Test
	public void referenceSearchFindsTheCallsWithTheKey() {
		// Reference search for key used in bundle p.texts, over the whole workspace.
		ReferenceSearchRequestorAndResult result = new ReferenceSearchRequestorAndResult("used", "p.texts", "workspace"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		search(JIntoSearchScope.createWorkspaceScope(context()), result);

		// Both matching calls lie in the method run, so the result has one element that holds two
		// matches.
		assertEquals(1, result.getElements().length);
		assertEquals("run", ((IJavaElement) result.getElements()[0]).getElementName()); //$NON-NLS-1$
		List<Integer> offsets = new ArrayList<Integer>();
		for (Match match : result.getMatches(result.getElements()[0])) {
			offsets.add(match.getOffset());
		}
		// Sorting makes the check independent of match order; the literal call comes before the
		// KEY call in CLIENT, so the expected list is in that order.
		Collections.sort(offsets);
		assertEquals(Arrays.asList(offset("Texts.get(\"used\")"), offset("Texts.get(KEY)")), offsets); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void referenceSearchFoldsANumberConstantAndPassesAnUnresolvedName() throws Exception {
		// N is 1, so "used" + N folds to the key used1, while Missing.KEY names a type that does
		// not exist.
		IFile numbered = TestUtil.createFile(project.getProject(), "src/p/Numbered.java", "package p;\nclass Numbered {\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "\tstatic final int N = 1;\n\tvoid run() {\n\t\tTexts.get(Missing.KEY);\n\t\tTexts.get(\"used\" + N);\n\t}\n}\n"); //$NON-NLS-1$
		try {
			ReferenceSearchRequestorAndResult result = new ReferenceSearchRequestorAndResult("used1", "p.texts", "workspace"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			search(JIntoSearchScope.createWorkspaceScope(context()), result);
			// Exactly one match: the folded concatenation, since the call with the unresolved name
			// adds none.
			assertEquals(1, result.getMatchCount());
		} finally {
			// Removing the file keeps its calls out of the workspace searches of the other tests.
			numbered.delete(true, null);
		}
	}

	@Test
	public void searchPageSearchesTheBundleOfTheProjectOfTheSelectedFile() throws Exception {
		// A second project with the same layout, so both hold src/p/texts.properties and the page
		// has to pick the bundle of the project the selected file belongs to.
		IJavaProject second = configuredProject("search2"); //$NON-NLS-1$
		try {
			for (IJavaProject entered : new IJavaProject[] { project, second }) {
				IFile selected = entered.getProject().getFile("src/p/texts.properties"); //$NON-NLS-1$
				Shell shell = new Shell();
				ResourceSearch page = new ResourceSearch();
				// The proxy container answers just the selection, runnable context and scope; any
				// other method returns null.
				page.setContainer((ISearchPageContainer) Proxy.newProxyInstance(SearchTest.class.getClassLoader(),
					new Class<?>[] { ISearchPageContainer.class }, (proxy, method, args) -> {
						switch (method.getName()) {
						case "getSelection": return new StructuredSelection(selected); //$NON-NLS-1$
						case "getRunnableContext": return context(); //$NON-NLS-1$
						case "getSelectedScope": return ISearchPageContainer.WORKSPACE_SCOPE; //$NON-NLS-1$
						default: return null;
						}
					}));
				page.createControl(shell);
				List<Control> controls = new ArrayList<Control>();
				TestUtil.collect(shell, controls);
				List<Button> buttons = new ArrayList<Button>();
				for (Control control : controls) {
					// Check boxes and radio buttons are collected in widget tree order, so
					// buttons.get(0) is the first of them on the page.
					if (control instanceof Button && (control.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
						buttons.add((Button) control);
					}
				}
				for (Button button : buttons) { // general search for all kinds of keys
					// Every check box is turned on, and of the radio buttons only the first stays
					// selected.
					button.setSelection((button.getStyle() & SWT.CHECK) != 0 || button == buttons.get(0));
				}
				List<ISearchQuery> before = Arrays.asList(NewSearchUI.getQueries());
				assertTrue(page.performAction());
				TestUtil.waitForJobs();
				shell.dispose();
				GeneralSearchRequestorAndResult result = null;
				for (ISearchQuery query : NewSearchUI.getQueries()) {
					if (!before.contains(query)) {
						result = (GeneralSearchRequestorAndResult) query.getSearchResult();
					}
				}
				// Three elements, as in the general search test: one undefined key, one key that
				// cannot be known, one unused key.
				assertEquals(3, result.getElements().length);
				for (Object element : result.getElements()) {
					GeneralMatchAdditional match = (GeneralMatchAdditional) element;
					// Java elements belong to the entered project through their Java project,
					// unused keys through their referenced bundle file.
					assertEquals(entered.getProject(), match.getObject() instanceof IJavaElement
						? ((IJavaElement) match.getObject()).getJavaProject().getProject() : match.getReferencedFile().getProject());
				}
			}
		} finally {
			// Deletes the second project together with its contents, so later tests see only the
			// shared one.
			second.getProject().delete(true, true, null);
		}
	}

	@Test
	public void scopesHoldTheJavaElementsOfTheirKind() {
		// JavaCore.create on a .java file gives its compilation unit, which is what the scopes
		// hold.
		IJavaElement accessor = JavaCore.create(accessorFile);
		IJavaElement client = JavaCore.create(clientFile);
		// The workspace scope may hold other projects too, so the check is only that it contains
		// the shared one.
		assertTrue(Arrays.asList(JIntoSearchScope.createWorkspaceScope(context()).getRootElements()).contains(project));
		// Selecting the bundle file gives a project scope with just the Java project that contains
		// it.
		assertArrayEquals(new IJavaElement[] { project },
			JIntoSearchScope.createSelectedProjectsScope(new StructuredSelection(bundleFile), context()).getRootElements());
		IWorkingSet workingSet = PlatformUI.getWorkbench().getWorkingSetManager().createWorkingSet("search", new IAdaptable[] { client }); //$NON-NLS-1$
		assertArrayEquals(new IJavaElement[] { client },
			JIntoSearchScope.createWorkingSetScope(new IWorkingSet[] { workingSet }, context()).getRootElements());
		// From a selection of the accessor and the bundle file, only the accessor unit becomes a
		// root, as the properties file has no Java element.
		JIntoSearchScope selection = JIntoSearchScope.createSelectionScope(new StructuredSelection(new Object[] { accessorFile, bundleFile }), context());
		assertArrayEquals(new IJavaElement[] { accessor }, selection.getRootElements());

		// the accessor alone holds no calls
		ReferenceSearchRequestorAndResult result = new ReferenceSearchRequestorAndResult("used", "p.texts", "selection"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Texts.java holds no call to Texts.get, so searching only it finds nothing.
		search(selection, result);
		assertEquals(0, result.getMatchCount());
	}

	@Test
	public void unconfiguredBundleIsNotSearched() throws Exception {
		// the page finds no reference for a bundle missing in the configuration
		ResourceBundleModel other = ResourceBundleManager.createForFile(otherBundleFile, true);
		// otherBundleFile is not in the configuration, so the query below gets a null reference.
		GeneralSearchRequestorAndResult result = new GeneralSearchRequestorAndResult(other, true, true, true, "workspace"); //$NON-NLS-1$
		// run is called directly here, not in the background, so its status can be checked.
		JIntoSearchQuery query = new JIntoSearchQuery(null, configuration, JIntoSearchScope.createWorkspaceScope(context()), result);
		assertEquals(IStatus.ERROR, query.run(new NullProgressMonitor()).getSeverity());
		assertEquals(0, result.getMatchCount());
	}
}
