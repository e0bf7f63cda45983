/*
 * Checks one Java project's accessor configuration in a background job and keeps the project's
 * warning markers in step with the problems found. run() first collects one message for each
 * bundle reference whose recursive validation yields an error or warning. Unless the job was
 * cancelled, syncMarkers() then deletes project markers whose message is no longer reported and
 * drops messages that already have a marker, and createMarker() adds markers for the rest in one
 * workspace operation. The monitor calls the static cleanMarkers() after a clean build, and a
 * private scheduling rule keeps two jobs for the same project from running at once.
 */
package de.alvivik.jinto.core.configuration;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.Messages;
import de.alvivik.jinto.core.Util;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;

/**
 * AccessorConfigurationProblemJob is responsible for updating the markers for a given project.
 * The monitor creates a new AccessorConfigurationProblemJob for each affected project.
 */
public class AccessorConfigurationProblemJob extends Job {
    
    /** Project to analyze */
    private IJavaProject fProject;
    
    /** Marker id */
    private static final String MARKER_ID = "de.alvivik.jinto.core.configuration.problem";
    
    /**
     * Removes the markers of this type attached directly to the project, not those on its files; a
     * failure is logged and not rethrown.
     */
    public static final void cleanMarkers(IProject project) {
        try {
            project.deleteMarkers(MARKER_ID, true, IResource.DEPTH_ZERO);
        } catch (CoreException e) {
            logError(e, "Error while deleting markers in rebuild for project " + project.getName());
        }
    }
    
    /**
     * Constructor
     * 
     * @param project the java project to check
     */
    public AccessorConfigurationProblemJob(IJavaProject project) {
        super(Messages.getString("configProblemJob.title"));
        fProject = project;
        // Two jobs for the same project conflict through this rule, so the platform runs them one
        // after another; jobs for different projects may run in parallel.
        setRule(new AccessorConfigurationSchedulingRule(project));
    }
    
