/*
 * Holds the list of bundle references configured for one Java project, persists it as XML in the
 * project's preference store, and checks each reference against the project's Java model. load()
 * replaces the in-memory list from the stored XML and save() writes a given list back, both using
 * the same child element name so that saved data reads back. The resolve() overloads look up the
 * bundle, accessor type and accessor method that a reference names. The validate() overloads turn
 * failed lookups into error or warning statuses and combine bundle, class and method checks into a
 * MultiStatus when asked to recurse.
 */
package de.alvivik.jinto.core.configuration.accessor;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.Messages;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.util.ParameterTypeConverter;
import de.alvivik.jinto.core.util.ResourceBundleUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * An AccessorConfiguration holds all necessary model objects to
 * validate the accessor classes in a project. Each project has an 
 * AccessorConfiguration holding its ResourceBundleReferences.
 * <p>The AccessorConfiguration is responsible for storing all
 * information in the project's preference store.</p>
 */
public class AccessorConfiguration {

    /** Preference key for storing the xml memento */
    private static final String PREFERENCE_KEY = 
        JIntoCore.getID() + ".accessorConfiguration";
    
    /** JavaProject */
    private IJavaProject fProject;    
    /** Preference store used to load and save the configuration */
    private ScopedPreferenceStore fPreferenceStore;
    /** List with all ResourceBundleReferences */
    private List<ResourceBundleReference> fResourceBundleReferences;
    
    /**
     * The store is scoped to the project and qualified by the plug-in id. The reference list stays
     * null until load() or save() sets it, so readers of the list must come after one of them.
     */
    protected AccessorConfiguration(IJavaProject project) {
        super();
        fProject = project;
        fPreferenceStore = new ScopedPreferenceStore(new ProjectScope(project.getProject()), JIntoCore.getID());
    }
    
    protected void load() throws CoreException {
        // The list is replaced before reading, so an empty or missing preference value leaves an
        // empty list, and a failure part-way leaves the references read so far.
        fResourceBundleReferences = new LinkedList<ResourceBundleReference>();
        String xml = fPreferenceStore.getString(PREFERENCE_KEY);
        if(xml == null || xml.length() <= 0) {
            return;
        }
        XMLMemento memento = XMLMemento.createReadRoot(new StringReader(xml));
        // Only children named resourceBundleReference are read, matching what save() writes; other
        // children are ignored.
        IMemento bundleReferences[] = memento.getChildren("resourceBundleReference");
        ResourceBundleReference bundleReference;
        for(int i=0; i < bundleReferences.length; i++) {
            bundleReference = ResourceBundleReference.readMemento(bundleReferences[i]);
            // A reference that cannot be restored aborts the whole load with a CoreException
            // instead of skipping that entry.
            if(bundleReference == null) {
                throw new CoreException(new Status(IStatus.ERROR, JIntoCore.getID(), 
                    "Error while loading AccessorConfiguration. The configuration file was corrupted."));
            }
            fResourceBundleReferences.add(bundleReference);
        }
    }
    
    protected void save(List<ResourceBundleReference> resourceBundleReferences) throws IOException {
        // The given list itself becomes the current list, so later changes the caller makes to it
        // show through here.
        fResourceBundleReferences = resourceBundleReferences;
        XMLMemento memento = XMLMemento.createWriteRoot("root");
        for(ResourceBundleReference reference : fResourceBundleReferences) {
            reference.writeMemento(memento.createChild("resourceBundleReference"));
        }
        StringWriter writer = new StringWriter();
        // The whole configuration is kept as one XML string under a single preference key, and
        // save() on the store then writes it to the project's settings.
        memento.save(writer);
        fPreferenceStore.setValue(PREFERENCE_KEY, writer.toString());
        fPreferenceStore.save();
    }

    /**
     * @return all configured ResourceBundleReferences for the current AccessorConfiguration
     */
    public List<ResourceBundleReference> getResourceBundleReferences() {
        return getResourceBundleReferences(false);
    }
    
