/*
 * Labels and icons for accessor-configuration elements in JFace viewers. Class and method
 * references are resolved against the AccessorConfiguration into JDT types and methods, so the
 * standard Java element label provider can draw them. When resolution fails or gives null, plug-in
 * images and the references' own names are used instead. With validation switched on, every image
 * goes through the inner problem decorator, which validates the element, records warnings and
 * errors in a map owned by the outer class, and adds a warning overlay. resetErrorList clears that
 * map and the decorator's status cache before a new pass; without it, statuses from earlier passes
 * are reused.
 */
package de.alvivik.jinto.ui.properties;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.Util;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ParameterReference;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import java.util.HashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementImageDescriptor;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * A LabelProvider to show the AccessorConfiguration.
 */
public class AccessorConfigurationLabelProvider extends LabelProvider {

    /**
     * One shared JDT label provider, normally set to style; each method lookup switches it to
     * methodStyle for that call and then switches it back.
     */
    private JavaElementLabelProvider fJavaElementLabelProvider;

    /**
     * Consulted only when fDoValidate is set.
     */
    private ConfigurationProblemLabelDecorator fProblemLabelProvider;

    /**
     * Flags for class labels: post-qualified names, with small icons.
     */
    private int style = JavaElementLabelProvider.SHOW_POST_QUALIFIED
            | JavaElementLabelProvider.SHOW_SMALL_ICONS;

    /**
     * Flags for method labels: default rendering with small icons, and no post-qualification.
     */
    private int methodStyle = JavaElementLabelProvider.SHOW_DEFAULT
            | JavaElementLabelProvider.SHOW_SMALL_ICONS;

    private AccessorConfiguration fAccessorConfiguration;

    /**
     * When true, getImage passes every image to the problem decorator, and that call is what
     * triggers validation.
     */
    private boolean fDoValidate;

    /**
     * Elements whose validation gave a warning or error, each mapped to that status; the decorator
     * fills it through addError and callers read it through getErrors.
     */
    private HashMap<Object, IStatus> fErrors;

    /**
     * Constructor.
     */
    public AccessorConfigurationLabelProvider(
            AccessorConfiguration accessorConfiguration) {
        // Validation defaults to off, so images are returned without decoration.
        this(accessorConfiguration, false);
    }

    /**
     * Constructor.
     */
    public AccessorConfigurationLabelProvider(
            AccessorConfiguration accessorConfiguration, boolean validate) {
        this.fAccessorConfiguration = accessorConfiguration;
        this.fDoValidate = validate;
        fJavaElementLabelProvider = new JavaElementLabelProvider(style);
        fProblemLabelProvider = new ConfigurationProblemLabelDecorator();
        fErrors = new HashMap<Object, IStatus>();
    }

    /**
     * @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
     */
    public Image getImage(Object element) {
        Image image = null;
        if (element instanceof ResourceBundleReference) {
            image = JIntoUI.getDefault().getImageRegistry().get(
                    "resourceBundle");
        } else if (element instanceof ClassReference) {
            // A type that resolves to null, or whose resolution fails (logged by getType), falls
            // back to the generic class image.
            IType type = getType((ClassReference) element);
            if (type != null) {
                image = fJavaElementLabelProvider.getImage(type);
            }
            if (image == null) {
                image = JIntoUI.getImage("classObject");
            }
        } else if (element instanceof MethodReference) {
            IMethod method = getMethod((MethodReference) element);

            if (method != null) {
                // The flags are swapped only for this one call and then restored, so later class
                // labels keep the post-qualified format.
                fJavaElementLabelProvider.turnOff(style);
                fJavaElementLabelProvider.turnOn(methodStyle);
                image = fJavaElementLabelProvider.getImage(method);
                fJavaElementLabelProvider.turnOff(methodStyle);
                fJavaElementLabelProvider.turnOn(style);
            }
            if (image == null) {
                image = JIntoUI.getImage("publicMethod");
            }
        } else if (element instanceof ParameterReference) {
            ParameterReference paramRef = (ParameterReference) element;

            // The provider is given the parameter's type name string, not a Java element; when no
            // image comes back, the fallback depends on whether the parameter type is valid.
            image = fJavaElementLabelProvider
                    .getImage(paramRef.getFullyQualifiedParameterType());
            if (image == null) {
                if (paramRef.isValidType()) {
                    image = JIntoUI.getDefault().getImageRegistry().get(
                            "parameter");
                } else {
                    image = JIntoUI.getDefault().getImageRegistry().get(
                            "nonvalidParameter");
                }

            }
        } else if (element instanceof ResourceBundleModel) {
            image = JIntoUI.getDefault().getImageRegistry().get(
                    "resourceBundle");
        } else {
            // Any element type not handled above gets the warning icon.
            image = JIntoUI.getDefault().getImageRegistry().get("warningIcon");
        }

        // decorateImage calls computeAdornmentFlags below, which validates the element and may
        // record it in fErrors.
        if (fDoValidate) {
            return fProblemLabelProvider.decorateImage(image, element);
        }

        return image;
    }