    /**
     * The method which bundles everything and call all neccessary methods
     * 
     * @param monitor
     * @return OK_STATUS or CANCEL_STATUS if a exception occurs or monitor canceld
     */
    protected IStatus run(IProgressMonitor monitor) {
        // Holds distinct problem messages; syncMarkers later removes entries from it as it matches
        // existing markers.
        List<String> problemList = new LinkedList<String>();
        IStatus status = checkForConfigurationProblems(problemList, monitor);
        // Identity comparison works because checkForConfigurationProblems returns the shared
        // constant both on cancellation and on a load failure, so in either case the existing
        // markers stay untouched.
        if(status == Status.CANCEL_STATUS) {
            return Status.CANCEL_STATUS;
        }
        if(monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        // Also reached when there is no configuration or no reference list; the list is then
        // empty, so every existing marker of this type on the project is deleted.
        syncMarkers(problemList);
        monitor.done();
        return Status.OK_STATUS;
    }
    
    private IStatus checkForConfigurationProblems(List<String> problemList, IProgressMonitor monitor) {
        try {
            AccessorConfiguration config = AccessorConfigurationManager.getInstance().getAccessorConfiguration(fProject);
            if(config == null) {
                return Status.OK_STATUS;
            }
            List<ResourceBundleReference> bundleReferences = config.getResourceBundleReferences();
            if(bundleReferences == null) {
                return Status.OK_STATUS;
            }
            // One work unit per bundle reference, matched by the worked(1) call in the loop.
            monitor.beginTask("", bundleReferences.size());
            // Resource reference
            Iterator<ResourceBundleReference> iter = bundleReferences.iterator();
            ResourceBundleReference bundleRef;
            IStatus innerStatus;
            String message;
            while(iter.hasNext()) {
                bundleRef = iter.next();
                // Recursive validation returns a MultiStatus over the bundle, its accessor classes
                // and their methods, whose severity is the worst child severity; OK or info
                // results yield no problem.
                innerStatus = config.validate(bundleRef, true);
                if(IStatus.ERROR == innerStatus.getSeverity() || IStatus.WARNING == innerStatus.getSeverity()) {
                    // The message comes from the MultiStatus summary text, not from the failing
                    // child, so failing bundles differ only by the bundle name appended in
                    // parentheses.
                    message = getErrorMessage(innerStatus, bundleRef);
                    // Duplicates are skipped, which syncMarkers relies on when it removes a
                    // matched message once.
                    if(!problemList.contains(message)) {
                        problemList.add(message);
                    }
                }
                monitor.worked(1);
                if(monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
            }
        } catch (CoreException e) {
            logError(e, "Error while loading AccessorConfiguration for project "
                    + fProject.getElementName());
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }
    
    private String getErrorMessage(IStatus innerStatus, ResourceBundleReference bundleRef) {
        StringBuffer message;
        message = new StringBuffer(innerStatus.getMessage());
        message.append(" (");
        message.append(Util.convertFullyQualifiedNameIntoLeadingName(bundleRef.getFullyQualifiedName()));
        message.append(")");
        return message.toString();
    }
    
    private void syncMarkers(List<String> problemList) {
        // Markers found by the search are compared against this resource before they are kept or
        // deleted.
        IResource resource = fProject.getResource();
        if(resource == null) {
            // no resource -> no markers
            return;
        }
        
        try {
            IProject project = fProject.getProject();
            if(project.isOpen()) {
                IMarker[] markers = project.findMarkers(MARKER_ID, true, IResource.DEPTH_ZERO);
                if(markers != null) {
                    String currentMessage;
                    boolean found;
                    for(int i=0; i < markers.length; i++) {
                        if(markers[i].getResource().equals(resource)) {
                            currentMessage = markers[i].getAttribute(IMarker.MESSAGE, "");
                            found = false;
                            for(String message : problemList) {
                                if(currentMessage.equals(message)) {
                                    found = true;
                                    break;
                                }
                            }
                            // Example: problems [A, B] and markers carrying A and C. The A marker
                            // is kept and A is removed from the list, the C marker is deleted, and
                            // only B gets a new marker. If two markers carry A, the first removes
                            // A from the list, and the second then finds no match and is deleted.
                            if(found) {
                                // remove from problem list so marker isn't set again
                                problemList.remove(currentMessage);
                            } else {
                                // remove marker; problem doesn't exist anymore.
                                markers[i].delete();
                            }
                        }
                    }
                }
            }
        } catch (CoreException e) {
            logError(e, "Could not search for markers.");
        }
        // Only messages without a matching existing marker remain in the list here.
        if (problemList != null && problemList.size() > 0) {
            createMarker(fProject, problemList);
        }
    }
    
    /**
     * This method create markers for a given project.
     * 
     * @param project java project
     * @param problemList descriptions of problem
     */
    private void createMarker(final IJavaProject project, final List<String> problemList) {
        // All markers are created inside one workspace runnable, and AVOID_UPDATE lets the
        // workspace postpone change notifications until the batch is done.
        IWorkspaceRunnable r = new IWorkspaceRunnable() {
            
            public void run(IProgressMonitor monitor) throws CoreException {
                IMarker marker;
                for (String problem : problemList) {
                    marker = project.getProject().createMarker(MARKER_ID);
                    // Every problem is shown as a warning with a fixed location text, even when
                    // its status was an error.
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                    marker.setAttribute(IMarker.MESSAGE, problem);
                    marker.setAttribute(IMarker.LOCATION, Messages.getString("configProblemJob.location"));
                }
            }
        };
        try {
            project.getResource().getWorkspace().run(r, null, IWorkspace.AVOID_UPDATE, null);
        } catch (CoreException e) {
            logError(e, "Error while create problem marker for AccessorConfiguration" + fProject.getElementName());
        }
    }
    
    /**
     * Writes an error status that carries the exception to this plug-in's log.
     */
    private static final void logError(CoreException e, String msg) {
        Status status = new Status(IStatus.ERROR, JIntoCore.getID(), IStatus.ERROR, msg, e);
        JIntoCore.getDefault().getLog().log(status);
    }
    
    /**
     * Simple ISchedulingRule which doesn't allow multiple problem checks for one project.
     */
    private static final class AccessorConfigurationSchedulingRule implements ISchedulingRule {
        
        private IJavaProject fProject;
        
        public AccessorConfigurationSchedulingRule(IJavaProject project) {
            super();
            fProject = project;
        }
        
        /**
         * A rule contains only itself.
         */
        public boolean contains(ISchedulingRule rule) {
            if(rule == this) return true;
            return false;
        }
        
        /**
         * Conflict is decided by equal Java project handles; a rule of any other kind never
         * conflicts with this one.
         */
        public boolean isConflicting(ISchedulingRule rule) {
            if(rule instanceof AccessorConfigurationSchedulingRule) {
                // Rules conflict when both hold equal IJavaProject handles.
                return ((AccessorConfigurationSchedulingRule) rule).getProject().equals(getProject());
            }
            return false;
        }
        
        public IJavaProject getProject() {
            return fProject;
        }
        
    }
}
