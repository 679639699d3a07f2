/*
 * Binds Configuration to the test application, then reads plain properties, the flags derived from
 * them, the AppSettings values they feed and the list of editions. It then picks the second
 * edition to check its label, language and country.
 */
package com.handmark.mpp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Configuration reads res/xml/properties and res/xml/editions.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	@Test
	public void readsPropertiesAndEditions() {
		// Must run before any property is read, because Configuration reads its XML resources
		// through this application.
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());

		assertEquals("http://localhost:8642", Configuration.getProperty("mpp-baseurl"));
		// flags are on for exactly "1", the feature switches for "true"
		assertTrue(Configuration.termsConditionsLaunchEnabled());
		assertTrue(Configuration.userRegistrationEnableTrials());
		assertTrue(Configuration.isMyFeedsEnabled());
		assertFalse(Configuration.categoryImagesEnabled());
		assertEquals("mpp", AppSettings.getInstance().ads_provider());
		// stories are written to the cache only up to this count per feed
		assertEquals(25, AppSettings.getInstance().getNumStories());

		assertTrue(Configuration.supportsEditions());
		assertEquals(3, Configuration.getEditionSelectionCount());
		try {
			// Index 1 is the second of three editions. Setting its locale makes it the current
			// edition, and the language and country are then read from it.
			Configuration.setEdition(Configuration.getEditionSelection(1).locale);
			assertEquals("United Kingdom", Configuration.getCurrentEdition().Label);
			assertEquals("en", Configuration.getLanguage());
			assertEquals("uk", Configuration.getCountry());
		} finally {
			// the properties are process-wide: leave no edition chosen for later tests
			Configuration.SetProperty("mpp-edition", "");
		}
	}
}