    /**
     * @see org.eclipse.jface.viewers.ILabelProvider#getText(Object)
     */
    public String getText(Object element) {
        if (element instanceof ResourceBundleReference) {
            return Util
                    .convertFullyQualifiedNameIntoLeadingName(((ResourceBundleReference) element)
                            .getFullyQualifiedName());
        } else if (element instanceof ClassReference) {
            // The same resolution as in getImage, so icon and text agree on whether the type was
            // found.
            IType type = getType((ClassReference) element);
            if (type != null) {
                return fJavaElementLabelProvider.getText(type);
            } else {
                // An unresolved class is named from the reference's own fully qualified type name.
                return Util
                        .convertFullyQualifiedNameIntoLeadingName(((ClassReference) element)
                                .getFullyQualifiedTypeName());
            }
        } else if (element instanceof MethodReference) {
            // The same flag swap as in getImage surrounds the text lookup.
            IMethod method = getMethod((MethodReference) element);
            if (method != null) {
                fJavaElementLabelProvider.turnOff(style);
                fJavaElementLabelProvider.turnOn(methodStyle);
                String methodText = fJavaElementLabelProvider.getText(method);
                fJavaElementLabelProvider.turnOff(methodStyle);
                fJavaElementLabelProvider.turnOn(style);
                return methodText;
            } else {
                // An unresolved method shows the reference's display string.
                return ((MethodReference) element).getDisplayString();
            }
        } else if (element instanceof ParameterReference) {
            return ((ParameterReference) element).getDisplayString();
        } else if (element instanceof ResourceBundleModel) {
            return Util
                    .convertFullyQualifiedNameIntoLeadingName(((ResourceBundleModel) element)
                            .getFullyQualifiedName(false));
        }
        // Other elements use the default LabelProvider text: toString(), or an empty string for
        // null.
        return super.getText(element);
    }

    /**
     * Resolution errors are logged and turned into null, so getImage and getText fall back to
     * plain labels instead of throwing.
     */
    private IType getType(ClassReference classRef) {
        try {
            return fAccessorConfiguration.resolve(classRef);
        } catch (JavaModelException ex) {
            JIntoUI.getDefault().getLog().log(
                    new Status(Status.ERROR, JIntoUI.getID(),
                            "Error while resolving ClassReference to IType...",
                            ex));
            return null;
        }
    }

    /**
     * Same pattern as getType: a failure is logged and null is returned.
     */
    private IMethod getMethod(MethodReference methodRef) {
        try {
            return fAccessorConfiguration.resolve(methodRef);
        } catch (JavaModelException ex) {
            JIntoUI.getDefault().getLog().log(
                    new Status(Status.ERROR, JIntoUI.getID(),
                            "Error while resolving MethodReference to IMethod...",
                            ex));
            return null;
        }
    }

    /**
     * @return returns the AccessorConfiguration.
     */
    AccessorConfiguration getAccessorConfiguration() {
        return fAccessorConfiguration;
    }

    /**
     * Disposes both owned providers before the superclass.
     */
    public void dispose() {
        fJavaElementLabelProvider.dispose();
        fProblemLabelProvider.dispose();
        super.dispose();
    }

    /**
     * Resets the collected errors.
     */
    public void resetErrorList() {
        // Clears both the error map and the decorator's status cache, so the next decoration pass
        // validates everything again.
        fErrors.clear();
        fProblemLabelProvider.resetStateList();
    }

    /**
     * 
     * @return list the collected errors.
     */
    public HashMap<Object, IStatus> getErrors() {
        // Returns the live map, not a copy, so later decoration keeps changing what the caller
        // holds.
        return fErrors;
    }

