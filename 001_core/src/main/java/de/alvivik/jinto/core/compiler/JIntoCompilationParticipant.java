/*
 * Hooks into JDT builds and editor reconciles to flag string literals passed as keys to configured
 * accessor methods when the key is missing from the resolved resource bundle. isActive decides per
 * project whether the participant runs, from the severity preference and the accessor
 * configurations of the project and the projects it references. buildStarting parses each compiled
 * unit with one shared static parser, while reconcile reuses the editor's AST. Both hand the tree
 * to a JIntoProblemVisitor, which matches invocations through the AccessorConfigurationManager,
 * resolves the bundle and collects one problem per unknown key.
 */
package de.alvivik.jinto.core.compiler;

import de.alvivik.jinto.core.ASTUtil;
import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.Messages;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager.ProjectMethodReference;
import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ParameterReference;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.BuildContext;
import org.eclipse.jdt.core.compiler.CompilationParticipant;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;

@SuppressWarnings("restriction")
public class JIntoCompilationParticipant extends CompilationParticipant {

    /**
     * Shared by every build call. JDT resets an ASTParser to its defaults after each createAST, so
     * buildStarting must set bindings and source again before each parse.
     */
    private static final ASTParser PARSER = ASTParser.newParser(AST.getJLSLatest());

    @SuppressWarnings("restriction")
    public boolean isActive(IJavaProject project) {
        try {
            // Not active if the problem is ignored
            int problemSeverity = JIntoCore.getPreferences()
                    .getInt(IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY
                            .key(),
                            IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY
                                    .defaultValue());
            // A severity of ignore switches the participant off before any configuration is
            // loaded, so no keys are checked at all.
            if (problemSeverity == JIntoCore.SEVERITY_IGNORE) { return false; }

            // Check if AccessorConfiguration is available and valid
            AccessorConfigurationManager manager = AccessorConfigurationManager
                    .getInstance();
            AccessorConfiguration accessorConfiguration = manager
                    .getAccessorConfiguration(project);
            boolean accessorConfigurationUsed = false;
            boolean configurationValidOK = true;

            // A configuration counts as used only when it declares at least one resource bundle
            // reference; only a used one is validated, so an empty configuration stays valid.
            int resourceCount = accessorConfiguration
                    .getResourceBundleReferences().size();
            if (resourceCount > 0) {
                accessorConfigurationUsed = true;
                configurationValidOK = accessorConfiguration.validate().isOK();
            }

            // Check the configurations of referenced projects
            if (accessorConfigurationUsed == false
                    || (accessorConfigurationUsed && configurationValidOK)) {

                // Reached when the own configuration is unused, or used and valid.
                boolean validReferencedProjects = checkReferencedProjects(project);

                // Without valid referenced configurations, stay active only
                // if the own configuration is used and valid
                if (!validReferencedProjects) {
                    // With no usable referenced configuration, the participant stays active only
                    // if its own configuration is used; an unused own configuration gives false
                    // here.
                    if (accessorConfigurationUsed == false
                            || (accessorConfigurationUsed && configurationValidOK == false)) { return false; }
                }

                // Examples: an own configuration with two validating references gives true
                // whatever the referenced projects hold; an empty own configuration gives true
                // only if a referenced project has validating references.
                return true;
            } else if (accessorConfigurationUsed && configurationValidOK) { return true; }
        } catch (CoreException e) {
            // The exception is logged, not thrown, so a configuration that can't be loaded just
            // leaves the participant inactive for this project.
            String msg = "Exception while resolving AccessorConfiguration for project '"
                    + project.getElementName() + "'.";
            IStatus status = new Status(IStatus.ERROR, JIntoCore.getID(), msg,
                    e);
            JIntoCore.getDefault().getLog().log(status);
        }
        // Reached when the own configuration is used but fails validation, or when loading a
        // configuration threw.
        return false;
    }

    /**
     * @return true if no error was found while checking referenced projects and
     *         one has at least one {@link ResourceBundleReference},
     *         false in all other cases
     */
    private boolean checkReferencedProjects(IJavaProject project)
            throws CoreException {
        // Only direct references of the workspace project are read; projects those reference in
        // turn are not followed.
        boolean isActive = false;
        IProject workspaceProject = project.getProject();
        // A project missing from the workspace has no references to read, so the result stays
        // false.
        if (workspaceProject.exists()) {
            IProject[] referencedProjects = workspaceProject.getReferencedProjects();
            for (int i = 0; i < referencedProjects.length; i++) {
                IJavaProject referencedProject = JavaCore
                        .create(referencedProjects[i]);
                if (referencedProject != null) {
                    AccessorConfiguration accessorConfiguration = AccessorConfigurationManager
                            .getInstance().getAccessorConfiguration(
                                    referencedProject);

                    int resourceCount = accessorConfiguration
                            .getResourceBundleReferences().size();
                    if (resourceCount > 0) {
                        isActive = true;
                        // We checked if there exist ResourceBundleReferences,
                        // now we need to check if it is valid
                        if (!accessorConfiguration.validate().isOK()) { return false; }
                    }
                }
            }
        }
        // True only when at least one referenced configuration declares references and every one
        // that does validates; e.g. referenced A empty and B with a validating reference gives
        // true, while a single failing configuration returns false at once.
        return isActive;
    }

