// Stand-in for the AdMarvel SDK's ad view: every ad request answers "no ad" to its listener.
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

import java.util.Map;

public class AdMarvelView extends LinearLayout {

	public enum ErrorReason {
		NO_NETWORK_CONNECTIVITY,
		NO_AD_FOUND
	}

	public interface AdMarvelViewListener {
		void onClickAd(AdMarvelView adMarvelView, String url);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, ErrorReason errorReason);

		void onReceiveAd(AdMarvelView adMarvelView);

		void onRequestAd(AdMarvelView adMarvelView);
	}

	private static final int NO_AD_FOUND = 204;

	private final Handler mHandler = new Handler();
	private AdMarvelViewListener mListener = null;
	private int mTextFontColor = 0;

	public AdMarvelView(Context context) {
		super(context);
	}

	public void setTextFontColor(int color) {
		mTextFontColor = color;
	}

	public void setListener(AdMarvelViewListener listener) {
		mListener = listener;
	}

	/**
	 * The request is told to the listener, then answered with "no ad", both posted to the thread
	 * that made the request, as the SDK does.
	 */
	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId) {
		// The target parameters, partner id and site id are ignored and no ad is ever fetched,
		// unlike the SDK's view, which requests an ad with them.
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onRequestAd(AdMarvelView.this);
					mListener.onFailedToReceiveAd(AdMarvelView.this, NO_AD_FOUND, getErrorReason(NO_AD_FOUND));
				}
			}
		});
	}

	public static ErrorReason getErrorReason(int errorCode) {
		return ErrorReason.NO_AD_FOUND;
	}
}
