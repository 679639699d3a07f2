// Stand-in for the Google AdSense SDK's ad view: every fetch answers "no ad" to its listener.
package com.google.ads;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

public class GoogleAdView extends LinearLayout {

	private final Handler mHandler = new Handler();
	private AdViewListener mListener = null;

	public GoogleAdView(Context context) {
		super(context);
	}

	public void setAdViewListener(AdViewListener listener) {
		mListener = listener;
	}

	/**
	 * The fetch start and its failure are posted to the thread that asked, as the SDK does.
	 */
	public void showAds(AdSenseSpec adSenseSpec) {
		// The spec is ignored, while the SDK's view fetches an ad built from it.
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onStartFetchAd();
					mListener.onAdFetchFailure();
				}
			}
		});
	}
}
