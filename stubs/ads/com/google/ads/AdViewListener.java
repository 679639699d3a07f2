// Stand-in for the Google AdSense SDK's ad view listener.
package com.google.ads;

public interface AdViewListener {
	void onClickAd();

	void onFinishFetchAd();

	void onStartFetchAd();

	void onAdFetchFailure();
}
