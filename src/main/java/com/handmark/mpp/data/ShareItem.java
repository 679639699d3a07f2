/*
 * Describes one sharing target (email, SMS, Twitter, Facebook, Delicious, the system share sheet,
 * or a custom action) by its icon, title and action code. The action code decides which Intent is
 * built and whether account credentials are needed. When credentials are missing,
 * configureCredentials opens a login screen for that action.
 */
package com.handmark.mpp.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.handmark.mpp.DeliciousActivity;
import com.handmark.mpp.FBLoginActivity;
import com.handmark.mpp.FacebookActivity;
import com.handmark.mpp.LoginActivity;
import com.handmark.mpp.TwitterActivity;
import com.handmark.mpp.common.ISupportShare;

public class ShareItem implements ISupportShare
{	
	public final static int EmailAction = 0;
	public final static int SMSAction = 1;
	public final static int TwitterAction = 2;
	public final static int FaceBookAction = 3;
	public final static int SystemAction = 4;
	public final static int DeliciousAction = 5;
	public final static int CustomAction = 99;
	
	private Intent mIntent;
	private int mIcon;
	private String mTitle;
	private String mDescr;
	private int mAction = -1;
	private boolean mShortenUrl = false;

	public ShareItem(int icon, String title, int action, boolean shortenUrl)
	{
		mIcon = icon;
		mTitle = title;
		mAction = action;
		mShortenUrl = shortenUrl;
	
	}
	
	
	@Override
	public String getLabel() {
		return mTitle;
	}
	
	public String getDescription() {
		return mDescr;
	}
	
	@Override
	public int getAction() {
		return mAction;
	}


	@Override
	public int getIconResourceId() {
		return mIcon;
	}


	@Override
	public Bitmap getIconBitmap() {
		return null;
	}
	
	@Override
	public Drawable getIconDrawable() {
		return null;
	}

	@Override
	public boolean shortenUrl() {
		return mShortenUrl;
	}

	/**
	 * Email, SMS and system sharing need no account and return true. Twitter, Facebook and
	 * Delicious need a non-empty stored user or session. CustomAction always returns false.
	 */
	@Override
	public boolean credentialsSet() {
		boolean bCredSet = true;
		switch( mAction ) {
		case TwitterAction: 
			bCredSet = !AppSettings.getInstance().getTwitterUser().equals("");
			break;
		case FaceBookAction: 
			bCredSet = !AppSettings.getInstance().getFBSession().equals("");
			break;
		case DeliciousAction:
			bCredSet = !AppSettings.getInstance().getDUser().equals("");
			break;
		case CustomAction:
			bCredSet = false;
			break;
		}
		return bCredSet;
	}
	
	@Override
	public Intent getIntent(Context ctx) {
		// The Intent is built on the first call and reused after that, so the context is only used
		// the first time. CustomAction and unknown codes leave it null.
		if( mIntent == null ) { 		
			switch(mAction) {
			case EmailAction:
				mIntent = new Intent(Intent.ACTION_SEND);
				mIntent.setType("message/rfc822");
				break;
			case SMSAction:
				mIntent = new Intent(Intent.ACTION_VIEW);
				mIntent.setType("vnd.android-dir/mms-sms");
			    break;
			case TwitterAction:
				mIntent = new Intent(ctx, TwitterActivity.class);
				mIntent.setType("text/plain");
				break;
			case FaceBookAction:
				mIntent = new Intent(ctx, FacebookActivity.class);
				mIntent.setType("text/plain");
				break;
			case SystemAction:
				mIntent = new Intent(Intent.ACTION_SEND);
				mIntent.setType("text/plain");
				break;
			case DeliciousAction:
				mIntent = new Intent(ctx, DeliciousActivity.class);
				mIntent.setType("text/plain");
			    break;
			}
		}
		return mIntent;
	}
	
	@Override
	public void configureCredentials(Activity activity) {
		Intent intent = null;
		// Facebook has its own login screen; every other action goes to LoginActivity. The action
		// code is sent in the "action" extra, and the result comes back with request code 1.
		if ( getAction() == ShareItem.FaceBookAction )
			intent = new Intent(activity, FBLoginActivity.class);
		else
			intent = new Intent(activity, LoginActivity.class);		
		intent.putExtra("action", getAction());
		activity.startActivityForResult(intent, 1);

	}
}
