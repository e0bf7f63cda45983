/*
 * Starts a workbench whose advisor queues the test run on the display thread after startup, stores
 * the JUnit result in a field and closes the workbench. Closing it makes createAndRunWorkbench
 * return, so start then reads that field to report and exit.
 */
package de.alvivik.jinto.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;

/**
 * Runs every *Test class of this bundle (or those named in the system property jinto.tests)
 * with JUnit 4 on the UI thread of a running workbench, prints "N passed, N failed" and ends the
 * JVM with the result as exit code.
 */
public class TestApplication implements IApplication {

	/**
	 * Written by the queued UI task and read in start after the workbench loop ends; stays null if
	 * the workbench closes before the tests run.
	 */
	private Result result;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
			}

			@Override
			public void postStartup() {
				// Deferred with asyncExec so the tests run once startup is done and the event loop
				// is running.
				display.asyncExec(() -> {
					result = runTests();
					PlatformUI.getWorkbench().close();
				});
			}
		});
		// A null result counts as one failure and no runs; 5 runs with 2 failures prints 3 passed,
		// 2 failed.
		int failed = result == null ? 1 : result.getFailureCount();
		int run = result == null ? 0 : result.getRunCount();
		System.out.println((run - failed) + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		// A run of zero tests also exits with 1.
		System.exit(failed == 0 && run > 0 ? 0 : 1);
		return EXIT_OK;
	}

	private Result runTests() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		String only = System.getProperty("jinto.tests", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Bundle bundle = Platform.getBundle("de.alvivik.jinto.tests"); //$NON-NLS-1$
		Enumeration<URL> entries = bundle.findEntries("/de/alvivik/jinto/tests", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// /de/alvivik/jinto/tests/UtilTest.class loses its leading slash and .class suffix and
			// becomes de.alvivik.jinto.tests.UtilTest.
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.'); //$NON-NLS-1$
			// Matches simple class names from the comma-separated property without trimming; an
			// empty property keeps every found class.
			if (only.isEmpty() || Arrays.asList(only.split(",")).contains(name.substring(name.lastIndexOf('.') + 1))) { //$NON-NLS-1$
				try {
					classes.add(bundle.loadClass(name));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// Sorting by full name fixes the run order regardless of enumeration order.
		classes.sort((a, b) -> a.getName().compareTo(b.getName()));
		JUnitCore core = new JUnitCore();
		core.addListener(new RunListener() {
			@Override
			public void testStarted(org.junit.runner.Description description) {
				System.out.println("TEST " + description.getDisplayName()); //$NON-NLS-1$
			}

			@Override
			public void testFailure(Failure failure) {
				System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		return core.run(classes.toArray(new Class<?>[classes.size()]));
	}

	@Override
	public void stop() {
	}
}
