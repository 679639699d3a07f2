package com.admarvel.android.admarvelgoogleadapter;

import android.content.Context;
import android.view.View;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.admarvel.android.ads.SDKAdNetwork;
import com.google.ads.AdSenseSpec;
import com.google.ads.AdViewListener;
import com.google.ads.GoogleAdView;

import java.util.Map;

/**
 * Bridges the AdSense GoogleAdView into AdMarvelAdapter. loadAd copies attributes from the ad XML,
 * requestNewAd builds and starts the view, and InternalGoogleListener forwards its events.
 */
public class AdMarvelGoogleAdapter extends AdMarvelAdapter  {
  

	private InternalGoogleListener internalGoogleListener = new InternalGoogleListener();
	
	private AdMarvelAdapterListener adMarvelAdapterListener = null;
	
	/**
     * Loads SDK Ad details in to AdMarvelAd
     * @param adConfig - AdMarvelAd object to populate SDK Ad details into
     * @param adMarvelXMLParser - AdMarvelXMLParser object that contains SDK Ad details
      */
	protected AdMarvelAd loadAd(AdMarvelAd adConfig, AdMarvelXMLReader adMarvelXMLParser) {
		
		// Each missing required attribute (pubid, channelid, companyname, appname) sets ERROR type
		// and code 306. The checks do not stop early, so the reason left is from the last failing
		// one. For example, missing pubid and appname reports "Missing SDK app name".
		AdMarvelXMLElement adXMLElement = adMarvelXMLParser.getParsedXMLData();
		
		String pubid = adXMLElement.getAttributes().get("pubid");
		
		if ((pubid != null) && (pubid.length() > 0)) {
			adConfig.setPubId(pubid);
		}else {
			adConfig.setAdType(AdMarvelAd.AdType.ERROR);
			adConfig.setErrorCode(306);
			adConfig.setErrorReason("Missing SDK publisher id");
		}
		
		String test = adXMLElement.getAttributes().get("test");
		
		// Anything other than "true" in any case, including an absent value, turns test mode off.
		if ((test != null) && (test.equalsIgnoreCase("true"))) {
		
			adConfig.setTest(true);
		}else {
			adConfig.setTest(false);
		}
		
		// Stored raw and possibly null; requestNewAd maps it and treats null as "leave the SDK
		// default".
		adConfig.setExpandDirection(adXMLElement.getAttributes().get("expand"));
		
		adConfig.setAdFormat(adXMLElement.getAttributes().get("adsize"));
		
		String channelid = adXMLElement.getAttributes().get("channelid");
		
		if ((channelid != null) && (channelid.length() > 0)) {
			adConfig.setChannelId(channelid);
		}else {
			adConfig.setAdType(AdMarvelAd.AdType.ERROR);
			adConfig.setErrorCode(306);
			adConfig.setErrorReason("Missing SDK channel id");
		}
		
		String companyname = adXMLElement.getAttributes().get("companyname");
		
		if ((companyname != null) && (companyname.length() > 0)) {
			adConfig.setCompanyName(companyname);
		}else {
			adConfig.setAdType(AdMarvelAd.AdType.ERROR);
			adConfig.setErrorCode(306);
			adConfig.setErrorReason("Missing SDK company name");
		}
		
		String appname = adXMLElement.getAttributes().get("appname");
		
		if ((appname != null) && (appname.length() > 0)) {
			adConfig.setAppName(appname);
		}else {
			adConfig.setAdType(AdMarvelAd.AdType.ERROR);
			adConfig.setErrorCode(306);
			adConfig.setErrorReason("Missing SDK app name");
		}
		
		
		
		return adConfig;
	}


