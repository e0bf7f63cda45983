/*
 * Listens to workspace resource-change events and turns them into updates of accessor
 * configuration problem markers. startup() creates the single instance, whose constructor
 * registers it with the workspace for post-change, pre-build and post-build events, and shutdown()
 * unregisters it, so startup() must run before shutdown(). A post-change event, or a pre-build
 * event of a clean build, schedules an AccessorConfigurationProblemJob for the first Java project
 * found in the event's delta. A post-build event of a clean build deletes the problem markers of
 * the built project, or of every open, existing project when the whole workspace was built.
 */
package de.alvivik.jinto.core.configuration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class AccessorConfigurationMonitor implements IResourceChangeListener {
    /** AccessorConfigurationMonitor instance */
    private static AccessorConfigurationMonitor INSTANCE = null;
    /** Interisting events mask of this monitor. */
    private final static int EVENT_MASK = IResourceChangeEvent.POST_CHANGE
            | IResourceChangeEvent.POST_BUILD | IResourceChangeEvent.PRE_BUILD;
    
    public static void startup() {
        INSTANCE = new AccessorConfigurationMonitor();
    }
    
    public static void shutdown() {
        INSTANCE.dispose();
    }
    
    private AccessorConfigurationMonitor() {
        super();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, EVENT_MASK);
    }
    
    public void resourceChanged(IResourceChangeEvent event) {
        switch(event.getType()) {
            case IResourceChangeEvent.POST_CHANGE : {
                // search affected project
                IJavaProject project = resolveAffectedProject(event);
                if(project == null) break;
                // sync markers
                new AccessorConfigurationProblemJob(project).schedule();
                break;
            }
            case IResourceChangeEvent.POST_BUILD:
                // Markers are cleaned only after a clean build; the event source tells whether one
                // project or the whole workspace was cleaned.
                if(event.getBuildKind() == IncrementalProjectBuilder.CLEAN_BUILD) {
                    Object src = event.getSource();
                    if(src instanceof IProject) {
                        AccessorConfigurationProblemJob.cleanMarkers((IProject) src);
                    } else if(src instanceof IWorkspace) {
                        IProject[] projects = ((IWorkspace) src).getRoot().getProjects();
                        for(int i=0; i < projects.length; i++) {
                            // ignore non existing and closed projects
                            if(projects[i] == null || !projects[i].exists() || !projects[i].isOpen()) continue;
                            
                            AccessorConfigurationProblemJob.cleanMarkers(projects[i]);
                        }
                    }
                }
                break;
            case IResourceChangeEvent.PRE_BUILD:
                // Only clean builds trigger a check here; other changes reach the job through the
                // post-change branch.
                if(event.getBuildKind() == IncrementalProjectBuilder.CLEAN_BUILD) {
                    IJavaProject project = resolveAffectedProject(event);
                    if(project == null) break;
                    new AccessorConfigurationProblemJob(project).schedule();
                }
                break;
        }
    }
        
    /**
     * Determines the project of the changed resource (of the incoming IResourceChangeEvent
     * 
     * @param event Incoming event.
     * @return IJavaProject to changed resource.
     */
    private IJavaProject resolveAffectedProject(IResourceChangeEvent event) {
        // Looks only at the top-level children of the delta, which for a workspace event are
        // normally projects, and returns the Java project of the first child that has a resource
        // and project. A change spread over several projects therefore schedules a check for only
        // one of them.
        IResourceDelta delta = event.getDelta();
        if(delta == null) return null;
        
        IResourceDelta[] deltas = delta.getAffectedChildren();
        if(deltas == null) return null;
        
        IResource r;
        for(int i=0; i < deltas.length; i++) {
            r = deltas[i].getResource();
            if(r == null) continue;
            
            IProject project = r.getProject();
            if(project == null) continue;
            
            IJavaProject javaProject = JavaCore.create(project);
            if(javaProject == null) continue;
            
            // the first resolvable project is used
            return javaProject;
        }
        return null;
    }
    
    private void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    }
    
}