    /**
     * Don't use the cloned return value to make changes in the ResourceBundleReferences.
     * The clones don't share the object reference tree of this class
     * (ResourceBundleReference has references to ClassReferences and
     * ClassReferences has references to the MethodReferences ...).
     * Instead of changes to the references, it's better to create a new AccessorConfiguration
     * and to call save() on this one.
     * 
     * @param clone set to true to clone the ResourceBundleReferences
     * @return all configured ResourceBundleReferences this AccessorConfiguration
     */
    public List<ResourceBundleReference> getResourceBundleReferences(boolean clone) {
        // Builds a new list holding a clone of each reference. Without cloning, the caller gets
        // the live list, which is null before load() or save().
        if(clone) {
            List<ResourceBundleReference> clonedReferences = new LinkedList<ResourceBundleReference>();
            for(ResourceBundleReference r : fResourceBundleReferences) {
                clonedReferences.add(r.clone());
            }
            return clonedReferences;
        }
        return fResourceBundleReferences;
    }
    
    /**
     * Resolves a resource reference and returns the java model object which points
     * to this resource bundle
     *  
     * @param ref the resource reference
     * @return the resource bundle model for the given reference
     * @throws CoreException
     * @throws IOException
     * @throws JavaModelException
     */
    public ResourceBundleModel resolve(ResourceBundleReference ref) throws JavaModelException, IOException, CoreException {
        if(ref == null) {
            return null;
        }
        // Lookup is by fully qualified bundle name; a null result means the bundle was not found,
        // which validate reports as an error.
        return ResourceBundleUtil.findByName(fProject, ref.getFullyQualifiedName());
    }
    
    public IType resolve(ClassReference ref) throws JavaModelException {
        if(ref == null) {
            return null;
        }
        return fProject.findType(ref.getFullyQualifiedTypeName());
    }
    
