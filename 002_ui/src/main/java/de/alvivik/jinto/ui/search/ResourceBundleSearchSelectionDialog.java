/*
 * A list dialog in which the user picks resource bundles from a filtered list, with a bar below
 * the list that shows the Java project of the first selected bundle. Elements given to setElements
 * are only held until createDialogArea builds the list, so they must be set before the dialog is
 * created. A selection listener on the list feeds updateProject, which finds the project through
 * the folder holding the bundle's selected storage file. When the dialog closes, the selected
 * elements become its result.
 */
package de.alvivik.jinto.ui.search;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.AbstractElementListSelectionDialog;
import org.eclipse.ui.dialogs.FilteredList;

public class ResourceBundleSearchSelectionDialog extends AbstractElementListSelectionDialog {

    /**
     * Elements waiting for the list; read once, when the dialog area is created.
     */
    private Object[] fElements;
    private CLabel fProject;
    
    /**
     * Constructor for ResourceBundleSearchSelectionDialog.
     * @param parent
     * @param renderer
     */
    public ResourceBundleSearchSelectionDialog(Shell parent, LabelProvider renderer) {
        super(parent, renderer);
        setImage(JIntoUI.getDefault().getImageRegistry().get("resourceBundle"));
        setTitle(Messages.getString("search.bundleDialog.title"));
        setMessage(Messages.getString("search.bundleDialog.message"));
    }

    public void setElements(Object[] elements) {
        fElements = elements;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.SelectionDialog#computeResult()
     */
    protected void computeResult() {
        // The result holds all selected elements, not just the first one.
        setResult(Arrays.asList(getSelectedElements()));    
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.AbstractElementListSelectionDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite contents= (Composite) super.createDialogArea(parent);
        
        createMessageArea(contents);
        createFilterText(contents);
        final FilteredList list = createFilteredList(contents);

        ViewForm form= new ViewForm(contents, SWT.BORDER | SWT.FLAT);
        form.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
        fProject= new CLabel(form, SWT.FLAT);
        fProject.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        form.setContent(fProject);
        
        list.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Only the first selected bundle decides the project shown; an empty selection
                // clears the label.
                Object[] selection= list.getSelection();
                if (selection != null && selection.length > 0)
                    updateProject((ResourceBundleModel) selection[0]);
                else
                    updateProject(null);
            }
        });
        
        // The list exists only from here on, so the stored elements and the initial selection are
        // applied now, after the listener is attached.
        setListElements(fElements);
        setSelection(getInitialElementSelections().toArray());
        return contents;
    }

    void updateProject(ResourceBundleModel element) {
        if (element != null) {
            IJavaProject javaProject= getJavaProjectFromBundle(element);
            if (javaProject != null) {
                fProject.setText(javaProject.getElementName());
                // The project icon is set the first time a project is shown and kept while later
                // selections only change the text.
                if (fProject.getImage() == null) 
                    fProject.setImage(JIntoUI.getImage("project"));
            } else {
                // A bundle whose folder gives no Java element shows an empty label without an
                // icon, the same as no selection.
                fProject.setText(""); //$NON-NLS-1$
                fProject.setImage(null);    
            }
        } else {
            fProject.setText(""); //$NON-NLS-1$
            fProject.setImage(null);    
        }
    }
    
    /* package */ IJavaProject getJavaProjectFromBundle(ResourceBundleModel element) {
        if (element != null) {
            // The selected storage is cast to IFile, and its parent folder is turned into a Java
            // element to reach the owning project.
            IFile file= (IFile) element.getSelectedStorage();
            IJavaElement javaElement= JavaCore.create(file.getParent());
            if (javaElement != null) {
                return javaElement.getJavaProject();

            }
        }
        return null;
    }
}