	/**
	 * Callback from events that extend AdMarvelAdapter to start loading and showing their SDK Ads
	 * @param adListener - Listener notified of SDK Ad events
	 * @param context - The Application or Activity context
	 * @param adMarvelAd	- AdMarvelAd object to populate with Ads from the SDK
	 * @param targettingParams - A Map of targeting and location parameters to be sent to the SDK extending the AdMarvelAdapter
	 * @param backgroundColor - Background color for the SDK Ad
	 * @param primaryTextColor - Foreground text color for the SDK Ad
	 * @return View - SDK View populated with SDK Ad
	 */
	public View requestNewAd(AdMarvelAdapterListener adListener, Context context, AdMarvelAd adMarvelAd, Map<String, String> targettingParams, int backgroundColor, int primaryTextColor) {
		
		
		// Kept for the later listener callbacks; each call replaces the previous listener.
		this.adMarvelAdapterListener = adListener;

		// Defaults to TOP; any value other than "t" or "b" keeps TOP.
		AdSenseSpec.ExpandDirection expandDirection = AdSenseSpec.ExpandDirection.TOP;
		
		if ((adMarvelAd.getExpandDirection() != null) && (adMarvelAd.getExpandDirection().length() > 0)) {

			if (adMarvelAd.getExpandDirection().equalsIgnoreCase("t")) {
				expandDirection = AdSenseSpec.ExpandDirection.TOP;
			}

			if (adMarvelAd.getExpandDirection().equalsIgnoreCase("b")) {
				expandDirection = AdSenseSpec.ExpandDirection.BOTTOM;
			}
		}
		   
		// Any size string other than the two matched ones keeps the 320x50 default.
		AdSenseSpec.AdFormat adFormat = AdSenseSpec.AdFormat.FORMAT_320x50;
		
		if ((adMarvelAd.getAdFormat() != null) && (adMarvelAd.getAdFormat().length() > 0)) {
			if(adMarvelAd.getAdFormat().equalsIgnoreCase("320x50")) {
				adFormat = AdSenseSpec.AdFormat.FORMAT_320x50;
		    
			}
			if(adMarvelAd.getAdFormat().equalsIgnoreCase("300x250")) {
				adFormat = AdSenseSpec.AdFormat.FORMAT_300x250;		    
			}
		}
		
		
		GoogleAdView adView = new GoogleAdView(context);
		
		    AdSenseSpec adSpec = new AdSenseSpec(adMarvelAd.getPubId())
	    .setCompanyName(adMarvelAd.getCompanyName()).setAppName(adMarvelAd.getAppName())
	    .setChannel(adMarvelAd.getChannelId()).setAdTestEnabled(adMarvelAd.isTest());
	    
	    
	    // targettingParams must be non-null here; only a non-empty KEYWORDS entry is passed on.
	    String keywords = targettingParams.get("KEYWORDS");
	    if (keywords != null && keywords.length() > 0) {
	    	adSpec.setKeywords(keywords); 
	    }

	    // Applied only when the XML gave a value; an empty string still sends the TOP default.
	    if (adMarvelAd.getExpandDirection() != null) {
	    	
	    	adSpec.setExpandDirection(expandDirection);
	    }
	    
	    // Same rule as expand direction: an empty size string sends 320x50.
	    if (adMarvelAd.getAdFormat() != null) {
	    	adSpec.setAdFormat(adFormat);
	    }
		adView.setBackgroundColor(backgroundColor);
		// Registered before showAds starts the fetch.
		adView.setAdViewListener(internalGoogleListener);
		adView.showAds(adSpec);
		
		return adView;
	}

	
	/**
	 * Translates AdViewListener events into AdMarvelAdapterListener calls; each is dropped while
	 * no listener has been set.
	 */
	private class InternalGoogleListener implements AdViewListener {

		@Override
		public void onClickAd() {
		
			if(adMarvelAdapterListener != null) {
				// The second argument is always null from this adapter.
				adMarvelAdapterListener.onClickAd(AdMarvelGoogleAdapter.this, null);
			}
			
		}

		@Override
		public void onFinishFetchAd() {
		
			if(adMarvelAdapterListener != null) {
				adMarvelAdapterListener.onReceiveAd(AdMarvelGoogleAdapter.this);
			}
			
		}

		/**
		 * Fetch start has no counterpart in the adapter listener and is ignored.
		 */
		@Override
		public void onStartFetchAd() {
		
			
		}

		@Override
		public void onAdFetchFailure() {
		
			if(adMarvelAdapterListener != null) {
				// Every fetch failure reports the fixed code 205, with its text looked up from
				// AdMarvelView.
				adMarvelAdapterListener.onFailedToReceiveAd(AdMarvelGoogleAdapter.this, 205, AdMarvelView.getErrorReason(205));
			}
		}
		
	}

	/**
        The SDK version used for the developer to cross reference the SDK with issues if any in the SDK
         
        @return the SDK version info such as the version and date
     */
	@Override
	protected String getAdnetworkSDKVersionInfo() {
		
		// No SDK version or date is reported for this library.
		return "version: N/A; date: N/A";
	}


	@Override	
	/**
	*  The version of your adapter
	 */
	public String getAdapterVersion() {
		
		return Version.ADAPTER_VERSION;
	}


	/**
	 * Lifecycle hooks are no-ops for this adapter.
	 */
	@Override
	protected void onStartActivity(Context context, Map<SDKAdNetwork, String> publisherIds) {
	
		
	}


	@Override
	protected void onStopActivity(Context context, Map<SDKAdNetwork, String> publisherIds) {
	
		
	}


	

	
}
