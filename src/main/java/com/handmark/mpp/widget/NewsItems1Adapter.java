/*
 * Builds a story list where each row shows headline, age, thumbnail and status badges.
 * updateAvailableItems fills mItems through the superclass and holds ads back. It then adds a
 * placeholder row when the list is empty, inserts date separators, and adds ads last. The static
 * getView binds one Story to a reused or newly inflated news_items_1 row. NewsItems3Adapter also
 * calls this getView for every row except its first content item.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class NewsItems1Adapter extends BaseItemsAdapter 
{
	public NewsItems1Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(ctx, bookmarkId, parent, noItemsStringId);
	}
	
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
    {
		// Passing false keeps the superclass from inserting ads, so they are added below, after
		// the placeholder and separators are in place.
		super.updateAvailableItems(bRefreshData, false);

		// An empty list gets a single ACTION_NO_DATA row labelled with the mNoItemsStringId text,
		// so the user sees a message instead of a blank list.
		if (mItems.size() == 0) {
			String label = mContext.getResources().getString(mNoItemsStringId);
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA, label, -1);
			mItems.add(actionNoData);
		}
		
		insertDateSeparators();
    	// Ads are inserted when some are already held or when the caller asked for them.
    	if (mAds.size() > 0 || bInsertAds)
    		insertAds();
    }
	
    static public View getView(Story nItem, BaseItemsAdapter adapter, 
    		int i, View convertView, ViewGroup parent) 
    {
        View newView;
    	// A recycled view is reused only if it is a news_items_1 row; any other row type, such as
    	// the expanded news_items_3 row, is replaced by a fresh inflation.
    	if (convertView!=null && convertView.getId()==R.id.news_items_1_layout)
    		newView = convertView;
    	else
   			newView = adapter.mLayoutInflater.inflate(R.layout.news_items_1, null);

    	TextView titleView =(TextView ) newView.findViewById(R.id.headline_title);

        if (nItem.isStoryRead())
        	titleView.setTypeface(Typeface.DEFAULT);
        else
        	titleView.setTypeface(Typeface.DEFAULT_BOLD);

        titleView.setText(nItem.getTitle());
        TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
        // Schedule items show a formatted date, and other items show their age relative to
        // adapter.mNow. The text is cleared otherwise, so a recycled row never keeps an old
        // timestamp.
        if (adapter.mShowHeadlineAge && !nItem.isUndated()) {
        	String formattedTime;
        	if (nItem.isSchedule())
				formattedTime = Utils.formatDateSeparator(adapter.mContext, new Date(nItem.getTimestampLong()));
        	else
        		formattedTime = Utils.formatTimeSince(adapter.mContext, adapter.mNow, nItem.getTimestampLong());
        	timestampView.setText(formattedTime);
        }
        else
        	timestampView.setText("");
    	
    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
    	iView.setThumbnail(adapter, nItem, 0);

    	if (nItem.isVideo())
    		newView.findViewById(R.id.video_image).setVisibility(View.VISIBLE);
    	else
    		newView.findViewById(R.id.video_image).setVisibility(View.GONE);

    	if (nItem.isPaid()) {
    		// The key badge appears only on paid stories while the AuthWL setting equals "0".
    		if (AppSettings.getInstance().getAuthWL().equals("0"))
    			newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
    		else
    			newView.findViewById(R.id.key).setVisibility(View.GONE);
    	}
    	else
			newView.findViewById(R.id.key).setVisibility(View.GONE);

		View savedImage = newView.findViewById(R.id.story_saved);
		// The saved badge may be absent from the layout, so it is updated only when found.
		if (savedImage!=null) {
			if (nItem.isSaved())
				savedImage.setVisibility(View.VISIBLE);
			else
				savedImage.setVisibility(View.GONE);
		}

        return newView;
    }

}
