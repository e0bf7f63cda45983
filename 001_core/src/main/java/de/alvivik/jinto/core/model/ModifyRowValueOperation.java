/*
 * Records one cell change of a bundle row so it can be undone and redone. Execute and undo each
 * ask JIntoCore.validateEdit first and change nothing if it refuses. Execute saves the cell's
 * current value before writing the new one. Undo writes that saved value back, and redo simply
 * runs execute again.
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
 * Undoable change of one value of a row, in the file of one column.
 */
public class ModifyRowValueOperation extends AbstractResourceBundleOperation {
    private ResourceRow fRow;
    private String fColumnKey;
    private String fNewValue;
    /**
     * Written by each execute and read by undo; null before the first execute.
     */
    private String fOldValue;

    public ModifyRowValueOperation(ResourceBundleModel model, ResourceRow row, String columnKey, String newValue) {
        super(model, Messages.getString("operations.modifyRowValue.label")); //$NON-NLS-1$

        this.fRow = row;
        this.fColumnKey = columnKey;
        this.fNewValue = newValue;
    }

    /**
     * Only the file of the column. Row and value are not touched, so this also answers for an
     * operation built with a null row and value.
     */
    public List<ResourceFile> getAffectedFiles() {
        List<ResourceFile> files = new ArrayList<ResourceFile>();
        // No file has this column key, so the list comes back empty.
        ResourceFile file = getModel().getResourceFile(this.fColumnKey);
        if (file != null) {
            files.add(file);
        }
        return files;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // A refusing status is returned unchanged, and neither the row nor fOldValue is touched.
        IStatus status = JIntoCore.validateEdit(this);
        if (status.isOK()) {
            // This must be read before the write below, or undo would restore the new value.
            this.fOldValue = this.fRow.getColumnValue(this.fColumnKey);
            this.fRow.setColumnValue(this.fColumnKey, this.fNewValue, true);
            status = Status.OK_STATUS;
        }
        return status;
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // Validates again and stores the value undo restored as the old value.
        return this.execute(monitor, info);
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        IStatus status = JIntoCore.validateEdit(this);
        if (status.isOK()) {
            // Passes true as execute does, unlike the model's load, which passes false.
            this.fRow.setColumnValue(this.fColumnKey, this.fOldValue, true);
            status = Status.OK_STATUS;
        }
        return status;
    }
}