    public void addError(Object element, IStatus error) {
        fErrors.put(element, error);
    }

    /**
     * 
     * ConfigurationProblemLabelDecorator that overwrites the error and warning
     * decoration.
     */
    public class ConfigurationProblemLabelDecorator extends
            ProblemsLabelDecorator {
        private IStatus fStatus;

        /**
         * Per-element statuses for the current pass; lets a class reference that was already
         * validated skip validation. Cleared by resetStateList.
         */
        private HashMap<Object, IStatus> fCheckedElements;

        public ConfigurationProblemLabelDecorator() {
            super();
            fCheckedElements = new HashMap<Object, IStatus>();
        }

        /**
         * Maps every element to one status: bundles, classes and methods are validated, and
         * anything else gets a warning. Errors and warnings both produce the WARNING overlay and
         * are recorded through addError; any other status is cached and gives no overlay. A
         * class's MultiStatus takes the worst severity of its children, so an OK class with one
         * ERROR method yields ERROR and is flagged too.
         */
        @Override
        protected int computeAdornmentFlags(Object element) {
            IStatus status = null;
            if (element instanceof ResourceBundleReference) {
                status = validate((ResourceBundleReference) element);
            } else if (element instanceof ClassReference) {
                status = validate((ClassReference) element);
            } else if (element instanceof MethodReference) {
                status = validate((MethodReference) element);
            } else {
                status = new Status(IStatus.WARNING, JIntoUI.getID(), Messages
                        .getString("property.warning.unknown"));
            }

            // An INFO or CANCEL status counts as success here, exactly like OK.
            if (IStatus.ERROR == status.getSeverity()
                    || IStatus.WARNING == status.getSeverity()) {
                addError(element, status);
                return JavaElementImageDescriptor.WARNING;
            }

            fCheckedElements.put(element, status);
            return 0;
        }

        /**
         * Returns the state.
         * 
         * @return Returns a StatusInfo
         */
        public IStatus getState() {
            return fStatus;
        }

        /**
         * Resets the state list.
         */
        void resetStateList() {
            fCheckedElements.clear();
        }

        /**
         * The bundle's own status is always recomputed and cached; each accessor class is then
         * validated, using the cache, and added. The combined message is the bundle's own message
         * only when that is a warning or error.
         */
        private IStatus validate(ResourceBundleReference refBundle) {
            IStatus status = getAccessorConfiguration().validate(refBundle);
            fCheckedElements.put(refBundle, status);

            MultiStatus multiStatus = new MultiStatus(JIntoCore.getID(),
                    IStatus.OK, getStatusMessage(status), null);
            multiStatus.add(status);

            for (ClassReference classRef : refBundle
                    .getAccessorClasses()) {
                status = validate(classRef);
                multiStatus.add(status);
            }
            return multiStatus;
        }

        private IStatus validate(ClassReference classRef) {
            // A class validated earlier in this pass, for example as a child of its bundle, is not
            // validated again, but its methods are still checked on every call.
            IStatus status = fCheckedElements.get(classRef);
            if (status == null) {
                status = getAccessorConfiguration().validate(classRef);
                fCheckedElements.put(classRef, status);
            }

            MultiStatus multiStatus = new MultiStatus(JIntoCore.getID(),
                    IStatus.OK, getStatusMessage(status), null);
            multiStatus.add(status);

            for (MethodReference methRef : classRef
                    .getMethodReferences()) {
                status = validate(methRef);
                multiStatus.add(status);
            }
            return multiStatus;
        }

        private IStatus validate(MethodReference methodRef) {
            // Method statuses are read from the cache but never stored here; only
            // computeAdornmentFlags stores them, and only when they are neither error nor warning.
            IStatus status = fCheckedElements.get(methodRef);
            if (status == null) {
                status = getAccessorConfiguration().validate(methodRef);
            }
            return status;
        }

        /**
         * OK, INFO and CANCEL give an empty message, so a MultiStatus carries text only when its
         * own element has a problem.
         */
        private String getStatusMessage(IStatus status) {
            if (IStatus.ERROR == status.getSeverity()
                    || IStatus.WARNING == status.getSeverity()) {
                return status.getMessage();
            } else {
                return "";
            }
        }
    }

}
