package de.alvivik.jinto.ui.search;

import de.alvivik.jinto.ui.JIntoUI;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkingSet;

/**
 * The Java elements a {@link JIntoSearchQuery} searches in: the Java projects of the workspace,
 * the selected elements, the elements of working sets or the projects of the selected elements.
 */
public class JIntoSearchScope {

	/** The existing Java elements of this scope, each once. */
	private IJavaElement[] fRootElements;

	private JIntoSearchScope(IJavaElement[] rootElements) {
		fRootElements = rootElements;
	}

	/**
	 * Scope of all Java projects of the workspace.
	 */
	public static JIntoSearchScope createWorkspaceScope(IRunnableContext context) {
		return create(ResourcesPlugin.getWorkspace().getRoot().getProjects(), true, context);
	}

	/**
	 * Scope of the selected Java elements; a selected resource counts as its Java element.
	 */
	public static JIntoSearchScope createSelectionScope(IStructuredSelection selection, IRunnableContext context) {
		return create(selection.toArray(), false, context);
	}

	/**
	 * Scope of the Java elements in the given working sets.
	 */
	public static JIntoSearchScope createWorkingSetScope(IWorkingSet[] workingSets, IRunnableContext context) {
		List<Object> elements = new ArrayList<Object>();
		for (IWorkingSet workingSet : workingSets) {
			for (Object element : workingSet.getElements()) {
				elements.add(element);
			}
		}
		return create(elements.toArray(), false, context);
	}

	/**
	 * Scope of the Java projects enclosing the selected elements.
	 */
	public static JIntoSearchScope createSelectedProjectsScope(IStructuredSelection selection, IRunnableContext context) {
		return create(selection.toArray(), true, context);
	}

	/**
	 * The Java elements to search in.
	 * 
	 * @return The root elements, never <code>null</code>.
	 */
	public IJavaElement[] getRootElements() {
		return fRootElements;
	}

	/**
	 * Converts the objects into their Java elements (or Java projects, if <code>projects</code>
	 * is set) in the given context; objects without an existing Java element are left out.
	 */
	private static JIntoSearchScope create(final Object[] objects, final boolean projects, IRunnableContext context) {
		final List<IJavaElement> elements = new ArrayList<IJavaElement>();
		try {
			context.run(false, true, monitor -> {
				for (Object object : objects) {
					IJavaElement element = Adapters.adapt(object, IJavaElement.class);
					IResource resource = Adapters.adapt(object, IResource.class);
					if (element == null && resource != null) {
						element = JavaCore.create(projects ? resource.getProject() : resource);
					}
					if (element != null && projects) {
						element = element.getJavaProject();
					}
					if (element != null && element.exists() && !elements.contains(element)) {
						elements.add(element);
					}
				}
			});
		} catch (InvocationTargetException e) {
			JIntoUI.getDefault().getLog().log(new Status(IStatus.ERROR, JIntoUI.getID(), "Error while creating the search scope", e.getCause())); //$NON-NLS-1$
		} catch (InterruptedException e) {
			// cancelled: the elements converted so far make the scope
		}
		return new JIntoSearchScope(elements.toArray(new IJavaElement[elements.size()]));
	}
}
