/*
 * Sends a message with a link, or only checks a user's credentials, through MppShare's gzip/XML
 * exchange. It fixes the servlet path and adds the account and message fields to the form body.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;

public class MppTwitter extends MppShare {
	/**
	 * Hides the inherited SERVLET; it reaches the URL only because the constructor passes it to
	 * super, and its trailing '?' starts the query continued by the '&' pairs.
	 */
	private static final String SERVLET = "twitter?";
	private static final String DUSER = "duser";
	private static final String DPW = "dpw";
	private static final String MESSAGE = "message";
	private static final String URL	= "url";
	private static final String VERIFY = "test";

	private final boolean mVerify;
	private String mUser;
	private String mPassword;
	private String mMessage;
	/**
	 * Hides the inherited mUrl, so this value goes only into the form body and never into
	 * ConstructURL().
	 */
	private String mUrl;

	/**
	 * verifyOnly changes what the two strings mean: user and password for a check that sends an
	 * empty message and url, or message and url sent with the stored account credentials.
	 */
	public MppTwitter(ISupportProgress progress, boolean verifyOnly, String param1,
			String param2) {
		super(progress, SERVLET);
		mVerify = verifyOnly;
		
		if (verifyOnly) {
			mUser = param1;
			mPassword = param2;
			mMessage = "";
			mUrl = "";
		} else {
			mMessage = param1;
			mUrl = param2;
			mUser = AppSettings.getInstance().getTwitterUser();
			mPassword = AppSettings.getInstance().getTwitterPassword();
		}
	}
	
	public int getCallId(){
		return SuperCallConstants.MppTwitter;
	}
	
	@Override
	protected void  initialize_proxy(){
	}
	
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, DUSER, mUser);
		addParam(strBuilder, DPW, mPassword);
		addParam(strBuilder, MESSAGE, mMessage);
		addParam(strBuilder, URL, mUrl);
		
		// test=1 is added only for the verification call.
		if (mVerify) addParam(strBuilder, VERIFY, "1");
		return strBuilder.toString();
	}
}
