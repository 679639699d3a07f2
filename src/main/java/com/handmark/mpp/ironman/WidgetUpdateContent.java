/*
 * Refreshes one widget's content as a Runnable. It looks up the bookmark and has MppRSS fetch and
 * process it. On success it reloads the bookmark's items and asks UpdateService to redraw the
 * widget, first clearing server-updating and play mode when no items came back. On failure, if the
 * widget's stored count is zero, it replaces the widget with a loading layout that shows a retry
 * message, and tapping that message sends ACTION_PLAY to UpdateService.
 */
package com.handmark.mpp.ironman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSS;

import java.io.EOFException;

/**
 * Fetches the content of a bookmark from the server and refreshes the widget,
 * or shows a retry message when no data was returned.
 */
public class WidgetUpdateContent implements Runnable
{
	final private static String TAG = "mpp:WidgetUpdateContent";

	Context mContext = null;
	Handler mHandler = null;
	String mBookmarkId = "";
	int appWidgetId = 0;
	
	public WidgetUpdateContent(Context context, int widget_id, String bookmarkId)
	{
		mContext = context;
		appWidgetId = widget_id;
		mBookmarkId = bookmarkId; 
	}
	

	public void run() 
	{
		Diagnostics.d(TAG, "Running update for bookmark: " + mBookmarkId);
		// Get the bookmark.
		GroupDataCache groupCache = GroupDataCache.getInstance();
		Bookmark bookmark = groupCache.getBookmarkById(mBookmarkId);
		
		WidgetDataCache dCache = WidgetDataCache.getInstance();
		
        MppRSS rss = new MppRSS(null, bookmark, -1, true);

        try
        {
        	if (rss.Process(false) == true)
        	{
                ItemsDataCache itemsCache = ItemsDataCache.getInstance();

                // When the items cache has no entry for this bookmark, nothing is redrawn and the
                // widget keeps its current view.
                BookmarkItem bItem = itemsCache.getBookmarkItemById(mBookmarkId);
                if (bItem != null) 
                {
                    bItem.LoadBookmarkItem(false);  // Need to load this.  This will grab all fresh stories. 
	
    				// for the widget we override the lastupdated date
                    bItem.setLastUpdatedNow();
                    
                    // An empty item list leaves nothing to play, so both flags are cleared before
                    // the redraw below runs.
                    if (bItem.getItemsCount()==0)
                    {
                    	// Zero articles are available
                    	Diagnostics.w(TAG, "WidgetUpdateContent - No content");
                    	dCache.setServerUpdating(appWidgetId, false);
                    	dCache.setIsPlayMode(appWidgetId, false);
                    }
                    // Just update normally
                    UpdateService.updateAppWidget(mContext, appWidgetId, 0, false);
                }	
        	}
        	else
        	{
        		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            	
            	// This is when no data was returned 
        		int count = dCache.getCount(appWidgetId);
        		// Only a widget whose stored count is zero gets the retry view; for any other
        		// count a failed fetch leaves its display untouched.
        		if (count == 0)
        		{
	            	int layoutId = R.layout.widget_loading;
					String className = dCache.getClassName(appWidgetId);
					
	            	// Only NewsWidgetLarge switches to the large loading layout; every other class
	            	// name keeps widget_loading.
	            	if (className.equals(NewsWidgetLarge.class.getName()))
	            	{
	            		layoutId = R.layout.widget_loading_large;
	            	}
	            	
	            	RemoteViews rv = new RemoteViews(mContext.getPackageName(),
	            			layoutId);
	            	rv.setTextViewText(R.id.loading, mContext.getResources().getString(R.string.widget_no_connection_retry));
	            	// Play mode is switched off so the widget rests on the retry message until the
	            	// user taps it.
	            	dCache.setIsPlayMode(appWidgetId, false);
	
	
	            	// Request "play" intent for pressing on loading messageview
	            	Intent intent = new Intent(UpdateService.ACTION_PLAY);
	
	            	intent.setClass(mContext, UpdateService.class);
	            	intent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
	            	// The widget id is the request code, so each widget gets its own
	            	// PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of one that
	            	// already exists.
	            	rv.setOnClickPendingIntent(R.id.story_layout, PendingIntent.getService(mContext, appWidgetId, intent,
	            		                           PendingIntent.FLAG_UPDATE_CURRENT));
	            	Diagnostics.w(TAG, "WidgetUpdateContent - No data returned from server");
	            	// The retry view goes straight to AppWidgetManager rather than through
	            	// UpdateService.updateAppWidget.
	            	appWidgetManager.updateAppWidget(appWidgetId, rv);
        		}
        	}
        }
        catch(EOFException e)
        {
        	// A truncated read is only logged, and no retry view is pushed in this case.
        	Diagnostics.e(TAG, e);
        }
	}	
}