    /**
     * Visit the compilation units and record the necessary build problems.
     * 
     * @param files
     *            the build contexts of the files being compiled
     */
    public void buildStarting(BuildContext[] files, boolean isBatchBuild) {
        // Process the compilation unit
        for (int i = 0; i < files.length; i++) {
            // Set inside the loop because each createAST resets the shared parser, and the visitor
            // needs an AST with resolved bindings.
            PARSER.setResolveBindings(true);
            IJavaElement elem= JavaCore.create(files[i].getFile());
            // Files that are not Java source units are skipped: JavaCore.create gives null or
            // another element type for them, such as a class file.
            if(elem==null||elem.getElementType() != IJavaElement.COMPILATION_UNIT)
                continue;
            
            PARSER.setSource((ICompilationUnit) elem);
            // A null monitor means no progress reporting and no cancellation for this parse.
            ASTNode root = PARSER.createAST(null);
            if (root.getNodeType() == ASTNode.COMPILATION_UNIT) {
                JIntoProblemVisitor visitor = new JIntoProblemVisitor(elem
                        .getJavaProject(), files[i].getFile(),
                        (CompilationUnit) root);
                root.accept(visitor);
                // Problems are recorded on this file's build context; a unit with no missing keys
                // records an empty array.
                files[i].recordNewProblems(visitor.getProblems());
            }
        }
    }

    /**
     * @see org.eclipse.jdt.core.compiler.CompilationParticipant#reconcile(org.eclipse.jdt.core.compiler.ReconcileContext)
     */
    public void reconcile(ReconcileContext context) {
        try {
            // Uses the AST the reconciler built at the latest JLS level; when no AST is available,
            // nothing is reported for this pass.
            CompilationUnit ast = context.getAST(AST.getJLSLatest());
            if (ast != null) {
                ICompilationUnit workingCopy = context.getWorkingCopy();
                IResource resource = workingCopy.getResource();
                // Only a file resource is passed on
                IFile file = (IFile)(resource.getType() == IResource.FILE ? resource : null);
                JIntoProblemVisitor visitor = new JIntoProblemVisitor(
                        workingCopy.getJavaProject(), file, ast);
                ast.accept(visitor);
                // Problems are put under the plug-in's own marker ID, so they are reported
                // alongside the Java problems of the working copy.
                context.putProblems(JIntoJavaProblem.MARKER_ID, visitor
                        .getProblems());
            }
        } catch (JavaModelException e) {
            String msg = "Error while reconciling '"
                    + context.getWorkingCopy().getElementName() + "'.";
            IStatus status = new Status(IStatus.ERROR, JIntoCore.getID(), msg,
                    e);
            JIntoCore.getDefault().getLog().log(status);
        }
    }

    /**
     * Collects, for one compilation unit, a problem for each string literal key missing from its
     * bundle. fJavaProject is the project used to match invocations, fResource the file named in
     * each problem, and fCompilationUnit the tree used to turn offsets into line numbers.
     */
    private static class JIntoProblemVisitor extends ASTVisitor {

        private IJavaProject fJavaProject;
        private IFile fResource;
        private CompilationUnit fCompilationUnit;
        private List<JIntoJavaProblem> fProblems;

        public JIntoProblemVisitor(IJavaProject javaProject, IFile file,
                CompilationUnit cu) {
            this.fJavaProject = javaProject;
            this.fResource = file;
            this.fCompilationUnit = cu;
            // A list keeps problems in the order the literals were visited.
            fProblems = new LinkedList<JIntoJavaProblem>();
        }

