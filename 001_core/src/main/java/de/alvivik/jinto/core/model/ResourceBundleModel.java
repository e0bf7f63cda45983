package de.alvivik.jinto.core.model;

import de.alvivik.jinto.core.Util;
import de.alvivik.jinto.core.util.LocaleComparator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;

/**
 * In-memory model of one resource bundle: one column per properties file, one row per key. Keys
 * and values are held in the label-escaped form of Util.escapeForLabel. Created only by
 * ResourceBundleManager, which keeps one model per bundle.
 */
public class ResourceBundleModel {

    private String fName;
    private IStorage fSelectedStorage;
    private boolean fLoaded;
    private IUndoContext fUndoContext;
    /**
     * The files in LocaleComparator order of their locales, base file first: the column order.
     */
    private List<ResourceFile> fResourceFiles = new ArrayList<ResourceFile>();
    private Map<String, ResourceRow> fRows = new LinkedHashMap<String, ResourceRow>();
    private ListenerList<IResourceBundleListener> fListeners = new ListenerList<IResourceBundleListener>();

    /**
     * With load true, every file added afterwards is read at once; otherwise nothing is read until
     * load is called.
     */
    public ResourceBundleModel(String name, IStorage selectedStorage, boolean load) {
        this.fName = name;
        this.fSelectedStorage = selectedStorage;
        this.fLoaded = load;
        this.fUndoContext = new ObjectUndoContext(this);
    }

    public String getName() {
        return this.fName;
    }

