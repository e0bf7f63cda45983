/*
 * Undoable insertion of one row under a key into a bundle model. Each step first asks
 * JIntoCore.validateEdit about this operation and acts only when that status is OK; otherwise the
 * status is returned unchanged.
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
 * Undoable operation for adding a row to the ResourceBundleModel.
 */
public class AddRowOperation extends AbstractResourceBundleOperation {

    private ResourceRow fRow;
    private String fKey;
    
    public AddRowOperation(ResourceBundleModel model, String key) {
        // When no row is given, a new ResourceRow for the key and model is made once here and
        // reused by every later redo.
        this(model, key, new ResourceRow(key, model));
    }

    public AddRowOperation(ResourceBundleModel model, String key, ResourceRow row) {
        super(model, Messages.getString("operations.addRow.label")); //$NON-NLS-1$

        this.fKey = key;
        this.fRow = row;
    }
    
    /**
     * Reports every resource file the model holds at the time of the call.
     */
    public List<ResourceFile> getAffectedFiles() {
        List<ResourceFile> files = new ArrayList<ResourceFile>();
        for (int i = 0, max = getModel().getResourceFileCount(); i < max; i++) {
            files.add(getModel().getResourceFile(i));
        }
        return files;
    }

    public String getKey() {
        return this.fKey;
    }

    /**
     * undo removes whatever key is set when it runs, so changing the key after execute changes
     * which row undo takes out.
     */
    public void setKey(String key) {
        this.fKey = key;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        IStatus status = JIntoCore.validateEdit(this);
        if (status.isOK()) {
            this.getModel().addRow(this.fKey, this.fRow);
            status = Status.OK_STATUS;
        }
        
        return status;
    }

    /**
     * Redo runs the whole execute path again, including validation, and adds the same row object.
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return this.execute(monitor, info);
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        IStatus status = JIntoCore.validateEdit(this);
        if (status.isOK()) {
            this.getModel().removeRow(this.fKey);
            status = Status.OK_STATUS;
        }
        
        return status;
    }

}
