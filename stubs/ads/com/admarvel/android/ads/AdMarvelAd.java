// Stand-in for the AdMarvel SDK's ad description handed to network adapters.
package com.admarvel.android.ads;

public class AdMarvelAd {

	public enum AdType {
		ERROR
	}

	private AdType mAdType = null;
	private int mErrorCode = 0;
	private String mErrorReason = null;
	private String mPubId = null;
	private String mChannelId = null;
	private String mCompanyName = null;
	private String mAppName = null;
	private String mExpandDirection = null;
	private String mAdFormat = null;
	private boolean mTest = false;

	public void setAdType(AdType adType) {
		mAdType = adType;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	public void setErrorReason(String errorReason) {
		mErrorReason = errorReason;
	}

	public void setPubId(String pubId) {
		mPubId = pubId;
	}

	public String getPubId() {
		return mPubId;
	}

	public void setChannelId(String channelId) {
		mChannelId = channelId;
	}

	public String getChannelId() {
		return mChannelId;
	}

	public void setCompanyName(String companyName) {
		mCompanyName = companyName;
	}

	public String getCompanyName() {
		return mCompanyName;
	}

	public void setAppName(String appName) {
		mAppName = appName;
	}

	public String getAppName() {
		return mAppName;
	}

	public void setExpandDirection(String expandDirection) {
		mExpandDirection = expandDirection;
	}

	public String getExpandDirection() {
		return mExpandDirection;
	}

	public void setAdFormat(String adFormat) {
		mAdFormat = adFormat;
	}

	public String getAdFormat() {
		return mAdFormat;
	}

	public void setTest(boolean test) {
		mTest = test;
	}

	public boolean isTest() {
		return mTest;
	}
}
