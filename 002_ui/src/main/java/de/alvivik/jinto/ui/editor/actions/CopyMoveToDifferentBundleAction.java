/*
 * Copies or moves the row of one key from the source bundle model to another bundle that the user
 * picks in a dialog, then saves both models. run(String) stops early when an editor with unsaved
 * changes shows the source or the target, when the target cannot be loaded, or when the target
 * already has the key. When the two bundles' resource file keys differ, as checked by validate, it
 * asks the user before going on. Unless the dialog's retain box is ticked, the row is removed from
 * the source before a copy bound to the target is added. save runs the model saves through the
 * workbench progress service, and on a failed save reloadModels reloads every model and refreshes
 * any open editor that shows one.
 */
package de.alvivik.jinto.ui.editor.actions;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.core.util.ResourceBundleUtil;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.ResourceEditor;
import de.alvivik.jinto.ui.search.ResourceBundleLabelProvider;
import de.alvivik.jinto.ui.search.ResourceBundleSearchSelectionDialog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ui.JavaElementImageDescriptor;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Move row to different resource model
 * 
 */
public class CopyMoveToDifferentBundleAction extends AbstractKeyAction {

    /**
     * Bundle selection dialog with an extra check box, whose state is mirrored in fRetainKey so
     * that it can still be read through isRetainKey after the dialog has closed.
     */
    private static final class MoveResourceBundleSelectionDialog extends
            ResourceBundleSearchSelectionDialog {
        
        /**
         * Each dialog starts unticked, so by default the row is moved rather than copied; run
         * creates a new dialog on every call.
         */
        boolean fRetainKey = false;
        
        public MoveResourceBundleSelectionDialog(Shell parent, LabelProvider labelProvider) {
            super(parent, labelProvider);
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
            // The cast relies on the superclass returning a Composite; the check box is appended
            // below its content.
            Composite root = (Composite)super.createDialogArea(parent);
            // add button to retain the key
            final Button retainKeyButton = new Button(root, SWT.CHECK);
            retainKeyButton.setText(Messages.getString("editor.popup.copyMove.retain"));
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            retainKeyButton.setLayoutData(data);
            // Initialises the widget from the field so that the two agree before any click.
            retainKeyButton.setSelection(fRetainKey);
            retainKeyButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Copied on every toggle because the widget is disposed when the dialog
                    // closes, while the field stays readable.
                    fRetainKey = retainKeyButton.getSelection();
                }
            });
            return root;
        }
        
        public boolean isRetainKey() {
            return fRetainKey;
        }
    }

    /**
     * Bundle the row comes from; it is also left out of the target list and used as the reference
     * in validate.
     */
    private ResourceBundleModel fSource;
    
    
    public CopyMoveToDifferentBundleAction(IKeyResolver keyResolver, ResourceBundleModel model) {
        super(keyResolver, Messages.getString("editor.popup.copyMove.label"));
        this.fSource = model;
    }

    @Override
    public void run(String key) {
        // Shell of the active workbench window, used as the parent of every dialog opened in this
        // run.
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // The source model is saved at the end, so an editor holding unsaved changes to it stops
        // the action before anything is changed.
        if(dirtyEditorExists(fSource)) {
            MessageDialog.openInformation(shell, 
                    Messages.getString("editor.popup.copyMove.dirtyInfo.title"),
                    Messages.getString("editor.popup.copyMove.dirtyInfo.source.message"));
            return;
        }
        List<?> models = ResourceBundleUtil.searchForResourceBundles();
        // The source itself is never offered as a target.
        models.remove(fSource);
        // Bundles for which validate fails get the warning overlay; 0 means no adornment.
        LabelProvider labelProvider = new ResourceBundleLabelProvider(new ProblemsLabelDecorator() {
            protected int computeAdornmentFlags(Object element) {
                if(validate((ResourceBundleModel)element)) {
                    return 0;
                } else {
                    // warning adornment
                    return JavaElementImageDescriptor.WARNING;
                }
            }
        });
        MoveResourceBundleSelectionDialog dialog = 
                new MoveResourceBundleSelectionDialog(shell, labelProvider);
        dialog.setTitle(Messages.getString("editor.popup.copyMove.title"));
        dialog.setElements(models.toArray());
        // Any result other than OK ends the action without changes.
        if(dialog.open() == Window.OK) {
            boolean retainKey = dialog.isRetainKey();
            ResourceBundleModel target = (ResourceBundleModel)dialog.getFirstResult();
            if(dirtyEditorExists(target)) {
                MessageDialog.openInformation(shell, 
                        Messages.getString("editor.popup.copyMove.dirtyInfo.title"),
                        Messages.getString("editor.popup.copyMove.dirtyInfo.target.message"));
                return;
            }
            // Loads the target before its rows and files are read below; both load failures show
            // the same error and abort with nothing changed.
            if(!target.isLoaded()) {
                try {
                    target.load();
                } catch (IOException e) {
                    Status status = new Status(IStatus.ERROR, JIntoUI.getID(), 
                            "Error while loading resource file", e);
                    ErrorDialog.openError(shell, Messages.getString("error.dialog.title"), 
                            Messages.getString("search.error.bundle.load", target.getName()),
                            status);
                    return;
                } catch (CoreException e) {
                    Status status = new Status(IStatus.ERROR, JIntoUI.getID(), 
                            "Error while loading resource file", e);
                    ErrorDialog.openError(shell, Messages.getString("error.dialog.title"), 
                            Messages.getString("search.error.bundle.load", target.getName()),
                            status);
                    return;
                }
            }
            // An existing key in the target aborts before the source is touched, so no value is
            // overwritten.
            if(target.getRow(key) != null) {
                MessageDialog.openError(shell, 
                        Messages.getString("editor.popup.copyMove.existsError.title"), 
                        Messages.getString("editor.popup.copyMove.existsError.message", key));
                return;
            }
            // A mismatch in resource file keys only warns; answering no aborts with nothing
            // changed.
            if(!validate(target)) {
                if(!MessageDialog.openQuestion(shell, 
                        Messages.getString("editor.popup.copyMove.warning.title"), 
                        Messages.getString("editor.popup.copyMove.warning.message"))) {
                    return;
                }
            }

            // The row is fetched before it may be removed, so its values can still be copied.
            ResourceRow row = fSource.getRow(key);
            if(!retainKey) {
                fSource.removeRow(key, true);
            }
            // Collects the column keys of the target's resource files; the set drops duplicates.
            Set<String> columnKeySet = new HashSet<String>();
            for(int i=0;i<target.getResourceFileCount(); i++) {
                columnKeySet.add(target.getResourceFile(i).getResourceKey());
            }
            // Only columns of the target are filled, so values of source files with no matching
            // target file are not carried over. For example, a source with keys de and fr and a
            // target with de and en copies just the de value into the new row.
            ResourceRow copy = new ResourceRow(key, target);
            for(String columnKey: columnKeySet) {
                copy.setColumnValue(columnKey, row.getColumnValue(columnKey), false);
            }
            target.addRow(key, copy);
            
            // Both bundles are saved, even when copying leaves the source unchanged. The target
            // goes first, so a failed save leaves the key in the source file.
            save(shell, target, fSource);
        }
    }
    
    /**
     * Saves the models in argument order, in the UI thread, with no cancel button: the two false
     * flags of IProgressService.run mean no fork and not cancelable. Both saving preferences are
     * read once per call.
     */
    private void save(Shell shell, final ResourceBundleModel...models) {
        IProgressService service = PlatformUI.getWorkbench().getProgressService();
        try {
            service.run (false, false, new IRunnableWithProgress () {
                public void run (IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    boolean saveEmptyValues=JIntoCore.getPreferences().getBoolean(
                            IPreferenceConstants.SAVING_EMPTY_VALUES.key(),
                            IPreferenceConstants.SAVING_EMPTY_VALUES.defaultValue());
                    boolean saveIncludeHeader= JIntoCore.getPreferences().getBoolean(
                            IPreferenceConstants.SAVING_INCLUDE_HEADER.key(),
                            IPreferenceConstants.SAVING_INCLUDE_HEADER.defaultValue());
                    try {
                        // The first failing save ends the loop, so later models stay unsaved;
                        // every passed model is then reloaded from disk.
                        for(ResourceBundleModel model: models) {
                            model.save(monitor, saveEmptyValues, saveIncludeHeader);
                        }
                    } catch (IOException e) {
                        reloadModels(models);
                        throw new InvocationTargetException(e);
                    } catch (CoreException e) {
                        reloadModels(models);
                        throw new InvocationTargetException(e);
                    }
                }
            });
        } catch (InvocationTargetException e) {
            // Reports the wrapped IOException or CoreException; falls back to the wrapper itself
            // when there is no cause.
            Throwable cause = e.getCause();
            if(cause == null) {
                cause = e;
            }
            Status status = new Status(IStatus.ERROR, JIntoUI.getID(), 
                    IStatus.ERROR,
                    "Exception occurred", 
                    cause);
            JIntoUI.getDefault().getLog().log(status);
            ErrorDialog.openError(shell, Messages.getString("error.dialog.title"),
                    Messages.getString("error.saving"), status);
        } catch (InterruptedException e) {
            // An interruption is logged and shown with the same saving error message.
            Status status = new Status(IStatus.ERROR, JIntoUI.getID(), 
                    IStatus.ERROR,
                    "IOException occurred", 
                    e);
            JIntoUI.getDefault().getLog().log(status);
            ErrorDialog.openError(shell, Messages.getString("error.dialog.title"),
                    Messages.getString("error.saving"), status);
        }
    }
    
    /**
     * Reloads each model on its own; any Throwable is swallowed, so one failure does not stop the
     * others from being reloaded.
     */
    void reloadModels(ResourceBundleModel...models) {
        for(ResourceBundleModel model: models) {
            try {
                model.load();
                // Passing false also finds editors without unsaved changes, so every open view of
                // the model is refreshed.
                ResourceEditor editor = findResourceEditor(model, false);
                if(editor != null) {
                    editor.refreshTable(true);
                }
            } catch (Throwable t) {
                // Try next resource
            }
        }
    }
    
    private boolean dirtyEditorExists(ResourceBundleModel target) {
        return findResourceEditor(target, true) != null;
    }
    
    /**
     * Searches the editors of the active page of the active window and returns the first
     * ResourceEditor whose model equals target; it returns null when there is no window, no page
     * or no match. With checkDirty set, editors without unsaved changes are skipped before
     * getEditor(true) restores their parts.
     */
    private ResourceEditor findResourceEditor(ResourceBundleModel target, boolean checkDirty) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if(window == null) return null;
        IWorkbenchPage page = window.getActivePage();
        if(page == null) return null;
        for(IEditorReference editorReference: page.getEditorReferences()) {
            if(checkDirty && !editorReference.isDirty()) {
                continue;
            }
            IEditorPart part = editorReference.getEditor(true);
            if(part != null) {
                if(part instanceof ResourceEditor) {
                    ResourceEditor editor = (ResourceEditor)part;
                    if(target.equals(editor.getResourceDataModel())) {
                        return editor;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns true only when both bundles have the same number of resource files and every target
     * file key can be taken from the set of source keys. For example, source de, fr and target de,
     * en have equal counts, but removing en fails, so the result is false. A target with de, de
     * fails on the second removal.
     */
    boolean validate(ResourceBundleModel target) {
        int resourceFileCount = fSource.getResourceFileCount();
        int targetCount = target.getResourceFileCount();
        if(resourceFileCount != targetCount) {
            return false;
        }
        Set<String> columnKeys = new HashSet<String>();
        for(int i=0;i<resourceFileCount;i++) {
            columnKeys.add(fSource.getResourceFile(i).getResourceKey());
        }
        for(int i=0;i<targetCount;i++) {
            if(!columnKeys.remove(target.getResourceFile(i).getResourceKey())) {
                return false;
            }
        }
        if(!columnKeys.isEmpty()) {
            return false;
        }
        return true;
    }
}