        public JIntoJavaProblem[] getProblems() {
            // Returns a fresh array on each call; a unit without findings gives an empty array,
            // never null.
            return fProblems.toArray(new JIntoJavaProblem[fProblems
                    .size()]);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.MethodInvocation)
         */
        public boolean visit(MethodInvocation node) {
            try {
                AccessorConfigurationManager manager = AccessorConfigurationManager
                        .getInstance();
                // The manager decides whether this invocation targets a configured accessor
                // method; null means it doesn't, and the subtree is still visited.
                ProjectMethodReference projectMethodReference = manager
                        .getMethodReference(fJavaProject, node);
                if (projectMethodReference == null) { return true; }
                MethodReference methodReference = projectMethodReference
                        .getMethodReference();
                if (methodReference == null) { return true; }
                ParameterReference parameter = methodReference
                        .getSelectedParameter();
                if (parameter == null) { return true; }
                // n is the zero-based position of the key argument; e.g. index 1 on a call with
                // only one argument is skipped at the next line instead of failing in args.get.
                int n = parameter.getIndex();
                List args = node.arguments();
                if (n >= args.size()) { return true; }
                // Each entry pairs a string literal node found in that argument with its string
                // value, and each literal is checked on its own.
                Map stringLiterals = ASTUtil
                        .getStringLiterals((ASTNode) args.get(n));
                for (Iterator iter = stringLiterals.entrySet().iterator(); iter
                        .hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    analyzeStringLiteral(manager, projectMethodReference,
                            methodReference, (ASTNode) entry.getKey(),
                            (String) entry.getValue());
                }
                
            } catch (JavaModelException e) {
                // Errors are logged per invocation, so one failing lookup doesn't stop the check
                // of the rest of the unit.
                log(e);
            } catch (IOException e) {
                log(e);
            } catch (CoreException e) {
                log(e);
            }
            // Returning true in every case lets the traversal go into the arguments, so accessor
            // calls nested inside this call are checked too.
            return true;
        }

        @SuppressWarnings("unchecked")
        private void analyzeStringLiteral(AccessorConfigurationManager manager,
                ProjectMethodReference projectMethodReference,
                MethodReference methodReference, ASTNode stringLiteralNode,
                String value) throws CoreException, IOException {
            ClassReference classReference = methodReference.getClassReference();
            if (classReference == null) { return; }
            ResourceBundleReference resourceBundleReference = classReference
                    .getResourceBundleReference();
            // The bundle is resolved through the configuration of the project returned with the
            // method reference, which need not be fJavaProject.
            IJavaProject referencedProject = projectMethodReference
                    .getReferencedProject();
            AccessorConfiguration accessorConfig = manager
                    .getAccessorConfiguration(referencedProject);
            if (accessorConfig == null) { return; }
            ResourceBundleModel resourceBundleModel = accessorConfig
                    .resolve(resourceBundleReference);
            // If that configuration can't resolve the bundle, each existing, open Java project
            // that references that project is tried in turn, and the first that resolves it wins.
            if (resourceBundleModel == null) {
                IProject[] referencingProjects = referencedProject
                        .getProject().getReferencingProjects();
                for (IProject project : referencingProjects) {
                    IJavaProject referencingProject = JavaCore.create(project);
                    if (referencingProject == null
                            || !referencingProject.exists()
                            || !referencingProject.isOpen()) continue;
                    AccessorConfiguration referencingAccessorConfig = manager
                            .getAccessorConfiguration(referencingProject);
                    if (referencingAccessorConfig == null) continue;
                    resourceBundleModel = referencingAccessorConfig.resolve(
                            classReference.getResourceBundleReference());
                    if (resourceBundleModel != null) break;
                }
                // With no configuration able to resolve the bundle, the key can't be checked, so
                // no problem is reported.
                if (resourceBundleModel == null) return;
            }
            // The model is loaded on first need; a load failure surfaces as IOException, which
            // visit logs.
            if (!resourceBundleModel.isLoaded()) {
                resourceBundleModel.load();
            }
            // A key that has a row in the bundle is fine; only unknown keys go on to become
            // problems.
            if (resourceBundleModel.getRow(value) != null) return;
            // Resource bundle doesn't contain such key, add problem marker
            String message = Messages.getString("compiler.keyDoesntExists",
                    value, resourceBundleModel.getFullyQualifiedName(false));
            int id = IJintoProblem.NonExistingKey;
            // Severity is read from the preferences again at report time, so each problem carries
            // the current setting.
            int severity = JIntoCore.getPreferences()
                    .getInt(IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY
                                    .key(),
                            IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY
                                    .defaultValue());
            int startPosition = stringLiteralNode.getStartPosition();
            // The end offset is inclusive: a literal "abc" at offset 100 spans 5 characters with
            // its quotes, giving start 100 and end 104.
            int endPosition = startPosition
                    + stringLiteralNode.getLength() - 1;
            // CompilationUnit line numbers are 1-based, counted over the whole unit's source.
            int lineNumber = fCompilationUnit.getLineNumber(startPosition);
            // The bundle name is also passed as the single problem argument, next to the message
            // text.
            String[] arguments = new String[]{
                    resourceBundleModel.getFullyQualifiedName(false)};
            JIntoJavaProblem problem = new JIntoJavaProblem(fResource, id,
                    severity, message, startPosition, endPosition, lineNumber,
                    arguments);
            fProblems.add(problem);
        }

        /**
         * Logs under the plug-in ID so that failures inside the visitor never reach the compiler.
         */
        private void log(Exception e) {
            IStatus status = new Status(IStatus.ERROR, JIntoCore.getID(),
                    "Error while visiting compilation unit.", e);
            JIntoCore.getDefault().getLog().log(status);
        }
    }
}
