package de.alvivik.jinto.core.util;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.ResourceBundleManager;
import de.alvivik.jinto.core.model.ResourceBundleModel;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/**
 * Utilities for searching and creating ResourceBundle models.
 *
 */
public class ResourceBundleUtil {

	/**
	 * Finds the specified ResourceBundle by it's name using the given class path. This method will search the project
	 * resources only, not looking for any referenced projects.
	 * 
	 * @param project The project to search in.
	 * @param name Fully qualified name of the resource bundle.
	 * @see #findByName(IJavaProject, String, boolean)
	 */
	public static ResourceBundleModel findByName(IJavaProject project, String name) throws JavaModelException,
		IOException, CoreException {
		return findByName(project, name, false);
	}

	/**
	 * Finds the specified ResourceBundle by it's name using the given class path.
	 * 
	 * @param project The project to search in.
	 * @param name Fully qualified name of the resource bundle.
	 * @param searchReferencedProjects If set to <code>true</code>, searches all projects referenced by the given project
	 * if it was not found in the initial one.
	 */
	public static ResourceBundleModel findByName(IJavaProject project, String name, boolean searchReferencedProjects)
		throws JavaModelException, IOException, CoreException {
		List<ResourceBundleModel> existingResourceBundles = new LinkedList<ResourceBundleModel>();

		// The first part of the fully qualified name is the name of the package
		String packageName = Signature.getQualifier(name);

		// For example, the name "a.b.Messages" gives the package "a.b", and a name without a dot
		// gives "", the default package.
		IPackageFragmentRoot[] roots = project.getPackageFragmentRoots();
		List<IPackageFragment> packages = new LinkedList<IPackageFragment>();

		// Iterate through all source folders
		for (int i = 0; i < roots.length; i++) {
			// Check whether we found a source folder
			if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE) {
				// Try to get the package fragment by the package name we extracted above.
				IPackageFragment fragment = roots[i].getPackageFragment(packageName);

				// Add the fragment only if it exists.
				if (fragment != null && fragment.exists()) {
					packages.add(fragment);
				}
			}
		}

		for (IPackageFragment element : packages) {
			Object[] resources;

			// Default package is handled specially
			if (element.isDefaultPackage()) {
				// Files of the default package sit directly in the source root, so they are read
				// from the parent root rather than from the fragment.
				resources = ((IPackageFragmentRoot) element.getParent()).getNonJavaResources();
			} else {
				resources = element.getNonJavaResources();
			}

			findAndAddResourceBundles(resources, existingResourceBundles);
		}

		// Iterate through all existing resource bundles and check whether we found the
		// specified one
		for (ResourceBundleModel bundle : existingResourceBundles) {
			// Bundles are listed in source-root order, so if several roots hold a bundle with this
			// name, the one from the earliest root is returned.
			if (name.equals(bundle.getFullyQualifiedName(false))) {
				return bundle;
			}
		}

		// Try to search other projects
		if (searchReferencedProjects) {
			IProject proj = project.getProject();

			// getReferencedProjects needs an existing project, so a project without a resource in
			// the workspace ends the search here.
			if (proj.exists()) {

				IProject[] referencedProjects = proj.getReferencedProjects();

				for (int i = 0; i < referencedProjects.length; i++) {
					IJavaProject jproj = JavaCore.create(referencedProjects[i]);
					if (jproj != null && jproj.exists() && jproj.isOpen()) {
						// Referenced projects are searched with false, so the search goes only one
						// level deep and never follows their own references, which also keeps
						// cyclic references from recursing.
						ResourceBundleModel model = findByName(jproj, name, false);

						// Return only if we found the specified resource bundle
						if (model != null) {
							return model;
						}
					}
				}
			}
		}

