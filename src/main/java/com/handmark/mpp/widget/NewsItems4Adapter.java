/*
 * Renders a story as a 150dip square grid cell with only a title and thumbnail. Unlike
 * NewsItems2Adapter, it never changes the title typeface for the read state. List behaviour (no
 * separators, ads or divider) is inherited from NewsItems6Adapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

public class NewsItems4Adapter extends NewsItems6Adapter 
{
	/**
	 * Pixel width of a 150dip column, fixed at class load from the application context.
	 */
	private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), 150);

	public NewsItems4Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
    {
		super(ctx, bookmarkId, parent, noItemsStringId);
    }
	
    static public View getView(Story nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) 
    {
    	// The parent must be a ContentGridLayout, and its column width is reset on each bind.
    	ContentGridLayout grid = (ContentGridLayout) parent;
    	grid.setColumnWidth(mColumnWidth);

    	View newView;
    	// Recycling is limited to news_items_4 views; other views trigger a new inflation.
    	if (convertView!=null && convertView.getId()==R.id.news_items_4_layout)
    		newView = convertView;
    	else
    		newView = adapter.mLayoutInflater.inflate(R.layout.news_items_4, null);

    	int pixels = Utils.getPixels(adapter.mContext, 150);
    	// Every cell is forced to a 150dip square, matching the column width.
    	newView.setLayoutParams(new AbsListView.LayoutParams(pixels, pixels));

        TextView titleView =(TextView ) newView.findViewById(R.id.headline_title);
        titleView.setText(nItem.getTitle());
        
    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
    	iView.setThumbnail(adapter, nItem, 0);
    	
        return newView;
    }

}
