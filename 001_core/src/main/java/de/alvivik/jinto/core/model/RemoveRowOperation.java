/*
 * Undoable removal of one or more rows by key. The constructor records the keys with no rows;
 * execute fills in each row the model returns from removeRow, and undo adds those stored rows back
 * under their keys. Both steps run only when JIntoCore.validateEdit returns OK.
 */
package de.alvivik.jinto.core.model;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RemoveRowOperation extends AbstractResourceBundleOperation {

    /**
     * Maps each key to its removed row. Values stay null until execute has run, and duplicate keys
     * given to the constructor collapse into one entry.
     */
    private Map<String,ResourceRow> fMap;

    /**
     * Constructs a new remove operation for the specified row key
     */
    public RemoveRowOperation(ResourceBundleModel model, String key) {
        this(model, new String[] {key});
    }
    
    /**
     * Constructs a new remove operation for the specified row keys.
     */
    public RemoveRowOperation(ResourceBundleModel model, String[] keys) {
        super(model, Messages.getString("operations.removeRow.label")); //$NON-NLS-1$

        this.fMap = new HashMap<String,ResourceRow>();
        for (int i = 0; i < keys.length; i++) {
            this.fMap.put(keys[i], null);
        }
    }

    public List<ResourceFile> getAffectedFiles() {
        List<ResourceFile> files = new ArrayList<ResourceFile>();
        for (int i = 0, max = getModel().getResourceFileCount(); i < max; i++) {
            files.add(getModel().getResourceFile(i));
        }
        return files;
    }


    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        IStatus status = JIntoCore.validateEdit(this);
        if (status.isOK()) {
            // Remove rows
            for (String key : this.fMap.keySet()) {
                // Replacing the value of an existing key is not a structural change, so doing it
                // while walking the key set is allowed. Each execute, including redo, overwrites
                // the stored row.
                this.fMap.put(key, this.getModel().removeRow(key));
            }
            return Status.OK_STATUS;
        } else {
            return status;
        }
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return this.execute(monitor, info);
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        IStatus status = JIntoCore.validateEdit(this);
        if (status.isOK()) {
            // Re-add the removed rows
            for (Iterator<Entry<String,ResourceRow>> i = this.fMap.entrySet().iterator(); i.hasNext();) {
                Entry<String,ResourceRow> entry = i.next();

                ResourceRow oldRow = entry.getValue();
                // A null row ends undo with an ERROR status. This happens when undo runs before
                // execute, or when removeRow returned null for a key. Rows already re-added
                // earlier, in this HashMap's unspecified order, stay in the model.
                if (oldRow == null) {
                    String pattern = Messages.getString("operations.removeRow.error");
                    Throwable exc = new Throwable("ResourceRow object was null.");
                    return new Status(Status.ERROR, JIntoCore.getID(), pattern, exc);
                }

                this.getModel().addRow(entry.getKey(), oldRow);
            }
            return Status.OK_STATUS;
        } else {
            return status;
        }
    }

}
