// Stand-in for the AdMarvel SDK's base class of ad network adapters.
package com.admarvel.android.ads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class AdMarvelAdapter {
	protected abstract AdMarvelAd loadAd(AdMarvelAd adConfig, AdMarvelXMLReader adMarvelXMLParser);

	public abstract View requestNewAd(AdMarvelAdapterListener adListener, Context context, AdMarvelAd adMarvelAd,
			Map<String, String> targettingParams, int backgroundColor, int primaryTextColor);

	protected abstract String getAdnetworkSDKVersionInfo();

	public abstract String getAdapterVersion();

	protected abstract void onStartActivity(Context context, Map<SDKAdNetwork, String> publisherIds);

	protected abstract void onStopActivity(Context context, Map<SDKAdNetwork, String> publisherIds);
}