		// Returns null when the bundle is found neither in this project nor, if requested, in a
		// directly referenced one.
		return null;

	}

	/**
	 * Search all resource bundles in the workspace
	 * 
	 * @return A list of all found resource bundles
	 */
	public static List<ResourceBundleModel> searchForResourceBundles() {
		List<ResourceBundleModel> allBundles = new LinkedList<ResourceBundleModel>();

		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();

			IJavaModel javaModel = JavaCore.create(workspace.getRoot());

			IJavaProject[] projects = javaModel.getJavaProjects();

			for (int i = 0; i < projects.length; i++) {
				// Each project call catches and logs its own errors, so a failing project loses
				// only its own bundles and the other projects are still searched.
				allBundles.addAll(searchForResourceBundles(projects[i]));
			}
		} catch (Exception e) {
			// Errors are logged rather than thrown, and the bundles collected so far are still
			// returned.
			IStatus status = new Status(IStatus.ERROR, JIntoCore.getID(), IStatus.ERROR,
				"Unexpected error in resource search!", e); //$NON-NLS-1$
			JIntoCore.getDefault().getLog().log(status);
		}

		return allBundles;
	}

	/**
	 * Search all resource bundles in the given IJavaProject
	 * 
	 * @param project Java project to search for
	 * @return A list of all found resource bundles
	 */
	public static List<ResourceBundleModel> searchForResourceBundles(IJavaProject project) {
		LinkedList<ResourceBundleModel> allBundles = new LinkedList<ResourceBundleModel>();

		try {
			// Besides returning the existing source roots, this call already adds the bundles
			// lying directly in each root, so files outside any named package are covered before
			// the package loop runs.
			List<IPackageFragmentRoot> roots = getPackageFragmentRoots(project, allBundles);

			for (IPackageFragmentRoot root : roots) {
				// PackageFragment is needed to find all resources in a project that might not be associated with a
				// package
				List<IJavaElement> packages = getPackageFragments(root);

				for (IJavaElement element : packages) {
					IPackageFragment packageFragment = (IPackageFragment) element;

					findAndAddResourceBundles(packageFragment.getNonJavaResources(), allBundles);
				}
			}
		} catch (Exception e) {
			// Any bundles found before the error stay in the returned list.
			IStatus status = new Status(IStatus.ERROR, JIntoCore.getID(), IStatus.ERROR,
				"Unexpected error in resource search!", e); //$NON-NLS-1$
			JIntoCore.getDefault().getLog().log(status);
		}

		return allBundles;
	}

	/**
	 * Returns all existing source roots of the given project and adds the resource bundles found directly in them to
	 * the given list.
	 */
	private static List<IPackageFragmentRoot> getPackageFragmentRoots(IJavaProject project,
		List<ResourceBundleModel> allBundles) throws JavaModelException, IOException, CoreException {
		List<IPackageFragmentRoot> packageFragmentRoots = new LinkedList<IPackageFragmentRoot>();

		IPackageFragmentRoot[] roots = project.getPackageFragmentRoots();

		for (int i = 0; i < roots.length; i++) {
			// Only existing source roots are searched, so properties files in libraries or binary
			// folders are never found.
			if (roots[i].exists()) {
				if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE) {
					findAndAddResourceBundles(roots[i].getNonJavaResources(), allBundles);

					packageFragmentRoots.add(roots[i]);
				}
			}
		}

		return packageFragmentRoots;
	}

	/**
	 * Returns all packages for a given package fragment root
	 */
	private static List<IJavaElement> getPackageFragments(IPackageFragmentRoot packageFragmentRoot)
		throws JavaModelException {
		List<IJavaElement> packages = new LinkedList<IJavaElement>();

		IJavaElement[] elements = packageFragmentRoot.getChildren();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i].getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
				packages.add(elements[i]);
			}
		}

		return packages;
	}

	/**
	 * Utility method that iterates through the resources and checks if it is a properties file which might be a resource
	 * bundle
	 */
	private static void findAndAddResourceBundles(Object[] resources, List<ResourceBundleModel> allResourceBundles)
		throws IOException, CoreException {
		for (int i = 0; i < resources.length; i++) {
			if (resources[i] instanceof IAdaptable) {
				IResource resource = ((IAdaptable) resources[i]).getAdapter(IResource.class);

				if (resource.getType() == IResource.FILE) {
					IFile file = (IFile) resources[i];
					// The extension test is case-sensitive, so a file ending in ".PROPERTIES" is
					// not picked up.
					if ("properties".equals(file.getFileExtension())) { //$NON-NLS-1$
						// Retrieve Resource Bundle Model if it's a properties file and try to find a similar
						// ResourceBundle

						ResourceBundleModel model = ResourceBundleManager.createForFile(file, false);

						// contains relies on the model's equality, so a model equal to one already
						// in the list is added only once.
						if (model != null && !allResourceBundles.contains(model)) {
							allResourceBundles.add(model);
						}
					}
				}
			}
		}
	}
}
