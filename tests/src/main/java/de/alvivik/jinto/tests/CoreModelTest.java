/*
 * Tests the resource bundle model against real workspace files. setUp writes the base, German and
 * Austrian files of the bundle Messages, plus an unrelated Other file, each in its own charset. It
 * then loads one model from the German file and records every listener callback in fEvents as a
 * short string. The tests read values, save and reload, run the add, modify and remove operations
 * with undo and redo through the shared operation history, and check which file names belong to
 * the bundle. Comparing fEvents to an exact list checks both which events fire and in what order.
 */
package de.alvivik.jinto.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.alvivik.jinto.core.JIntoBundleMarker;
import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.AddRowOperation;
import de.alvivik.jinto.core.model.IResourceBundleListener;
import de.alvivik.jinto.core.model.ModifyRowKeyOperation;
import de.alvivik.jinto.core.model.ModifyRowValueOperation;
import de.alvivik.jinto.core.model.RemoveRowOperation;
import de.alvivik.jinto.core.model.ResourceBundleManager;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The resource bundle model on real files: read, save, undoable operations, and the rules below.
 */
public class CoreModelTest {

    private IProject fProject;
    private ResourceBundleModel fModel;
    /**
     * Each callback appends one line such as "added newKey" or "key greeting>hello"; the tests
     * assert the list empty or equal to an exact sequence, so every change must fire exactly one
     * callback, in order.
     */
    private List<String> fEvents = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // A new project per test: ResourceBundleManager keeps its models for the session.
        fProject = TestUtil.createProject("CoreModelTest" + System.nanoTime());
        // In the file, path is C:\\temp and multi is one\ntwo, which properties parsing reads as
        // C:\temp and a real line break; onlyBase has a value only here, because the German file
        // gives it an empty one.
        createFile("Messages.properties", "greeting=Hello\npath=C:\\\\temp\nmulti=one\\ntwo\nonlyBase=base\n", "ISO-8859-1");
        // Written in UTF-8 and marked so by createFile, so the model must decode by the file
        // charset to get the ü and ß back.
        createFile("Messages_de.properties", "greeting=Gr\u00fc\u00dfe\nonlyBase=\n", "UTF-8");
        createFile("Messages_de_AT.properties", "greeting=Servus\n", "ISO-8859-1");
        // Shares the key greeting but has another base name, so it must not become a column of the
        // model.
        createFile("Other.properties", "greeting=Other\n", "ISO-8859-1");
        // Loading from the German file rather than the base checks that any file of the bundle
        // finds its siblings; the same model object is expected back for the base file at 307.
        fModel = ResourceBundleManager.createForFile(fProject.getFile("Messages_de.properties"), true);
        fModel.addListener(new IResourceBundleListener() {
            public void rowAdded(String key, ResourceRow row) { fEvents.add("added " + key); }
            public void rowRemoved(String key, ResourceRow row) { fEvents.add("removed " + key); }
            public void rowKeyChanged(String oldKey, String newKey, ResourceRow row) { fEvents.add("key " + oldKey + ">" + newKey); }
            public void rowValueChanged(ResourceRow row, String column, String value) { fEvents.add("value " + row.getKey() + " " + column); }
            public void columnAdded(String column) { fEvents.add("column+ " + column); }
            public void columnRemoved(String column) { fEvents.add("column- " + column); }
        });
    }

    @After
    public void tearDown() throws Exception {
        fProject.delete(true, true, null);
    }

    /**
     * Encodes the content in the given charset and records that charset on the file, so the bytes
     * and the file's declared encoding agree.
     */
    private IFile createFile(String name, String content, String charset) throws Exception {
        IFile file = fProject.getFile(name);
        file.create(new ByteArrayInputStream(content.getBytes(charset)), true, null);
        file.setCharset(charset, null);
        return file;
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the raw saved text, such as a leading '#' or
     * escapes, can be checked without charset decoding.
     */
    private String read(String name) throws Exception {
        InputStream in = fProject.getFile(name).getContents();
        try {
            return new String(in.readAllBytes(), "ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /**
     * Parses the saved file with the JDK PropertyResourceBundle, independently of the model's
     * reader, and gives null for an absent key so a missing key can be told apart from an empty
     * value.
     */
    private String bundleValue(String name, String key) throws Exception {
        InputStream in = fProject.getFile(name).getContents();
        try {
            PropertyResourceBundle bundle = new PropertyResourceBundle(in);
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } finally {
            in.close();
        }
    }

    @Test
    public void readsAllFilesOfTheBundleIntoOneModel() throws Exception {
        // Three files, in the order base, German, German (Austria); Other.properties is not
        // counted, and the column keys are these display labels, "-" for the base.
        assertEquals(3, fModel.getResourceFileCount());
        assertEquals("-", fModel.getResourceFile(0).getResourceKey());
        assertEquals("German", fModel.getResourceFile(1).getResourceKey());
        assertEquals("German (Austria)", fModel.getResourceFile(2).getResourceKey());
        assertEquals("Gr\u00fc\u00dfe", fModel.getRow("greeting").getColumnValue("German"));
        assertEquals("Servus", fModel.getRow("greeting").getColumnValue("German (Austria)"));
        // Held in the label-escaped form.
        assertEquals("C:\\\\temp", fModel.getRow("path").getColumnValue("-"));
        assertEquals("one\\ntwo", fModel.getRow("multi").getColumnValue("-"));
        // The rows are the union of keys over all files: greeting, path, multi and onlyBase.
        assertEquals(4, fModel.getRowCount());
        assertSame(fModel, ResourceBundleManager.createForFile(fProject.getFile("Messages.properties"), false));
        // a file that holds only a byte order mark is empty
        createFile("Empty.properties", "\ufeff", "UTF-8");
        assertEquals(0, ResourceBundleManager.createForFile(fProject.getFile("Empty.properties"), true).getRowCount());
    }

    @Test
    public void savesAndReloads() throws Exception {
        // The test expects this call, the saves and the reload to leave fEvents empty, so with
        // false no listener is notified.
        fModel.getRow("greeting").setColumnValue("German (Austria)", "Gr\u00fc\u00df Gott", false);

        // With both flags true, the German file starts with a comment line and the Austrian file
        // gets multi with an empty value although it never had it; the base file's escapes
        // round-trip to C:\temp and a real newline.
        fModel.save(new NullProgressMonitor(), true, true);
        assertTrue(read("Messages_de.properties").startsWith("#"));
        assertEquals("", bundleValue("Messages_de_AT.properties", "multi"));
        assertEquals("C:\\temp", bundleValue("Messages.properties", "path"));
        assertEquals("one\ntwo", bundleValue("Messages.properties", "multi"));
        assertEquals("Gr\u00fc\u00df Gott", bundleValue("Messages_de_AT.properties", "greeting"));

        // With both flags false, the file starts directly with a key and keys without a value are
        // left out: onlyBase, empty in German, and multi, absent in Austrian, are not written.
        fModel.save(new NullProgressMonitor(), false, false);
        assertTrue(read("Messages_de.properties").startsWith("greeting="));
        assertNull(bundleValue("Messages_de.properties", "onlyBase"));
        assertNull(bundleValue("Messages_de_AT.properties", "multi"));

        // Reloading from disk gives the saved Austrian value and the same escaped values and row
        // count as before.
        fModel.load();
        assertEquals("Gr\u00fc\u00df Gott", fModel.getRow("greeting").getColumnValue("German (Austria)"));
        assertEquals("Gr\u00fc\u00dfe", fModel.getRow("greeting").getColumnValue("German"));
        assertEquals("C:\\\\temp", fModel.getRow("path").getColumnValue("-"));
        assertEquals("one\\ntwo", fModel.getRow("multi").getColumnValue("-"));
        assertEquals(4, fModel.getRowCount());
        assertTrue(fEvents.isEmpty());
    }

    /**
     * Executes, undoes and redoes on the model's undo context, each step reporting OK, so the
     * operation ends up applied and emits three rounds of events.
     */
    private void executeUndoRedo(IUndoableOperation operation) throws Exception {
        IOperationHistory history = OperationHistoryFactory.getOperationHistory();
        assertTrue(history.execute(operation, null, null).isOK());
        assertTrue(history.undo(fModel.getUndoContext(), null, null).isOK());
        assertTrue(history.redo(fModel.getUndoContext(), null, null).isOK());
    }

    @Test
    public void operationsExecuteUndoAndRedo() throws Exception {
        executeUndoRedo(new AddRowOperation(fModel, "newKey"));
        assertTrue(fModel.getRow("newKey") != null);

        ResourceRow row = fModel.getRow("greeting");
        // With the extra undo below, four value events result: execute, undo, redo, undo; the row
        // object is changed in place.
        executeUndoRedo(new ModifyRowValueOperation(fModel, row, "German", "Hallo"));
        assertEquals("Hallo", row.getColumnValue("German"));
        OperationHistoryFactory.getOperationHistory().undo(fModel.getUndoContext(), null, null);
        assertEquals("Gr\u00fc\u00dfe", row.getColumnValue("German"));

        // A rename keeps the same ResourceRow instance under the new key.
        executeUndoRedo(new ModifyRowKeyOperation(fModel, "greeting", "hello"));
        assertSame(row, fModel.getRow("hello"));
        assertNull(fModel.getRow("greeting"));

        ResourceRow path = fModel.getRow("path");
        IOperationHistory history = OperationHistoryFactory.getOperationHistory();
        // Undoing a removal puts back the identical row instance, with a removed and then an added
        // event.
        history.execute(new RemoveRowOperation(fModel, "path"), null, null);
        assertNull(fModel.getRow("path"));
        history.undo(fModel.getUndoContext(), null, null);
        assertSame(path, fModel.getRow("path"));

        assertEquals(List.of("added newKey", "removed newKey", "added newKey",
                "value greeting German", "value greeting German", "value greeting German", "value greeting German",
                "key greeting>hello", "key hello>greeting", "key greeting>hello",
                "removed path", "added path"), fEvents);

        // undo of a removal that asked for a key the model lacks reports an error
        history.execute(new RemoveRowOperation(fModel, new String[] {"path", "absent"}), null, null);
        // The removal named the key "absent", which the model lacks; its undo must fail with a
        // JIntoCore ERROR status.
        IStatus undone = history.undo(fModel.getUndoContext(), null, null);
        assertEquals(IStatus.ERROR, undone.getSeverity());
        assertEquals(JIntoCore.getID(), undone.getPlugin());
    }

    @Test
    public void matchesOnlyFilesOfTheBundle() {
        // The base file has no locale info and de_AT gives that Locale; a different or longer base
        // name, the codes xx and XX, or a non-.properties extension all give null.
        assertNull(ResourceBundleManager.checkAndGetMatchingFile("Messages", fProject.getFile("Messages.properties")).getLocaleInfos());
        assertEquals(new Locale("de", "AT"), ResourceBundleManager.checkAndGetMatchingFile("Messages", fProject.getFile("Messages_de_AT.properties")).getLocaleInfos());
        for (String name : new String[] {"Other.properties", "MessagesX.properties", "MessagesX_de.properties", "Messages_xx.properties", "Messages_de_XX.properties", "Messages_de.txt"}) {
            assertNull(name, ResourceBundleManager.checkAndGetMatchingFile("Messages", fProject.getFile(name)));
        }
    }

    @Test
    public void emptyValueFallsBackToParentLocale() {
        // onlyBase is empty in German and absent in Austrian, so the de_AT lookup passes the empty
        // German value and reaches the base value; once German has a value, that value wins.
        ResourceRow row = fModel.getRow("onlyBase");
        assertEquals("base", row.getColumnValue(new Locale("de", "AT")));
        row.setColumnValue("German", "de", false);
        assertEquals("de", row.getColumnValue(new Locale("de", "AT")));
    }

    @Test
    public void renameToTakenKeyIsRefused() throws Exception {
        // Renaming greeting to the taken key path fails with a JIntoCore ERROR status, leaves
        // greeting unchanged and fires no event.
        IStatus status = OperationHistoryFactory.getOperationHistory().execute(
                new ModifyRowKeyOperation(fModel, "greeting", "path"), null, null);
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertEquals(JIntoCore.getID(), status.getPlugin());
        assertEquals("Hello", fModel.getRow("greeting").getColumnValue("-"));
        assertTrue(fEvents.isEmpty());
    }

    @Test
    public void registersMarkerTypeAndPreferenceDefaults() throws Exception {
        // The JInto marker type must be registered as a subtype of the problem marker; the default
        // of the outline separator preference is expected to be 46.
        IMarker marker = fProject.getFile("Messages.properties").createMarker(JIntoBundleMarker.ID);
        assertTrue(marker.isSubtypeOf(IMarker.PROBLEM));
        assertEquals(46, JIntoCore.getDefaultPreferences().getInt(IPreferenceConstants.OUTLINE_SEPARATOR.key(), 0));
    }
}
