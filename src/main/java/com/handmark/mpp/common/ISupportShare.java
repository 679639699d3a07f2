/*
 * Describes one share target for the share list. It covers the label, the icon in three forms, the
 * action code, whether links are shortened, and how credentials are checked and set up before the
 * Intent is started.
 */
package com.handmark.mpp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * A target in the share list. getAction is 0 Email, 1 SMS, 2 Twitter, 3 Facebook, 4 System,
 * 5 Delicious or 99 Custom; getIntent returns the same Intent on every call.
 */
public interface ISupportShare {
	String getLabel();

	int getAction();

	int getIconResourceId();

	Drawable getIconDrawable();

	Bitmap getIconBitmap();

	boolean shortenUrl();

	boolean credentialsSet();

	Intent getIntent(Context ctx);

	void configureCredentials(Activity activity);
}
