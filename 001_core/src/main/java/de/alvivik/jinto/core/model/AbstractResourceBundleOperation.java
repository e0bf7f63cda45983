/*
 * Common base for bundle edits. It keeps the target model and adds that model's undo context, so
 * each operation is recorded in that model's own undo history.
 */
package de.alvivik.jinto.core.model;

import org.eclipse.core.commands.operations.AbstractOperation;

public abstract class AbstractResourceBundleOperation extends AbstractOperation implements
        IResourceBundleOperation {
    private ResourceBundleModel fModel;

    public AbstractResourceBundleOperation(ResourceBundleModel model, String label) {
        super(label);

        this.fModel = model;
        addContext(model.getUndoContext());
    }

    protected ResourceBundleModel getModel() {
        return this.fModel;
    }

}
