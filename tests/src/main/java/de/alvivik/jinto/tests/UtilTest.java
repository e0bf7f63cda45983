/*
 * Checks that the core and UI bundles reach at least the resolved state, and that Util's label
 * escaping round-trips control characters and backslashes while leaving non-ASCII characters
 * unchanged.
 */
package de.alvivik.jinto.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

import de.alvivik.jinto.core.Util;

public class UtilTest {

	@Test
	public void bothBundlesResolve() {
		for (String id : new String[] { "de.alvivik.jinto.core", "de.alvivik.jinto.ui" }) { //$NON-NLS-1$ //$NON-NLS-2$
			Bundle bundle = Platform.getBundle(id);
			assertTrue(id, (bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) != 0);
		}
	}

	@Test
	public void labelEscapingRoundTrips() {
		String raw = "a\\b\tc\nd\re\ff\u00e4"; //$NON-NLS-1$
		String label = Util.escapeForLabel(raw);
		assertEquals("a\\\\b\\tc\\nd\\re\\ff\u00e4", label); //$NON-NLS-1$
		assertEquals(raw, Util.unescapeForLabel(label));
		assertEquals("\u00e4", Util.unescapeForLabel("\\u00e4")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
