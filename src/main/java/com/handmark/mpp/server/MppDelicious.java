/*
 * Builds the POST body for the "delicious?" servlet on top of MppShare, in one of two modes. The
 * item constructor posts a DeliciousItem's fields using the Delicious credentials stored in
 * AppSettings. The user/password constructor only asks the server to test the given credentials.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.DeliciousItem;

public class MppDelicious extends MppShare {
	private static final String SERVLET = "delicious?";
	private static final String URL = "url";
	private static final String NOTES = "notes";
	private static final String TITLE = "title";
	private static final String DATE = "date";
	private static final String TAG = "tag";
	private static final String NOSHARE = "noshare";
	private static final String NOREPLACE = "noreplace";
	private static final String DUSER = "duser";
	private static final String DPW = "dpw";

	/**
	 * Stays null in verify mode; ConstructPOST reads it only when mVerify is false.
	 */
	DeliciousItem dItem;
	
	private final boolean mVerify;
	private final String mUser;
	private final String mPassword;

	public MppDelicious(ISupportProgress progress, DeliciousItem item) {
		super(progress, SERVLET);
		dItem = item;
		mVerify = false;
		// The stored credentials are read once, at construction time.
		mUser = AppSettings.getInstance().getDUser();
		mPassword = AppSettings.getInstance().getDPassword();
	}
	
	private static final String VERIFY = "test";
	
	public MppDelicious(ISupportProgress progress, String userName,
			String password) {
		super(progress, SERVLET);
		mVerify = true;
		mUser = userName;
		mPassword = password;
	}
	
	@Override
	public int getCallId() {
		return SuperCallConstants.MppDelicious;
	}

	@Override
	protected void initialize_proxy() {
	}
	
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder(); 
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder,DUSER, mUser);
		addParam(strBuilder,DPW, mPassword);
		// Verify mode sends only the credentials plus test=1.
		if (mVerify) {
			addParam(strBuilder,VERIFY, "1");
		} else {
			addParam(strBuilder,TITLE, dItem.title);
			addParam(strBuilder,URL, dItem.url);
			addParam(strBuilder,DATE, dItem.date);
			addParam(strBuilder,TAG, dItem.tag);
			// noshare is sent only when share equals 1, and then with the value "1".
			if (dItem.share == 1)
				addParam(strBuilder,NOSHARE, ""+dItem.share);
			addParam(strBuilder,NOTES, dItem.note);
			addParam(strBuilder,NOREPLACE, "1");
		}
		return strBuilder.toString();  
	}
}
