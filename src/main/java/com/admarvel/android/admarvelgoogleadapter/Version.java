/*
 * Package-private holder for the adapter version string, returned by this package's adapter.
 */
package com.admarvel.android.admarvelgoogleadapter;

class Version {
	static String ADAPTER_VERSION = "1.8.5";
}
