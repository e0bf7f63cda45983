/*
 * Modal dialog for choosing which methods of one accessor class are used, and which parameter of
 * each. The constructor stores clone() results of the passed MethodReferences. calculateInput asks
 * CodeAnalyser for the class's valid methods and swaps in those stored references that match by
 * name and parameter types, so their selected parameters carry over. The checkbox tree shows
 * methods with their parameters as children, and the check listener keeps each method's selected
 * parameter in step with what is checked. okPressed collects the methods that end up with a
 * selected parameter, and getValue returns them.
 */
package de.alvivik.jinto.ui.properties;

import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ParameterReference;
import de.alvivik.jinto.core.util.CodeAnalyser;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Reference selection dialog.
 */
public class AccessorMethodDialog extends Dialog {

    /**
     * The class whose methods are listed; it is also shown as the header icon and text.
     */
    private ClassReference fClassReference;

    /**
     * Before OK, the clone() results used by calculateInput to mark earlier choices; after
     * okPressed, the methods that have a selected parameter.
     */
    private List<MethodReference> fSelectedMethods;

    /**
     * Created in createDialogArea; validate and okPressed read it, so they rely on the dialog area
     * existing.
     */
    CheckboxTreeViewer fTreeViewer;

    private AccessorConfiguration fConfiguration;

    /**
     * Constructor.
     * 
     * @param parentShell
     *            the parent Shell.
     * @param classReference
     *            the ClassReference for which the Methods are to be selected.
     * @param selectedMethods
     *            the currently selected MethodReferences.
     * @param configuration
     *            the AccessorConfiguration.
     */
    public AccessorMethodDialog(Shell parentShell,
            ClassReference classReference,
            List<MethodReference> selectedMethods,
            AccessorConfiguration configuration) {
        super(parentShell);
        this.fClassReference = classReference;
        this.fConfiguration = configuration;

        // Stores clone() results, and the tree's check listener changes the selected parameter on
        // these instead of on the references passed in.
        this.fSelectedMethods = new LinkedList<MethodReference>();
        for (MethodReference ref : selectedMethods) {
            fSelectedMethods.add(ref.clone());
        }
    }

    /**
     * Returns the selected MethodReferences.
     * 
     * @return List<MethodReference> the selected MethodReferences.
     */
    public List<MethodReference> getValue() {
        // Returns the clone() list until okPressed replaces it with the final selection.
        return fSelectedMethods;
    }

    /**
     * @see Dialog#configureShell(Shell)
     */
    protected void configureShell(Shell shell) {
        shell.setText(Messages
                .getString("property.dialog.methodSelection.title"));
        super.configureShell(shell);
    }

    /**
     * @see Dialog#setShellStyle(int)
     */
    protected void setShellStyle(int newShellStyle) {
        // Adds resizing to whatever style the dialog asks for.
        super.setShellStyle(newShellStyle | SWT.RESIZE);
    }

    /**
     * @see Dialog#getInitialSize()
     */
    protected Point getInitialSize() {
        // Fixed starting size of 450 by 300 pixels, whatever the content.
        return new Point(450, 300);
    }

    /**
     * @see Dialog#createDialogArea(Composite)
     */
    protected Control createDialogArea(Composite parent) {

        // A wait cursor is shown on the parent shell while calculateInput queries the code
        // analyser; it is reset and disposed near the end of this method.
        Cursor cursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
        getParentShell().setCursor(cursor);

        Composite composite = (Composite) super.createDialogArea(parent);

        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.getString("property.dialog.methodSelection.text"));

        CLabel previewLabel = new CLabel(composite, SWT.NONE);
        // A separate label provider without validation draws the class's icon and name in the
        // header.
        ILabelProvider labelProvider = new AccessorConfigurationLabelProvider(
                fConfiguration);
        previewLabel.setImage(labelProvider.getImage(fClassReference));
        previewLabel.setText(labelProvider.getText(fClassReference));

        fTreeViewer = new CheckboxTreeViewer(composite, SWT.BORDER);
        fTreeViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

