/*
 * Undoable rename of one row key across the model. execute calls setRowKey(old, new) and undo
 * calls setRowKey(new, old), each only after JIntoCore.validateEdit returns OK; a non-OK status is
 * passed back as is.
 */
package de.alvivik.jinto.core.model;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Operation for changing the key of a row in all properties-files
 */
public class ModifyRowKeyOperation extends AbstractResourceBundleOperation {
    private String fOldKey;
    private String fNewKey;

    public ModifyRowKeyOperation(ResourceBundleModel model, String oldKey, String newKey) {
        super(model, Messages.getString("operations.modifyRowKey.label"));
        
        this.fOldKey = oldKey;
        this.fNewKey = newKey;
    }

    /**
     * Every resource file currently in the model is reported as affected.
     */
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
            // Perform key change
            if (!this.getModel().setRowKey(this.fOldKey, this.fNewKey)) {
                String pattern = Messages.getString("operations.modifyRowKey.error");
                Throwable exc = new Throwable();
                return new Status(Status.ERROR, JIntoCore.getID(), pattern, exc);
            } else {
                return Status.OK_STATUS;
            }
        } else {
            return status;
        }
    }

    /**
     * Redo repeats execute in full, validation included.
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return this.execute(monitor, info);
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        IStatus status = JIntoCore.validateEdit(this);
        if (status.isOK()) {
            // Undo key change
            if (!this.getModel().setRowKey(this.fNewKey, this.fOldKey)) {
                String pattern = Messages.getString("operations.modifyRowKey.error");
                Throwable exc = new Throwable();
                return new Status(Status.ERROR, JIntoCore.getID(), pattern, exc);
            } else {
                return Status.OK_STATUS;
            }
        } else {
            return status;
        }
    }
}
