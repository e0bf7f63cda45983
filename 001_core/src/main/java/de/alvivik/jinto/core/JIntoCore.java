package de.alvivik.jinto.core;

import de.alvivik.jinto.core.configuration.AccessorConfigurationMonitor;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.model.IResourceBundleOperation;
import de.alvivik.jinto.core.model.ResourceFile;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

/**
 * Life cycle management for jin_to Core functionality
 */
public class JIntoCore extends Plugin {

	/**
	 * Set in start and cleared in stop; getID, and so the first preference access, relies on it
	 * being non-null.
	 */
	private static JIntoCore plugin;

	private static IEclipsePreferences fPreferences;
	private static IEclipsePreferences fDefaultPreferences;
	
	public static int SEVERITY_IGNORE = 0;
	public static int SEVERITY_WARNING = 1;
	public static int SEVERITY_ERROR = 2;	

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		AccessorConfigurationMonitor.startup();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		getPreferences().flush();
		getDefaultPreferences().flush();
		AccessorConfigurationManager.getInstance().dispose();
		AccessorConfigurationMonitor.shutdown();
		plugin = null;
		super.stop(context);

	}

	public static JIntoCore getDefault() {
		return plugin;
	}

	/**
	 * Created lazily and cached for the plugin's lifetime; the first call needs the plugin
	 * started, because the node name comes from getID.
	 */
	public static IEclipsePreferences getPreferences() {
		if (fPreferences == null) {
			fPreferences = new InstanceScope().getNode(getID());
		}
		return fPreferences;
	}

	public static IEclipsePreferences getDefaultPreferences() {
		if (fDefaultPreferences == null) {
			fDefaultPreferences = new DefaultScope().getNode(getID());
		}
		return fDefaultPreferences;
	}

	/**
	 * The bundle symbolic name, used as preference node name and as plug-in id in statuses.
	 */
	public static String getID() {
		return getDefault().getBundle().getSymbolicName();
	}
	
	/**
	 * Validates that all resources affected by the <code>ResourceBundleOperation</code> are writable
	 * @param op
	 * @return the status where severity is one of <code>IStatus.OK</code> or <code>IStatus.ERROR</code>
	 */
	public static IStatus validateEdit(IResourceBundleOperation op){
		return validateEdit(op.getAffectedFiles());
	}
	
	/**
	 * Validates that all resources affected by the <code>ResourceBundleOperation</code> are writable
	 * @param op
	 * @param eventSource the user interface of the client
	 * @return the status where severity is one of <code>IStatus.OK</code> or <code>IStatus.ERROR</code>
	 */
	public static IStatus validateEdit(IResourceBundleOperation op, Object eventSource){
		return validateEdit(op.getAffectedFiles(), eventSource);
	}
	
	/**
	 * Validates that all resources in <code>resourceFiles</code> are writable
	 * @param resourceFiles
	 * @return the status where severity is one of <code>IStatus.OK</code> or <code>IStatus.ERROR</code>
	 */
	public static IStatus validateEdit(List<ResourceFile> resourceFiles){
		// Passes VALIDATE_PROMPT as context, which lets the workspace prompt the user while
		// validating.
		return validateEdit(resourceFiles, IWorkspace.VALIDATE_PROMPT);
	}
	
	/**
	 * Validates that all resources in <code>resourceFiles</code> are writable
	 * @param resourceFiles
	 * @param eventSource the user interface of the client
	 * @return the status where severity is one of <code>IStatus.OK</code> or <code>IStatus.ERROR</code>
	 */
	public static IStatus validateEdit(List<ResourceFile> resourceFiles, Object eventSource){
		// A null or empty list, or one without read-only files, is OK without consulting the
		// workspace; only read-only files are handed on.
		if(resourceFiles != null){
			List<IFile> ifiles = new ArrayList<IFile>();
			boolean containsNotInSync = false;
			
			for(ResourceFile f : resourceFiles) {
				IStorage fileStorage = f.getFileStorage();
				if(fileStorage.isReadOnly()) {
					containsNotInSync = true;
					// A read-only storage with no IFile adapter makes the whole result ERROR,
					// without asking the workspace.
					IFile ifile = fileStorage.getAdapter(IFile.class);
					if(ifile != null) {
						ifiles.add(ifile);
					}else {
						/* if we can't make it editable there is no point in 
						 * adding more resources. The edit is going to fail anyway */
						ifiles = null;
						break; 
					}
				}
			}
			
			if (containsNotInSync) {
				if(ifiles != null) {
					return ResourcesPlugin.getWorkspace().validateEdit(ifiles.toArray(new IFile[ifiles.size()]), eventSource);
				}
				return new Status(IStatus.ERROR, JIntoCore.getID(), Messages.getString("edit.notWritable")); //$NON-NLS-1$
			}
		}
		return Status.OK_STATUS;
	}
}
