package de.alvivik.jinto.core.configuration.accessor;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.ResourceBundleManager;
import de.alvivik.jinto.core.model.ResourceBundleModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * The central class to work with accessor configurations.
 * Is singleton
 */
public class AccessorConfigurationManager {

	/**
	 * An reference to a method of an configured class.
	 */
	public final static class ProjectMethodReference {

		private IJavaProject fReferencedProject;
		private MethodReference fMethodReference;


		public ProjectMethodReference(IJavaProject referencedProject, MethodReference methodReference) {
			fReferencedProject = referencedProject;
			fMethodReference = methodReference;
		}

		public MethodReference getMethodReference() {
			return fMethodReference;
		}

		public IJavaProject getReferencedProject() {
			return fReferencedProject;
		}
	}

	/**
	 * Singleton Instance
	 */
	private static AccessorConfigurationManager INSTANCE;

	/**
	 * The mapper
	 */
	private AccessorConfigurationMapper fAccessorConfigurationMapper;

	/**
	 * The listener to check if JIntO has to reload the mapping data.
	 */
	private IElementChangedListener fElementChangedListener;

	/**
	 * Sentinel for argumentIndex meaning "match by method signature only", which skips the
	 * selected-parameter check. Real argument indices start at zero, so -1 cannot collide with
	 * one.
	 */
	private static final int IGNORE_PARAMETER_INDEX = -1;