    /**
     * "&lt;package&gt;.&lt;name&gt;", or just the name in the default package; with the project,
     * "&lt;project&gt;:&lt;package&gt;.&lt;name&gt;".
     */
    public String getFullyQualifiedName(boolean withProject) {
        String result = this.fName;
        IFile file = this.fSelectedStorage.getAdapter(IFile.class);
        if (file != null) {
            IJavaElement element = JavaCore.create(file.getParent());
            if (element instanceof IPackageFragment && !((IPackageFragment) element).isDefaultPackage()) {
                result = element.getElementName() + "." + result; //$NON-NLS-1$
            }
            if (withProject) {
                result = file.getProject().getName() + ":" + result; //$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * The storage this model was created for.
     */
    public IStorage getSelectedStorage() {
        return this.fSelectedStorage;
    }

    public boolean contains(IStorage storage) {
        for (ResourceFile file : this.fResourceFiles) {
            if (file.getFileStorage().equals(storage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same undo context for the whole lifetime of the model.
     */
    public IUndoContext getUndoContext() {
        return this.fUndoContext;
    }

    public boolean isLoaded() {
        return this.fLoaded;
    }

    /**
     * Reads all files again, replacing every row. Fires no row events.
     */
    public void load() throws IOException, CoreException {
        this.fRows = new LinkedHashMap<String, ResourceRow>();
        for (ResourceFile file : this.fResourceFiles) {
            readResourceFile(file);
        }
        this.fLoaded = true;
    }

    private void readResourceFile(ResourceFile file) throws IOException, CoreException {
        String columnKey = file.getResourceKey();
        Properties properties = file.loadProperties();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = Util.escapeForLabel((String) entry.getKey());
            ResourceRow row = this.fRows.get(key);
            if (row == null) {
                row = new ResourceRow(key, this);
                this.fRows.put(key, row);
            }
            row.setColumnValue(columnKey, Util.escapeForLabel((String) entry.getValue()), false);
        }
    }

    /**
     * Writes every file. With saveEmptyValues false, a row whose value is empty in a file is left
     * out of that file; with includeHeader false, the file starts directly with its entries.
     */
    public void save(IProgressMonitor monitor, boolean saveEmptyValues, boolean includeHeader) throws IOException,
            CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask(this.fName, this.fResourceFiles.size());
        try {
            for (ResourceFile file : this.fResourceFiles) {
                IFile iFile = file.getFileStorage().getAdapter(IFile.class);
                if (iFile != null) {
                    String columnKey = file.getResourceKey();
                    Properties properties = new ResourceProperties();
                    for (ResourceRow row : this.fRows.values()) {
                        String value = row.getColumnValue(columnKey);
                        if (saveEmptyValues || value.length() > 0) {
                            properties.put(Util.unescapeForLabel(row.getKey()), Util.unescapeForLabel(value));
                        }
                    }
                    // store writes ASCII with \\uxxxx escapes after one date comment line.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    properties.store(out, null);
                    String content = out.toString("ISO-8859-1"); //$NON-NLS-1$
                    if (!includeHeader) {
                        content = content.substring(content.indexOf('\n') + 1);
                    }
                    iFile.setContents(new ByteArrayInputStream(content.getBytes(iFile.getCharset())), true, true,
                            monitor.slice(1));
                }
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Reads the file's values into the rows when the model is loaded.
     */
    public void addResourceFile(ResourceFile file) throws IOException, CoreException {
        LocaleComparator comparator = new LocaleComparator();
        int index = 0;
        while (index < this.fResourceFiles.size()
                && comparator.compare(this.fResourceFiles.get(index).getLocaleInfos(), file.getLocaleInfos()) <= 0) {
            index++;
        }
        this.fResourceFiles.add(index, file);
        if (this.fLoaded) {
            readResourceFile(file);
        }
        for (IResourceBundleListener listener : this.fListeners) {
            listener.columnAdded(file.getResourceKey());
        }
    }

    /**
     * Removes the file with the same resource key and its values; rows left without any value are
     * dropped.
     */
    public void removeResourceFile(ResourceFile file) {
        String columnKey = file.getResourceKey();
        this.fResourceFiles.remove(getResourceFile(columnKey));
        for (Iterator<ResourceRow> i = this.fRows.values().iterator(); i.hasNext();) {
            ResourceRow row = i.next();
            row.removeColumnValue(columnKey);
            if (row.getColumnValueCount() == 0) {
                i.remove();
            }
        }
        for (IResourceBundleListener listener : this.fListeners) {
            listener.columnRemoved(columnKey);
        }
    }

    public int getResourceFileCount() {
        return this.fResourceFiles.size();
    }

    public ResourceFile getResourceFile(int index) {
        return this.fResourceFiles.get(index);
    }

    /**
     * The file whose resource key is the given one, null if there is none.
     */
    public ResourceFile getResourceFile(String resourceKey) {
        for (ResourceFile file : this.fResourceFiles) {
            if (file.getResourceKey().equals(resourceKey)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Key is the resource key of the file at that index, value the file.
     */
    public Map.Entry<String, ResourceFile> getResourceFileMapEntry(int index) {
        ResourceFile file = this.fResourceFiles.get(index);
        return new AbstractMap.SimpleImmutableEntry<String, ResourceFile>(file.getResourceKey(), file);
    }

    public ResourceRow getRow(String key) {
        return this.fRows.get(key);
    }

    /**
     * Iterates over a copy of the keys, so the model may change while it is used.
     */
    public Iterator<String> getRowKeys() {
        return new ArrayList<String>(this.fRows.keySet()).iterator();
    }

    /**
     * A new modifiable list on each call.
     */
    public List<ResourceRow> getRows() {
        return new ArrayList<ResourceRow>(this.fRows.values());
    }

    public int getRowCount() {
        return this.fRows.size();
    }

    public void addRow(String key, ResourceRow row) {
        addRow(key, row, true);
    }

    public void addRow(String key, ResourceRow row, boolean notify) {
        this.fRows.put(key, row);
        if (notify) {
            for (IResourceBundleListener listener : this.fListeners) {
                listener.rowAdded(key, row);
            }
        }
    }

    public ResourceRow removeRow(String key) {
        return removeRow(key, true);
    }

    /**
     * Returns the removed row, null if there was none.
     */
    public ResourceRow removeRow(String key, boolean notify) {
        ResourceRow row = this.fRows.remove(key);
        if (notify && row != null) {
            for (IResourceBundleListener listener : this.fListeners) {
                listener.rowRemoved(key, row);
            }
        }
        return row;
    }

    /**
     * False when there is no row under oldKey or newKey is taken.
     */
    public boolean setRowKey(String oldKey, String newKey) {
        if (!this.fRows.containsKey(oldKey) || this.fRows.containsKey(newKey)) {
            return false;
        }
        ResourceRow row = this.fRows.remove(oldKey);
        row.setKey(newKey);
        this.fRows.put(newKey, row);
        for (IResourceBundleListener listener : this.fListeners) {
            listener.rowKeyChanged(oldKey, newKey, row);
        }
        return true;
    }

    public void addListener(IResourceBundleListener listener) {
        this.fListeners.add(listener);
    }

    public void removeListener(IResourceBundleListener listener) {
        this.fListeners.remove(listener);
    }

    public void fireRowValueChanged(ResourceRow row, String columnName, String value) {
        for (IResourceBundleListener listener : this.fListeners) {
            listener.rowValueChanged(row, columnName, value);
        }
    }

    /**
     * The fully qualified name with project, the same in every session.
     */
    public String toString() {
        return getFullyQualifiedName(true);
    }
}