    public IMethod resolve(MethodReference ref) throws JavaModelException {
        if(ref == null) {
            return null;
        }
        ClassReference classRef = ref.getClassReference();
        if(classRef == null) {
            return null;
        }
        IType type = resolve(classRef);
        if(type == null) {
            return null;
        }
        // Candidates are filtered by name, then by parameter count, then by comparing each encoded
        // parameter type, and the first existing method that passes all three is returned.
        // Example: a reference to format with one String parameter skips format() and
        // format(String, Object[]) on the count check, then accepts format(String) if its encoded
        // type equals the encoded reference type.
        IMethod[] methods = type.getMethods();
        String[] encodedParameterTypes;
        for(int i=0; i < methods.length; i++) {
            if(!ref.getMethodName().equals(methods[i].getElementName())) {
                continue;
            }
            encodedParameterTypes = ParameterTypeConverter.getEncodedParameterTypes(methods[i]);
            if(ref.getParameterCount() != encodedParameterTypes.length) {
                continue;
            }
            boolean paramCheck = true;
            for(int j=0; j < encodedParameterTypes.length; j++) {
                // The reference's qualified type is encoded in the context of the candidate, so it
                // can be compared with the candidate's own encoded parameter types.
                if(!ParameterTypeConverter.encodeQualifiedString(
                        ref.getParameter(j).getFullyQualifiedParameterType(), methods[i])
                		.equals(encodedParameterTypes[j])) {
                    paramCheck = false;
                    break;
                }
            }
            if(paramCheck && methods[i].exists()) {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * Bundle check only: an unresolvable bundle or a failed lookup is an error, while a bundle
     * with no accessor classes is only a warning. A null reference also ends in the not-exists
     * error, because resolve returns null for it.
     */
    public IStatus validate(ResourceBundleReference ref) {
        try {
            ResourceBundleModel model = resolve(ref);
            if(model == null) {
                return createError(Messages.getString("configuration.error.bundle.notExists"));
            }
            List accessorClasses = ref.getAccessorClasses();
            if(accessorClasses == null || accessorClasses.isEmpty()) {
                return createWarning(Messages.getString("configuration.error.bundle.noAccessors"));
            }
        } catch (JavaModelException e) {
            return createError(Messages.getString("configuration.error.bundle.notExists"), e);
        } catch (IOException e) {
            return createError(Messages.getString("configuration.error.bundle.notExists"), e);
        } catch (CoreException e) {
            return createError(Messages.getString("configuration.error.bundle.notExists"), e);
        }
        return Status.OK_STATUS;
    }

    /**
     * Follows the same pattern for an accessor class: a missing type is an error, and a type with
     * no method references is a warning.
     */
    public IStatus validate(ClassReference ref) {
        try {
            IType type = resolve(ref);
            if(type == null) {
                return createError(Messages.getString("configuration.error.accessor.notExists"));
            }
            List methods = ref.getMethodReferences();
            if(methods == null || methods.isEmpty()) {
                return createWarning(Messages.getString("configuration.error.accessor.noMethods"));
            }
        } catch (JavaModelException e) {
            return createError(Messages.getString("configuration.error.accessor.notExists"), e);
        }
        return Status.OK_STATUS;
    }
    
    /**
     * When the method cannot be resolved, the message distinguishes a name that exists in the type
     * with other parameters from a method or class that is not found at all.
     */
    public IStatus validate(MethodReference ref) {
        try {
            IMethod method = resolve(ref);
            if(method != null) {
                return Status.OK_STATUS;
            }
            ClassReference classRef = ref.getClassReference();
            if(classRef == null) {
                return createError(Messages.getString("configuration.error.accessor.method.notExists"));
            }
            IType type = resolve(classRef);
            if(type == null) {
                return createError(Messages.getString("configuration.error.accessor.method.notExists"));
            }
            String methodName = ref.getMethodName();
            IMethod[] methods = type.getMethods();
            if(methods != null) {
                for(int i=0; i < methods.length; i++) {
                    // Any method with this name means the mismatch lies in the parameters.
                    if(methods[i].getElementName().equals(methodName)) {
                        // method exists ... but parameters isn't correct or ...?
                        return createError(Messages.getString("configuration.error.accessor.method.invalidParameter"));
                    }
                }
            }
            return createError(Messages.getString("configuration.error.accessor.method.notExists"));
        } catch (JavaModelException e) {
            return createError(Messages.getString("configuration.error.accessor.method.notExists"), e);
        }
    }

    /**
     * With recursion, the bundle's own status becomes the first child of a MultiStatus, followed
     * by one status for each accessor class and for each method of that class. The MultiStatus
     * takes the worst child severity, so one missing method turns the whole result into an error.
     */
    public IStatus validate(ResourceBundleReference ref, boolean recursive) {
        IStatus status = validate(ref);
        if(recursive) {
            MultiStatus multiStatus = new MultiStatus(JIntoCore.getID(), IStatus.OK, Messages.getString("configuration.error.multi"), null);
            multiStatus.add(status);
            // The bundle status is still added for a null reference, but there are then no classes
            // to walk.
            if (ref != null) {
                Iterator<ClassReference> classIter = ref.getAccessorClasses().iterator();
                ClassReference classRef;
                while(classIter.hasNext()) {
                    classRef = classIter.next();
                    multiStatus.add(validate(classRef));
                    if (classRef != null) {
                        Iterator<MethodReference> methodIter = classRef.getMethodReferences().iterator();
                        MethodReference methodRef;
                        while(methodIter.hasNext()) {
                            methodRef = methodIter.next();
                            multiStatus.add(validate(methodRef));
                        }
                    }
                }
            }
            status = multiStatus;
        }
        return status;
    }
    
    /**
     * Validates every configured bundle recursively and nests each result in one MultiStatus; the
     * list must have been set by load() or save() first.
     */
    public IStatus validate() {
        MultiStatus multiStatus = new MultiStatus(JIntoCore.getID(), IStatus.OK, Messages.getString("configuration.error.multi"), null);
        Iterator<ResourceBundleReference> iter = fResourceBundleReferences.iterator();
        while(iter.hasNext()) {
            multiStatus.add(validate(iter.next(), true));
        }
        return multiStatus;
    }
    
    private IStatus createError(String message) {
        return createError(message, null);
    }

    private IStatus createError(String message, Throwable ex) {
        return createStatus(IStatus.ERROR, message, ex);
    }

    private IStatus createWarning(String message) {
        return createStatus(IStatus.WARNING, message, null);
    }

    /**
     * Every status carries this plug-in's id; the exception, when present, is attached for the
     * log.
     */
    private IStatus createStatus(int severity, String message, Throwable ex) {
        return new Status(severity, JIntoCore.getID(), message, ex);
    }
    
}
