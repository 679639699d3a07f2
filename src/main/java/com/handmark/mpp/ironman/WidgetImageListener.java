/*
 * Connects image loading to widget redraw: when an enclosure's image is ready, UpdateService
 * redraws the one widget id this listener holds, and image errors change nothing.
 */
package com.handmark.mpp.ironman;

import android.content.Context;

import com.handmark.mpp.data.Enclosure;

public class WidgetImageListener implements Enclosure.ImageReadyListener {

	Context mContext;
	int  mWidgetId;
	
	public WidgetImageListener( Context context, int widget_id )
	{
		mContext = context;
		mWidgetId = widget_id;
	}
	
	
	@Override
	public void onImageReady(Enclosure caller) {
		// Trigger an update
		UpdateService.updateAppWidget(mContext, mWidgetId, 0, false);
	}

	@Override
	public void onImageError(Enclosure caller, int errorCode) {
		// Image errors are ignored.
	}

}
