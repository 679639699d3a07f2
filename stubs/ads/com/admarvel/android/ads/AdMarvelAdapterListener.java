// Stand-in for the AdMarvel SDK's listener of network adapters.
package com.admarvel.android.ads;

public interface AdMarvelAdapterListener {
	void onClickAd(AdMarvelAdapter adapter, String url);

	void onReceiveAd(AdMarvelAdapter adapter);

	void onFailedToReceiveAd(AdMarvelAdapter adapter, int errorCode, AdMarvelView.ErrorReason errorReason);
}
