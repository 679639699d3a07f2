/*
 * Clears both data-cache singletons and rebinds Configuration, in the one call that test setups
 * make before they touch the caches.
 */
package com.handmark.mpp.data;

import android.content.Context;

/**
 * Host part for tests: the data caches are process-wide singletons, and Robolectric keeps static
 * state from one test to the next while each test has a fresh application and files. This drops
 * the caches an earlier test left and points Configuration at the new application.
 */
public class CacheReset {
	public static void reset(Context context) {
		GroupDataCache.Unload();
		// Cleared by setting the field to null directly, while GroupDataCache is cleared through
		// Unload.
		ItemsDataCache._SingleInstance = null;
		Configuration.setApplicationContext(context);
	}
}
