/*
 * Single factory that picks the BitmapDrawable constructor by the SDK level found at run time.
 */
package com.handmark.mpp.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Makes a BitmapDrawable the way the running platform supports: from Android 1.6 on the drawable
 * takes the resources, so it is scaled for the screen density.
 */
public class VersionedBitmapDrawable
{
	public static Drawable newInstance(Context context, Bitmap bitmap)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
			return new BitmapDrawable(context.getResources(), bitmap);
		// Platforms before that level only have the constructor that takes no resources.
		return new BitmapDrawable(bitmap);
	}
}