	/**
	 * Gets the singleton instance (Lazy create)
	 *
	 * @return
	 */
	public static AccessorConfigurationManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AccessorConfigurationManager();
		}

		return INSTANCE;
	}

	/**
	 * Hidden constructor
	 */
	private AccessorConfigurationManager() {
		super();
		fAccessorConfigurationMapper = new AccessorConfigurationMapper();
		fElementChangedListener = new IElementChangedListener() {
			public void elementChanged(ElementChangedEvent event) {
				try {
					// Exceptions are logged rather than rethrown, because the listener method
					// cannot throw checked exceptions.
					AccessorConfigurationManager.this.elementChanged(event.getDelta());
				} catch (CoreException e) {
					JIntoCore.getDefault().getLog().log(new Status(Status.ERROR, JIntoCore.getID(), "Unexpected exception while checking elementChanged event", e));
				} catch (IOException e) {
					JIntoCore.getDefault().getLog().log(new Status(Status.ERROR, JIntoCore.getID(), "Unexpected exception while checking elementChanged event", e));
				}
			}
		};
		// Registered for POST_CHANGE only, so the mapping is checked after JDT has applied the
		// change. dispose removes the listener again.
		JavaCore.addElementChangedListener(fElementChangedListener, ElementChangedEvent.POST_CHANGE);
	}

	/**
	 * Gets the AccessorConfiguration of the java project
	 *
	 * @param project
	 *            The project you want the configuration of
	 * @return The configuration,
	 * @throws CoreException
	 */
	public AccessorConfiguration getAccessorConfiguration(IJavaProject project) throws CoreException {
		if (project != null) {
			return fAccessorConfigurationMapper.getAccessorConfiguration(project);
		}

		return null;
	}

	/**
	 * Searches for a JIntO MethodReference that references the given java method invocation.
	 *
	 * @param contextProject This filter should be used to determine when a configuration can be used,
	 * e.g.: a configuration of A make sense if A is at least on the hierachy parents of the current
	 * project.
	 * @param methodInvocation The method invocation to search for.
	 *
	 * @return The method reference from the configuration, or null if no reference found.
	 *
	 * @throws JavaModelException
	 * @throws IOException
	 * @throws CoreException
	 */
	public final ProjectMethodReference getMethodReference(IJavaProject contextProject,
														   MethodInvocation methodInvocation)
	throws JavaModelException, IOException, CoreException {
		// A fresh set is used per call. A set shared across calls would make later searches skip
		// projects that an earlier search already visited.
		return getMethodReference(contextProject, methodInvocation, IGNORE_PARAMETER_INDEX, new HashSet<IJavaProject>());
	}

	/**
	 * Gets the selected resource bundle for the given java method invocation.
	 *
	 * @param contextProject This filter should be used to determine when a configuration can be used,
	 * e.g.: a configuration of A make sense if A is at least on the hierachy parents of the current
	 * project.
	 * @param methodInvocation The method invocation to search for.
	 * @param argumentIndex The positional index of the argument, starting at zero (current invocation position).
	 *
	 * @return The resource bundle model, or null if no model found.
	 *
	 * @throws JavaModelException
	 * @throws IOException
	 * @throws CoreException
	 */
	public final ResourceBundleModel getResourceBundle(IJavaProject contextProject,
													   MethodInvocation methodInvocation,
													   int argumentIndex)
	throws JavaModelException, IOException, CoreException {
		ProjectMethodReference projectMethodReference = getMethodReference(contextProject, methodInvocation, argumentIndex, new HashSet<IJavaProject>());
		if (projectMethodReference != null) {
			ClassReference classReference = projectMethodReference.getMethodReference().getClassReference();
			if (classReference != null) {
				IJavaProject referencedProject = projectMethodReference.getReferencedProject();

				// First search in the accessor configuration from where we found the reference
				AccessorConfiguration accessorConfiguration = getAccessorConfiguration(referencedProject);
				if (accessorConfiguration != null) {
					ResourceBundleModel resourceBundleModel = accessorConfiguration.resolve(classReference.getResourceBundleReference());
					if (resourceBundleModel != null) {
						// found it.
						return resourceBundleModel;
					}
				}

				// If we did not found anything, this have an special meaning: We had a reference "found" in an accessor configuration,
				// but indeed the resource bundle is not configured in this project/configuration. It happens if we have an hierachical
				// project structure with accessors in the parent projects, but the resource bundle is defined in the leaf project.
				// So we have to iterate deeper.
				IProject[] referencingProjects = referencedProject.getProject().getReferencingProjects();
				for (IProject project : referencingProjects) {
					IJavaProject javaProject = JavaCore.create(project);
					// Closed or missing projects are skipped so that no configuration is loaded
					// for them.
					if (javaProject != null && javaProject.exists() && javaProject.isOpen()) {
						// Here we do not filter for superclass, because we deep search in the hierachical project structure.
						AccessorConfiguration subProjectAccessorConfiguration = getAccessorConfiguration(javaProject);
						if (subProjectAccessorConfiguration != null) {
							ResourceBundleModel resourceBundleModel = subProjectAccessorConfiguration.resolve(classReference.getResourceBundleReference());
							if (resourceBundleModel != null) {
								// Found it.
								return resourceBundleModel;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Gets the MethodReference you maybe have in your configuration.
	 *
	 * @param contextProject Generally it is the referencedProject, but if JIntO searches upwards in the hierachie chain,
	 * it will follow the chain.
	 * @param methodInvocationFilter The method invocation to search for.
	 * @param argumentIndexFilter
	 * @param checkedProjects
	 *
	 * @return The method reference or null.
	 *
	 * @throws JavaModelException
	 * @throws IOException
	 * @throws CoreException
	 */
	private final ProjectMethodReference getMethodReference(IJavaProject contextProject,
			MethodInvocation methodInvocationFilter,
			int argumentIndexFilter,
			Set<IJavaProject> checkedProjects) throws JavaModelException, IOException, CoreException {
		// Each project is searched at most once per top-level call. This makes a reference cycle
		// such as A to B to A terminate.
		if (checkedProjects.contains(contextProject)) {
			// Check this project already, so return
			return null;
		}
		checkedProjects.add(contextProject);

		// Called only for its side effect. The first call for a project loads that project's
		// configuration and rebuilds the shared mapping, so the lookup below also sees this
		// project's accessors.
		getAccessorConfiguration(contextProject);
		// The mapper searches every loaded configuration at once, so a hit may come from a project
		// other than contextProject. The result carries the project that declares the invoked
		// method.
		ProjectMethodReference methodReference = fAccessorConfigurationMapper.getMethodReference(methodInvocationFilter, argumentIndexFilter);
		if (methodReference != null) {
			return methodReference;
		}

		// Nothing found yet: Check if the referenced projects have a configuration for themselves.
		IProject project = contextProject.getProject();
		if (project.isOpen()) {
			IProject[] referencedProjects = project.getReferencedProjects();
			// Depth-first over the referenced projects in the order the workspace returns them.
			// The first match wins, so earlier references shadow later ones.
			for (int i = 0; i < referencedProjects.length; i++) {
				// Convert to java project
				IJavaProject javaProject = JavaCore.create(referencedProjects[i]);
				if (javaProject != null) {
					// Check recursive
					ProjectMethodReference projectMethodReference = getMethodReference(javaProject, methodInvocationFilter, argumentIndexFilter, checkedProjects);
					if (projectMethodReference != null) {
						return projectMethodReference;
					}
				}
			}
		}

		// Nothing found for this project.
		return null;
	}

	/**
	 * Saves the given configuration.
	 *
	 * @param config The configuration.
	 *
	 * @param resourceBundleReferences All with configuration.
	 *
	 * @throws IOException
	 */
	public void save(AccessorConfiguration config, List<ResourceBundleReference> resourceBundleReferences) throws IOException {
		// Saving comes first so that the rebuild reads the saved state.
		config.save(resourceBundleReferences);
		fAccessorConfigurationMapper.rebuild();
	}

	/**
	 * Calls by ElementChangeListener, to check if we need to reload the mapping.
	 *
	 * @param delta The changes delta for checking.
	 *
	 * @throws CoreException
	 * @throws IOException
	 */
	void elementChanged(IJavaElementDelta delta) throws CoreException, IOException {
		// ADDED deltas cause no action. Only removals and changes are inspected.
		switch (delta.getKind()) {
		case IJavaElementDelta.REMOVED:
		case IJavaElementDelta.CHANGED:
			IResourceDelta[] resourceDeltas = delta.getResourceDeltas();
			if (resourceDeltas != null && resourceDeltas.length > 0) {
				// Resource deltas are checked before the element type, so a changed properties
				// file can trigger a rebuild whatever kind of element reported it.
				resourcesChanged(delta.getElement().getJavaProject(), resourceDeltas);
			}

			IJavaElement element = delta.getElement();
			switch (element.getElementType()) {
			case IJavaElement.COMPILATION_UNIT:
				// A removed compilation unit no longer exists, and asking it for its types would
				// throw, so its types are not examined.
				if (!element.exists()) {
					return;
				}
				IType[] types = ((ICompilationUnit) element).getTypes();
				for (int i = 0; i < types.length; i++) {
					typeChanged(types[i]);
				}
				break;
			case IJavaElement.TYPE:
				typeChanged((IType) element);
				break;
			// Containers such as projects, package roots and packages are recursed until a
			// compilation unit or type is reached.
			default:
				IJavaElementDelta[] affectedChildren = delta.getAffectedChildren();
				for (int i = 0; i < affectedChildren.length; i++) {
					elementChanged(affectedChildren[i]);
				}
			}
			break;
		}
	}

	/**
	 * Checks an property file if it has a reference in the accessor configuration.
	 *
	 * @param contextProject The Java project to search in.
	 *
	 * @param resourceDeltas The files to search for.
	 *
	 * @throws CoreException
	 * @throws IOException
	 */
	private void resourcesChanged(IJavaProject contextProject, IResourceDelta[] resourceDeltas) throws CoreException, IOException {
		AccessorConfiguration config = getAccessorConfiguration(contextProject);
		if (config != null) {
			for (int i = 0; i < resourceDeltas.length; i++) {
				IResourceDelta delta = resourceDeltas[i];
				IResource resource = delta.getResource();
				// Only properties files are compared with the configured bundles, and the
				// extension comparison is case-sensitive.
				if ("properties".equals(resource.getFileExtension())) {
					IStorage storage = resource.getAdapter(IStorage.class);
					if (storage != null) {
						ResourceBundleModel changedResourceBundleModel = ResourceBundleManager.createForFile(storage, false);
						if (changedResourceBundleModel != null) {
							Iterator<ResourceBundleReference> resourceBundleReferenceIterator = config.getResourceBundleReferences().iterator();
							while (resourceBundleReferenceIterator.hasNext()) {
								ResourceBundleModel resourceBundleModel = config.resolve(
										resourceBundleReferenceIterator.next());
								// One matching bundle is enough to rebuild. The break only ends
								// the scan for this delta, so each changed file in the array can
								// trigger its own rebuild.
								if (changedResourceBundleModel.equals(resourceBundleModel)) {
									// Force rebuild because of the changes in the resource bundles.
									fAccessorConfigurationMapper.rebuild();
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Checks for the given type, if we need to do something with the mapping.
	 *
	 * @param type
	 *
	 * @throws CoreException
	 */
	private void typeChanged(IType type) throws CoreException {
		AccessorConfiguration accessorConfiguration = getAccessorConfiguration(type.getJavaProject());
		if (accessorConfiguration != null) {
			Iterator<ResourceBundleReference> resourceBundleReferenceIterator = accessorConfiguration.getResourceBundleReferences().iterator();
			while (resourceBundleReferenceIterator.hasNext()) {
				ResourceBundleReference resourceBundleReference = resourceBundleReferenceIterator.next();
				Iterator<ClassReference> classReferenceIterator = resourceBundleReference.getAccessorClasses().iterator();
				while (classReferenceIterator.hasNext()) {
					ClassReference classReference = classReferenceIterator.next();
					IType classReferencedType = accessorConfiguration.resolve(classReference);
					if (type.equals(classReferencedType)) {
						fAccessorConfigurationMapper.rebuild();
						// The break leaves only the class loop, so a type listed under several
						// bundles triggers one rebuild per bundle.
						break;
					}
				}
			}
		}
	}

	/**
	 * Cleanup the component.
	 */
	public void dispose() {
		JavaCore.removeElementChangedListener(fElementChangedListener);
		fAccessorConfigurationMapper.shutdown();
		fAccessorConfigurationMapper = null;
	}

	/**
	 * Maps the accessors in fast mode.
	 */
	private final static class AccessorConfigurationMapper {

		/**
		 * Mapping project to AccessorMapping.
		 */
		private Map<IJavaProject, AccessorConfiguration> fAccessorConfigurations;

		/**
		 * Mapping to determine which accessor configuration is responsible for the resource bundle.
		 */
		private Map<String, AccessorConfiguration> fResourceBundleMapping;

		/**
		 * These mapping identifies the configuration method reference for an java method invocation.
		 */
		private Map<String, ClassReferenceMapper> fClassReferences;

		/**
		 * Constructor.
		 */
		AccessorConfigurationMapper() {
			fAccessorConfigurations = new HashMap<IJavaProject, AccessorConfiguration>();
			fResourceBundleMapping = new HashMap<String, AccessorConfiguration>();
			fClassReferences = new HashMap<String, ClassReferenceMapper>();
		}

		/**
		 * Gets the configuration. It has to lazy load the AccessorMapping.
		 *
		 * @param project
		 *
		 * @return The accessor configuration
		 *
		 * @throws CoreException
		 */
		public final AccessorConfiguration getAccessorConfiguration(IJavaProject project) throws CoreException {
			AccessorConfiguration accessorConfig = fAccessorConfigurations.get(project);
			if (accessorConfig == null) {
				accessorConfig = new AccessorConfiguration(project);
				accessorConfig.load();
				synchronized (this) {
					fAccessorConfigurations.put(project, accessorConfig);
				}
				// Every newly loaded project triggers a full rebuild over all cached
				// configurations, so loading N projects costs N rebuilds.
				rebuild();
			}

			return accessorConfig;
		}

		/**
		 * Gets the methodReference for the given method invocation.
		 *
		 * @param methodInvocation The JDT method invocation.
		 *
		 * @param argumentIndex The positional index of the argument.
		 *
		 * @return The method reference, if found. Otherwise null.
		 */
		public final synchronized ProjectMethodReference getMethodReference(MethodInvocation methodInvocation, int argumentIndex) {
			IMethodBinding methodBinding = methodInvocation.resolveMethodBinding();
			ITypeBinding typeBinding = null;
			if (methodBinding != null) {
				typeBinding = methodBinding.getDeclaringClass();
			}
			// If the method cannot be resolved, the static type of the receiver expression is
			// used. Without a method binding, however, the loop can only stop at the first
			// configured class and return null.
			if (typeBinding == null) {
				Expression expression = methodInvocation.getExpression();
				if (expression != null) {
					typeBinding = expression.resolveTypeBinding();
				}
			}

			// Check if the type, or any super class of
			// the type is in the class references.
			while (typeBinding != null) {
				ClassReferenceMapper classReference = fClassReferences.get(typeBinding.getQualifiedName());
				if (classReference != null) {
					if (methodBinding != null) {
						MethodReference methodReference = classReference.getMethodReference(methodBinding, argumentIndex);
						if (methodReference != null) {
							IJavaProject iJavaProject = null;
							// The project is taken from where the invoked method is declared, not
							// from the configuration that matched. A binding without a Java
							// element gives no result.
							IJavaElement methodRootComponent = methodBinding.getJavaElement();
							if (methodRootComponent != null) {
								iJavaProject = methodRootComponent.getJavaProject();
							}
							if (iJavaProject != null) {
								return new ProjectMethodReference(iJavaProject, methodReference);
							}
						}
					}

					break;
				}

				typeBinding = typeBinding.getSuperclass();
			}

			return null;
		}

		/**
		 * Rebuilds the reference mapping.
		 */
		public final void rebuild() {
			// All derived maps are emptied and refilled from fAccessorConfigurations, which is the
			// only source of truth.
			synchronized (this) {
				// Reset
				fResourceBundleMapping.clear();
				Iterator<String> classReferenceNames = fClassReferences.keySet().iterator();
				while (classReferenceNames.hasNext()) {
					String className = classReferenceNames.next();
					fClassReferences.get(className).clear();
				}
				fClassReferences.clear();

				// Fill again
				Iterator<AccessorConfiguration> it = fAccessorConfigurations.values().iterator();
				while (it.hasNext()) {
					AccessorConfiguration accessorConfig = it.next();
					IStatus status = accessorConfig.validate();
					// Configurations that fail validation add nothing to the mapping but stay
					// cached, so they are checked again on the next rebuild.
					if (status.isOK()) {
						Iterator<ResourceBundleReference> resourceBundleReferences = accessorConfig.getResourceBundleReferences().iterator();
						while (resourceBundleReferences.hasNext()) {
							ResourceBundleReference resourceBundleReference = resourceBundleReferences.next();
							// A bundle name configured in several projects maps to whichever
							// configuration is iterated last, and HashMap order decides which one
							// that is.
							fResourceBundleMapping.put(resourceBundleReference.getFullyQualifiedName(),
									accessorConfig);
							Iterator<ClassReference> classReferences = resourceBundleReference.getAccessorClasses().iterator();
							while (classReferences.hasNext()) {
								ClassReference classReference = classReferences.next();

								// Cache the class references.
								ClassReferenceMapper classReferenceMapper = new ClassReferenceMapper(classReference);
								// A later class reference with the same type name replaces the
								// earlier mapper. Method references are not merged.
								fClassReferences.put(classReference.getFullyQualifiedTypeName(), classReferenceMapper);
							}
						}
					}
				}
			}
		}

		/**
		 * Shutdowns the AccessorConfiguration data.
		 */
		public final void shutdown() {
			synchronized (this) {
				fAccessorConfigurations.clear();
				// After shutdown this mapper cannot be used again, because the map field is null.
				fAccessorConfigurations = null;
			}
		}

		/**
		 * Indexes one class's method references by method name and then by parameter type list, so
		 * overloads are told apart.
		 */
		private final static class ClassReferenceMapper {

			private Map<String, MethodReferenceMapper> fMethodReferences;

			/**
			 * Constructor.
			 *
			 * @param classReference The configuration class reference.
			 */
			public ClassReferenceMapper(ClassReference classReference) {
				fMethodReferences = new HashMap<String, MethodReferenceMapper>();

				Iterator<MethodReference> methodReferences = classReference.getMethodReferences().iterator();
				while (methodReferences.hasNext()) {
					MethodReference methodReference = methodReferences.next();

					String methodName = methodReference.getMethodName();
					MethodReferenceMapper methodReferenceMapper = fMethodReferences.get(methodName);
					if (methodReferenceMapper == null) {
						methodReferenceMapper = new MethodReferenceMapper();
						fMethodReferences.put(methodName, methodReferenceMapper);
					}
					methodReferenceMapper.add(methodReference);
				}
			}

			/**
			 * Gets the configuration method reference.
			 *
			 * @param methodBinding The java method binding.
			 *
			 * @param argumentIndex The positional index of the argument.
			 *
			 * @return The method reference, or null if not found.
			 */
			public final MethodReference getMethodReference(IMethodBinding methodBinding, int argumentIndex) {
				MethodReferenceMapper methodReferenceMapper = fMethodReferences.get(methodBinding.getName());
				if (methodReferenceMapper != null) {
					return methodReferenceMapper.getMethodReference(methodBinding, argumentIndex);
				}

				return null;
			}

			/**
			 * Clear method references.
			 */
			public final void clear() {
				Iterator<String> methodNames = fMethodReferences.keySet().iterator();
				while (methodNames.hasNext()) {
					String methodName = methodNames.next();
					MethodReferenceMapper methodReferenceMapper = fMethodReferences.get(methodName);
					methodReferenceMapper.clear();
				}

				fMethodReferences.clear();
			}

			private final static class MethodReferenceMapper {

				private Map<String, MethodReference> fMethodReferences;

				/**
				 * Constructor.
				 */
				public MethodReferenceMapper() {
					fMethodReferences = new HashMap<String, MethodReference>();
				}

				/**
				 * Adds a method reference.
				 *
				 * @param methodReference The method reference from configuration.
				 */
				public void add(MethodReference methodReference) {
					// The key is built from the configured types in index order. getParameter
					// returns null for a missing index, so the configured indices must be exactly
					// 0 to count-1.
					String[] parameterTypes = new String[methodReference.getParameterCount()];
					for (int i = 0; i < parameterTypes.length; i++) {
						parameterTypes[i] = methodReference.getParameter(i).getFullyQualifiedParameterType();
					}
					// Two references with the same parameter types replace each other; the last
					// one added wins.
					fMethodReferences.put(createKey(parameterTypes), methodReference);
				}

				/**
				 * Gets the configuration method reference.
				 *
				 * @param methodBinding The java method binding.
				 *
				 * @param argumentIndex The positional index of the argument.
				 *
				 * @return The method reference, or null if not found.
				 */
				public final MethodReference getMethodReference(IMethodBinding methodBinding, int argumentIndex) {
					ITypeBinding[] bindingTypes = methodBinding.getParameterTypes();
					String[] parameterTypes = new String[bindingTypes.length];
					for (int i = 0; i < parameterTypes.length; i++) {
						parameterTypes[i] = bindingTypes[i].getQualifiedName();
					}
					// The key comes from the binding's qualified type names, e.g. (String, int)
					// gives "[java.lang.String, int]". It matches only when the configuration
					// stored the same names.
					MethodReference methodReference = fMethodReferences.get(createKey(parameterTypes));

					// With the sentinel, the lookup result is returned as is, including null. With
					// a real index, the argument must also be the selected parameter.
					if (argumentIndex == IGNORE_PARAMETER_INDEX ||
							isParameterIndexValid(methodReference, argumentIndex)) {
						return methodReference;
					}

					return null;
				}

				/**
				 * Determines if the given method reference has the given parameter index a marked one.
				 *
				 * @param methodReference The method reference.
				 *
				 * @param argumentIndex The positional index of the argument.
				 *
				 * @return true if the parameter is valid (marked in the configuration), otherwise false.
				 */
				private final boolean isParameterIndexValid(MethodReference methodReference, int argumentIndex) {
					if (methodReference != null) {
						ParameterReference parameterReference = methodReference.getSelectedParameter();
						if (parameterReference != null &&
								argumentIndex == parameterReference.getIndex()) {
							return true;
						}
					}

					return false;
				}

				/**
				 * Creates the HashMap key.
				 *
				 * @param parameterTypes The types of the method parameters.
				 *
				 * @return The key.
				 */
				private String createKey(String[] parameterTypes) {
					// Arrays.toString turns an empty array into "[]", so parameterless methods get
					// a key too.
					return Arrays.toString(parameterTypes);
				}

				/**
				 * Clears the method references.
				 */
				public final void clear() {
					fMethodReferences.clear();
				}
			}
		}
	}
}
