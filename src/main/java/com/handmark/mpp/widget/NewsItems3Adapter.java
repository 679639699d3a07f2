/*
 * Builds the same list as NewsItems1Adapter, which it extends, but gives the first content item an
 * expanded row. getView compares the position with adapter.mFirstContentItemIndex. That item gets
 * the news_items_3 layout with a summary and an optional thumbnail, and every other position is
 * delegated to NewsItems1Adapter.getView.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class NewsItems3Adapter extends NewsItems1Adapter 
{
	public NewsItems3Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(ctx, bookmarkId, parent, noItemsStringId);
	}
	
    static public View getView(Story nItem, BaseItemsAdapter adapter, 
    		int position, View convertView, ViewGroup parent) 
    {
        View newView;
        // only the first content item gets the expanded layout with the story summary
        if (position != adapter.mFirstContentItemIndex)
        	newView = NewsItems1Adapter.getView(nItem, adapter, position, convertView, parent);
        else {
        	// Only a recycled news_items_3 view is reused. A recycled news_items_1 row from the
        	// other positions is discarded and the expanded layout is inflated.
        	if (convertView!=null && convertView.getId()==R.id.news_items_3_layout)
        		newView = convertView;
        	else
       			newView = adapter.mLayoutInflater.inflate(R.layout.news_items_3, null);

        	TextView titleView =(TextView ) newView.findViewById(R.id.headline_title);
            titleView.setText(nItem.getTitle());

            TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
            // Same rule as the compact rows: schedule items show a date, others show their age,
            // and undated items or hidden ages clear the field.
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
        	
            TextView storyView =(TextView ) newView.findViewById(R.id.story_summary);
            // Only the title changes weight with the read state; the summary keeps the layout's
            // typeface.
            if (nItem.isStoryRead())
            	titleView.setTypeface(Typeface.DEFAULT);
            else
            	titleView.setTypeface(Typeface.DEFAULT_BOLD);
            // The summary comes from the story's HTML abstract. Each <br/> becomes a newline, and
            // then every remaining tag is stripped with a non-greedy match, so "A<br/><b>B</b>"
            // becomes "A", a newline, and "B".
            String storyTxt = nItem.AbstractHtml;
            if (storyTxt != null && storyTxt.length() > 0) {
            	storyTxt = storyTxt.replaceAll("\\<br/>", "\n");
            	storyTxt = storyTxt.replaceAll("\\<.*?>", "");
            	storyView.setText(storyTxt);
            }
            else
            	storyView.setText("");
        	
        	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
        	Enclosure thumb = null;
        	// With image downloading turned off, thumb stays null and the row is laid out as if
        	// the story had no thumbnail.
        	if (AppSettings.getInstance().getDownloadImages())
        		thumb = nItem.getThumbnail();
        	if (thumb!=null) {
        		// the layout's 80dip back, for a row that earlier had no thumbnail
        		iView.getLayoutParams().width = Utils.getPixels(adapter.mContext, 80);
        		iView.setThumbnail(adapter, nItem, 0);
        	}
        	else {
        		// Without a thumbnail, the image view's width is set to 0 so the text can use the
        		// full row width.
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iView.getLayoutParams();
        		if (params != null) {
        			params.width = 0;
        			iView.setLayoutParams(params);
        		}
        	}

       		if (nItem.isVideo())
       			newView.findViewById(R.id.video_image).setVisibility(View.VISIBLE);
       		else
       			newView.findViewById(R.id.video_image).setVisibility(View.GONE);
       		// The key badge shows for paid stories only when the AuthWL setting equals "0".
       		if (nItem.isPaid()) {
       			if (AppSettings.getInstance().getAuthWL().equals("0"))
       				newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
       			else
       				newView.findViewById(R.id.key).setVisibility(View.GONE);
       		}
       		else
				newView.findViewById(R.id.key).setVisibility(View.GONE);

			View savedImage = newView.findViewById(R.id.story_saved);
			// The saved badge is optional in the layout, hence the null check.
			if (savedImage!=null) {
				if (nItem.isSaved())
					savedImage.setVisibility(View.VISIBLE);
				else
					savedImage.setVisibility(View.GONE);
			}
        }
        return newView;
    }
	
}
