// Stand-in for the Google AdSense SDK's ad request description.
package com.google.ads;

public class AdSenseSpec {

	public enum ExpandDirection {
		TOP,
		BOTTOM
	}

	public enum AdFormat {
		FORMAT_320x50,
		FORMAT_300x250
	}

	/**
	 * Nothing reads the values this spec keeps, while the SDK's spec turns them into the
	 * parameters of its ad request.
	 */
	private final String mClientId;
	private String mCompanyName = null;
	private String mAppName = null;
	private String mChannel = null;
	private String mKeywords = null;
	private boolean mAdTestEnabled = false;
	private ExpandDirection mExpandDirection = ExpandDirection.TOP;
	private AdFormat mAdFormat = AdFormat.FORMAT_320x50;

	public AdSenseSpec(String clientId) {
		mClientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) {
		mCompanyName = companyName;
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		mAppName = appName;
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		mChannel = channel;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		mAdTestEnabled = adTestEnabled;
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		mKeywords = keywords;
		return this;
	}

	public AdSenseSpec setExpandDirection(ExpandDirection expandDirection) {
		mExpandDirection = expandDirection;
		return this;
	}

	public AdSenseSpec setAdFormat(AdFormat adFormat) {
		mAdFormat = adFormat;
		return this;
	}
}
