/*
 * Provides the grid base for thumbnail layouts: a 100dip square cell per story. Date separators,
 * ad insertion and the list divider are all switched off, and NewsItems2Adapter and
 * NewsItems4Adapter inherit those overrides. getView sizes the ContentGridLayout column and the
 * cell alike. It shows the title only when no thumbnail could be set.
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

public class NewsItems6Adapter extends BaseItemsAdapter 
{
	/**
	 * A 100dip column width converted to pixels once, at class load, from the application context.
	 */
	private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), 100);

	public NewsItems6Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(ctx, bookmarkId, parent, noItemsStringId);
	}
	
    /**
     * Overridden with no action, so grid cells are not broken up by date rows.
     */
    public void insertDateSeparators() {
		;
	}
	
    public void insertAds()
    {
    	;
    }
    
    /**
     * Returning false reports that these grid cells take no list item divider.
     */
    public boolean usesListItemDivider()
    {
    	return false;
    }

    static public View getView(Story nItem, BaseItemsAdapter adapter, 
    		int position, View convertView, ViewGroup parent) 
    {
        // The parent must be a ContentGridLayout or the cast throws; the column width is reapplied
        // on every bind.
        ContentGridLayout grid = (ContentGridLayout) parent;
    	grid.setColumnWidth(mColumnWidth);

    	View newView;
    	if (convertView!=null && convertView.getId()==R.id.news_items_6_layout)
    		newView = convertView;
    	else
    		newView = adapter.mLayoutInflater.inflate(R.layout.news_items_6, null);

    	int pixels = Utils.getPixels(adapter.mContext, 100);
    	// Each cell is forced to a 100dip square, matching the column width.
    	newView.setLayoutParams(new AbsListView.LayoutParams(pixels, pixels));

        TextView titleView =(TextView ) newView.findViewById(R.id.headline_title);
        titleView.setText(nItem.getTitle());

    	// the title is only shown when no thumbnail could be set
    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
    	if (iView.setThumbnail(adapter, nItem, 0))
    		titleView.setVisibility(View.GONE);
    	else
    		titleView.setVisibility(View.VISIBLE);
    	
        return newView;
    }
}