        // Parameters are the only children: a method lists its parameters in index order, and
        // getParent returns null for everything. hasChildren reports true for every method,
        // including one with no parameters.
        fTreeViewer.setContentProvider(new ITreeContentProvider() {

            public Object[] getChildren(Object parentElement) {
                if (parentElement instanceof MethodReference) {
                    Object[] elements = new Object[((MethodReference) parentElement)
                            .getParameterCount()];
                    for (int i = 0; i < elements.length; i++) {
                        elements[i] = ((MethodReference) parentElement)
                                .getParameter(i);
                    }
                    return elements;
                }
                return new Object[0];
            }

            public Object getParent(Object element) {
                return null;
            }

            public boolean hasChildren(Object element) {
                if (element instanceof MethodReference) {
                    return true;
                }
                return false;
            }

            // The input set below is the list returned by calculateInput.
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof Object[]) {
                    return (Object[]) inputElement;
                } else if (inputElement instanceof Collection) {
                    return ((Collection) inputElement).toArray();
                }
                return new Object[0];
            }

            public void dispose() {
            }

            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }
        });

        // The tree also uses a label provider without validation, so rows get no problem overlays.
        fTreeViewer.setLabelProvider(new AccessorConfigurationLabelProvider(
                fConfiguration));

        // With an empty list (no valid methods, or a failed lookup) no input is set, so the tree
        // stays empty and OK stays disabled.
        List input = calculateInput();
        if (input != null && input.size() > 0) {
            fTreeViewer.setInput(input);

            // calcCheckedElements also expands the methods it checks, so it has to run after
            // setInput.
            fTreeViewer.setCheckedElements(calcCheckedElements(input));

            // Selects the first row, which is the method whose name sorts first.
            fTreeViewer.setSelection(new StructuredSelection(input.get(0)));
        }

        fTreeViewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                Object element = event.getElement();
                // Checking a method expands it one level and, if no parameter is chosen yet, picks
                // the first parameter with a valid type. For example, if parameter 0 is invalid
                // and parameter 1 valid, parameter 1 is chosen; if none is valid, the method stays
                // checked with no parameter, and okPressed leaves it out.
                if (element instanceof MethodReference) {
                    MethodReference method = (MethodReference) element;
                    if (event.getChecked()) {
                        fTreeViewer.expandToLevel(element, 1);
                        if (method.getSelectedParameter() == null) {
                            // Auto-select first valid parameter
                            int parameterCount = method.getParameterCount();
                            for (int i = 0; i < parameterCount; i++) {
                                ParameterReference parameter = method
                                        .getParameter(i);
                                if (parameter.isValidType()) {
                                    method.setSelectedParameter(parameter);
                                    fTreeViewer.setChecked(parameter, true);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Unchecking a method clears its chosen parameter, unchecks that row and
                        // collapses the method.
                        ParameterReference parameter = method
                                .getSelectedParameter();
                        method.setSelectedParameter(null);
                        if (parameter != null) {
                            fTreeViewer.setChecked(parameter, false);
                        }
                        fTreeViewer.collapseToLevel(method, 1);
                    }
                } else if (element instanceof ParameterReference) {
                    ParameterReference parameter = (ParameterReference) element;
                    if (event.getChecked()) {
                        // Checking a valid parameter moves the choice: the old parameter is
                        // unchecked, this one becomes the method's selected parameter and the
                        // method is checked. Checking an invalid parameter is undone at once.
                        if (parameter.isValidType()) {
                            MethodReference methodRef = parameter
                                    .getMethodReference();
                            ParameterReference oldSelectedParameter = methodRef
                                    .getSelectedParameter();
                            if (oldSelectedParameter != null) {
                                // Unselect previous selected parameter
                                fTreeViewer.setChecked(oldSelectedParameter,
                                        false);
                            }
                            // Select method on parameter select
                            methodRef.setSelectedParameter(parameter);
                            fTreeViewer.setChecked(methodRef, true);
                        } else {
                            fTreeViewer.setChecked(parameter, false);
                        }
                    } else {
                        // Unchecking the chosen parameter also unchecks and collapses its method.
                        MethodReference methodRef = parameter
                                .getMethodReference();
                        methodRef.setSelectedParameter(null);
                        fTreeViewer.setChecked(methodRef, false);
                        fTreeViewer.collapseToLevel(methodRef, 1);
                    }
                }
                // The OK button state is recomputed after every check change.
                validate();
            }
        });

        // Restores the default cursor once the tree has been filled.
        getParentShell().setCursor(null);
        cursor.dispose();

        return composite;
    }

    /**
     * validate needs the OK button, which only exists once the button bar has been created, so the
     * first check runs here and not in createDialogArea.
     */
    protected Control createButtonBar(Composite parent) {
        Control buttonBar = super.createButtonBar(parent);
        validate();

        return buttonBar;
    }

    /**
     * @see Dialog#okPressed() Calculates selected MethodReferences.
     */
    protected void okPressed() {
        // Only methods with a selected parameter are returned, whatever their check state; the
        // order follows the name-sorted tree input.
        List selection = new ArrayList();
        for (MethodReference methodRef : (List<MethodReference>) fTreeViewer
                .getInput()) {
            if (methodRef.getSelectedParameter() != null) {
                selection.add(methodRef);
            }
        }

        fSelectedMethods = selection;

        super.okPressed();
    }

    /**
     * Validate this dialog.
     * 
     * Ensure that at least one element has been checked.
     */
    void validate() {
        // Counts every checked element, methods and parameters alike, to decide whether OK is
        // enabled.
        getButton(IDialogConstants.OK_ID).setEnabled(
                fTreeViewer.getCheckedElements().length > 0);
    }

    /**
     * Returns each method that already has a selected parameter, followed by that parameter, and
     * fully expands those methods so their parameter rows are shown.
     */
    private Object[] calcCheckedElements(List<MethodReference> input) {
        List list = new ArrayList();
        for (Iterator iter = input.iterator(); iter.hasNext();) {
            MethodReference methodReference = (MethodReference) iter.next();
            ParameterReference selectedParameter = methodReference
                    .getSelectedParameter();
            if (selectedParameter != null) {
                list.add(methodReference);
                fTreeViewer.expandToLevel(methodReference,
                        AbstractTreeViewer.ALL_LEVELS);
                list.add(selectedParameter);
            }
        }

        return list.toArray();
    }

    /**
     * Matches each stored reference against the analyser's methods by name, parameter count and
     * each parameter's fully qualified type, position by position. The first match is replaced by
     * the stored reference so its selected parameter survives, and stored references with no match
     * are dropped. For example, a stored format(String) replaces the found format(String) but not
     * format(String, Object).
     */
    private List<MethodReference> calculateInput() {
        try {

            List<MethodReference> validMethods = CodeAnalyser.getValidMethods(
                    fConfiguration, fClassReference);

            Iterator<MethodReference> i = fSelectedMethods.iterator();
            while (i.hasNext()) {
                MethodReference selectedRef = i.next();
                for (int j = 0; j < validMethods.size(); j++) {
                    MethodReference validRef = validMethods.get(j);
                    if (selectedRef.getMethodName().equals(
                            validRef.getMethodName())) {
                        int noOfParams = selectedRef.getParameterCount();
                        if (noOfParams != validRef.getParameterCount()) {
                            // A different parameter count means this candidate cannot match, so
                            // the search moves on to the next one.
                            continue;
                        }
                        boolean equals = true;
                        for (int m = 0; m < noOfParams; m++) {
                            ParameterReference pr = selectedRef.getParameter(m);
                            if (!pr.getFullyQualifiedParameterType().equals(
                                    validRef.getParameter(m)
                                            .getFullyQualifiedParameterType())) {
                                equals = false;
                                break;
                            }
                        }
                        if (equals) {
                            validMethods.set(j, selectedRef);
                            break;
                        }
                    }
                }
            }
            // Sorts by method name only; Collections.sort is stable, so overloads keep the order
            // the analyser gave them.
            Collections.sort(validMethods, new Comparator<MethodReference>() {
                public int compare(MethodReference m1, MethodReference m2) {
                    return m1.getMethodName().compareTo(m2.getMethodName());
                }
            });

            return validMethods;

        } catch (JavaModelException ex) {
            // On failure the error is logged and an immutable empty list is returned, which leaves
            // the tree empty.
            StringBuffer msg = new StringBuffer(
                    "Resolving valid method's for type '");
            msg.append(fClassReference.getFullyQualifiedTypeName());
            msg.append("' failed.");
            JIntoUI.getDefault().getLog().log(
                    new Status(Status.ERROR, JIntoUI.getID(), msg.toString(),
                            ex));
            return Collections.emptyList();
        }
    }

}
