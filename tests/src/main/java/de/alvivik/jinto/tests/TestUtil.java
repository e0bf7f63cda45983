package de.alvivik.jinto.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** Shared fixtures for the tests: workspace files and waiting on the UI thread. */
public class TestUtil {

	/** Creates (or re-creates) an open project in the workspace. */
	public static IProject createProject(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		return project;
	}

	/** Creates (or re-creates) a Java 17 project with the source folder "src" and the JRE container. */
	public static IJavaProject createJavaProject(String name) throws CoreException {
		IProject project = createProject(name);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IFolder src = project.getFolder("src"); //$NON-NLS-1$
		src.create(true, true, null);
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), null); //$NON-NLS-1$
		java.util.Map<String, String> options = javaProject.getOptions(false);
		JavaCore.setComplianceOptions("17", options); //$NON-NLS-1$
		javaProject.setOptions(options);
		return javaProject;
	}

	/** Creates a file with its folders; properties files are written in ISO-8859-1. */
	public static IFile createFile(IProject project, String path, String content) throws CoreException {
		IFile file = project.getFile(path);
		for (int i = 1; i < file.getFullPath().segmentCount() - 1; i++) {
			IFolder folder = project.getFolder(file.getFullPath().removeFirstSegments(1).uptoSegment(i));
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
		}
		byte[] bytes = content.getBytes(path.endsWith(".properties") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8); //$NON-NLS-1$
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(bytes), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(bytes), true, null);
		}
		return file;
	}

	/** The first visible control of the type below the composite that fits the test. */
	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		for (Control child : parent.getChildren()) {
			T found = type.isInstance(child) && test.test(type.cast(child)) ? type.cast(child)
					: child instanceof Composite ? find((Composite) child, type, test) : null;
			if (found != null && found.isVisible()) {
				return found;
			}
		}
		return null;
	}

	/** Adds all controls below the composite, depth first. */
	public static void collect(Composite parent, List<Control> controls) {
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite) {
				collect((Composite) child, controls);
			}
		}
	}

	/** Runs the event loop until the condition holds or the timeout passes; returns the condition. */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		return condition.getAsBoolean();
	}

	/** Runs the event loop until no job is running or waiting (at most 30 s). */
	public static void waitForJobs() {
		waitUntil(() -> Job.getJobManager().isIdle(), 30000);
		while (Display.getCurrent().readAndDispatch()) {
			// drain the pending UI work
		}
	}
}
