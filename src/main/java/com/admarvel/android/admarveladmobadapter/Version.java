/*
 * Package-private holder for the adapter version string used in this package.
 */
package com.admarvel.android.admarveladmobadapter;

class Version {
	static String ADAPTER_VERSION = "1.8.5";
}
