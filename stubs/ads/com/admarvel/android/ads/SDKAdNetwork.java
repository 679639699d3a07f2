// Stand-in for the AdMarvel SDK's list of ad networks.
package com.admarvel.android.ads;

public enum SDKAdNetwork {
	GOOGLE
}
