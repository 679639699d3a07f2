/*
 * Renders a story as a 150dip square grid cell with a title and thumbnail. Because it extends
 * NewsItems6Adapter, it inherits that class's list behaviour: no date separators, no ads and no
 * list divider.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

public class NewsItems2Adapter extends NewsItems6Adapter 
{
	/**
	 * Computed once, when the class loads, from the application context: 150dip in pixels.
	 */
	private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), 150);
	
    public NewsItems2Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
    {
		super(ctx, bookmarkId, parent, noItemsStringId);
    }

    static public View getView(Story nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) 
    {
     	// The parent must be a ContentGridLayout or the cast throws; the column width is reapplied
     	// on every call.
     	ContentGridLayout grid = (ContentGridLayout) parent;
    	grid.setColumnWidth(mColumnWidth);

    	View newView;
    	if (convertView!=null && convertView.getId()==R.id.news_items_2_layout)
    		newView = convertView;
    	else
    		newView = adapter.mLayoutInflater.inflate(R.layout.news_items_2, null);

    	int pixels = Utils.getPixels(adapter.mContext, 150);
    	// Every cell, recycled or new, is forced to the same square size so the grid stays
    	// uniform.
    	newView.setLayoutParams(new AbsListView.LayoutParams(pixels, pixels));

        TextView titleView =(TextView ) newView.findViewById(R.id.headline_title);

        // Unread stories get a bold title; read ones revert to the default face.
        if (nItem.isStoryRead())
        	titleView.setTypeface(Typeface.DEFAULT);
        else
        	titleView.setTypeface(Typeface.DEFAULT_BOLD);

        titleView.setText(nItem.getTitle());
        
    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
    	iView.setThumbnail(adapter, nItem, 0);
    	
        return newView;
    }
}
