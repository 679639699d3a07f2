/*
 * Shows one story at a time inside a ContentLinearLayout, with a strip of up to five thumbnails.
 * The strip covers the group of five that holds the current position. Left and right buttons jump
 * between groups, and a progress bar shows the group index. getView records the parent and
 * curGroupPos, and the click listeners read that state, so each listener acts on the most recently
 * bound view. Clicking the title, summary or image opens the parent's current item, asking the
 * activity's navigator first.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class NewsItems5Adapter extends BaseItemsAdapter
{
    protected static final String TAG = "mpp:NewsItems5Adapter";
    
    /**
     * Must not exceed thumbnailIds.length, because getView indexes thumbnailIds[j] for every j
     * below GROUP_SIZE.
     */
    protected static int GROUP_SIZE = 5;

	/**
	 * Set by getView only when it binds into a ContentLinearLayout; every click listener
	 * dereferences it.
	 */
	private ContentLinearLayout parent;
	private int[] thumbnailIds = {R.id.image_thumbnail_1, R.id.image_thumbnail_2, R.id.image_thumbnail_3, R.id.image_thumbnail_4, R.id.image_thumbnail_5};
	/**
	 * Index of the group of GROUP_SIZE items shown in the strip, taken from the last bound
	 * position.
	 */
	private int curGroupPos = 0;

	public NewsItems5Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(ctx, bookmarkId, parent, noItemsStringId);
	}
	
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
    {
		super.updateAvailableItems(bRefreshData, false);
    	// No placeholder or date separators are added here, unlike NewsItems1Adapter; only the ad
    	// step runs.
    	if (mAds.size() > 0 || bInsertAds)
    		insertAds();
    }
	
    public void insertAds()
    {
    	;
    }
    
    static public View getView(Story item, BaseItemsAdapter adapter, 
    		int position, View convertView, ViewGroup parent) 
    {
    	View newView = null;
    	// The static entry point only works for NewsItems5Adapter instances and returns null for
    	// any other adapter.
    	if (adapter instanceof NewsItems5Adapter) {
    		newView = ((NewsItems5Adapter)adapter).getView(item, position, convertView, parent);
    	}
        return newView;
    }

    public View getView(Object item, int position, View convertView, ViewGroup parent) 
    {
    	Story nItem = (Story) item;
        View newView;
    	if (convertView!=null && convertView.getId()==R.id.news_items_5_layout)
    		newView = convertView;
    	else
    		newView = mLayoutInflater.inflate(R.layout.news_items_5, null);

    	TextView titleView =(TextView ) newView.findViewById(R.id.headline_title);
        titleView.setText(nItem.getTitle());
        // The title, the summary and the main image all share mOnClickStory, which opens the item
        // at the parent's current position rather than at this call's position argument.
        titleView.setOnClickListener(mOnClickStory);
    	
        TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
        if (mShowHeadlineAge && !nItem.isUndated()) {
        	String formattedTime;
        	if (nItem.isSchedule())
				formattedTime = Utils.formatDateSeparator(mContext, new Date(nItem.getTimestampLong()));
        	else
        		formattedTime = Utils.formatTimeSince(mContext, mNow, nItem.getTimestampLong());
        	timestampView.setText(formattedTime);
        }
        else
        	timestampView.setText("");

        TextView storyView =(TextView ) newView.findViewById(R.id.story_summary);
        // Both the title and the summary are bold while the story is unread.
        if (nItem.isStoryRead()) {
           	titleView.setTypeface(Typeface.DEFAULT);
           	storyView.setTypeface(Typeface.DEFAULT);
        }
        else {
        	titleView.setTypeface(Typeface.DEFAULT_BOLD);
        	storyView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // The summary HTML is flattened the same way as in NewsItems3Adapter: each <br/> becomes a
        // newline, then all other tags are removed.
        String storyTxt = nItem.AbstractHtml;
        if (storyTxt != null && storyTxt.length() > 0) {
        	storyTxt = storyTxt.replaceAll("\\<br/>", "\n");
        	storyTxt = storyTxt.replaceAll("\\<.*?>", "");
        	storyView.setText(storyTxt);
        }
        else
        	storyView.setText("");
        storyView.setOnClickListener(mOnClickStory);
    	
    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
        iView.setThumbnail(this, nItem, 0);
    	if (nItem.isVideo())
    		newView.findViewById(R.id.video_image).setVisibility(View.VISIBLE);
    	else
    		newView.findViewById(R.id.video_image).setVisibility(View.GONE);
        iView.setOnClickListener(mOnClickStory);

        if (nItem.isPaid()) {
    		if (AppSettings.getInstance().getAuthWL().equals("0"))
    			newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
    		else
    			newView.findViewById(R.id.key).setVisibility(View.GONE);
    	}
    	else
			newView.findViewById(R.id.key).setVisibility(View.GONE);
       
		View savedImage = newView.findViewById(R.id.story_saved);
		if (savedImage!=null) {
			if (nItem.isSaved())
				savedImage.setVisibility(View.VISIBLE);
			else
				savedImage.setVisibility(View.GONE);
		}       
        
    	if (parent instanceof ContentLinearLayout) {
    		this.parent = (ContentLinearLayout)parent;
    		// Integer division picks the group. For example, position 7 gives group 1, so the
    		// strip shows items 5 to 9.
    		curGroupPos = position / GROUP_SIZE;
    		Button btnL = (Button) newView.findViewById(R.id.btn_left);  
    		btnL.setOnClickListener(mOnClickLeft);
    		Button btnR = (Button) newView.findViewById(R.id.btn_right);  
    		btnR.setOnClickListener(mOnClickRight);
    		// Left is enabled only past the first group, and right only before the last. With 12
    		// items there are 3 groups, so at group 2 only left is enabled.
    		btnL.setEnabled(curGroupPos > 0);
    		btnR.setEnabled(curGroupPos < getTotalGroups()-1);
    		// fill the thumbnail strip with the items of the current group
    		int i = curGroupPos * GROUP_SIZE;
    		for (int j = 0; j < GROUP_SIZE; j++, i++) {
    			ThumbnailImageView tniView = (ThumbnailImageView) newView.findViewById(thumbnailIds[j]);
    			// Slots beyond the last item are hidden. A slot whose item is not a Story is left
    			// with whatever thumbnail and visibility it had before.
    			if (i < getCount()) {
    				Object tnObj = getItem(i);
    				if (tnObj instanceof Story) {
    					Story tnItem = (Story)tnObj;
    					tniView.setThumbnail(this, tnItem, 0);
    					tniView.setVisibility(View.VISIBLE);
    					tniView.setOnClickListener(mOnClickThumbnail);
    				}
    			}
    			else
    				tniView.setVisibility(View.GONE);
    		}
    	}

		LinearLayout listLayout = (LinearLayout) newView.findViewById(R.id.position_container);	
		// When the parent is not a ContentLinearLayout, curGroupPos keeps the value from the
		// previous bind, and the progress bar uses it.
		Utils.setProgressBar(listLayout, curGroupPos, getTotalGroups(), mContext);

       return newView;
    }

    protected View.OnClickListener mOnClickThumbnail = new View.OnClickListener() {
		public void onClick(View btnView) {
			// Finds which strip slot was tapped by its view id; an unmatched id falls back to slot
			// 0.
			int pos = 0;
 			for (int i = 0; i < thumbnailIds.length; i++) {
				if (thumbnailIds[i] == btnView.getId()) {
					pos = i;
					break;
				}
			}
			Diagnostics.d(TAG, "mOnClickThumbnail: " + pos);
			// Converts the slot to an absolute position. For example, group 1 and slot 3 give
			// position 8.
			parent.updateView(curGroupPos * GROUP_SIZE + pos);
		}
    };

    protected View.OnClickListener mOnClickLeft = new View.OnClickListener() {
		public void onClick(View btnView) {
			Diagnostics.d(TAG, "mOnClickLeft: " + curGroupPos);
			// Jumps to the first item of the previous group: from group 2 to position 5. The
			// button is disabled in group 0.
			parent.updateView((curGroupPos-1) * GROUP_SIZE);
		}
    };

    protected View.OnClickListener mOnClickRight = new View.OnClickListener() {
		public void onClick(View btnView) {
			Diagnostics.d(TAG, "mOnClickRight: " + curGroupPos);
			// Jumps to the first item of the next group: from group 0 to position 5.
			parent.updateView((curGroupPos+1) * GROUP_SIZE);
		}
    };
    
    protected View.OnClickListener mOnClickStory = new View.OnClickListener() {
		public void onClick(View view) {
			// The adapter's context must be a BaseItemListActivity, or this cast throws.
			BaseItemListActivity activity = (BaseItemListActivity) mContext;
    		int position = parent.getItemPosition();
    		Object item =  getItem(position);
	    	// If the navigator does not consume the click, the adapter handles it. The activity
	    	// then stores the parent adapter's current item position, presumably so the same group
	    	// can be shown again.
	    	if (!activity.getNavigator().onItemClicked(item)) {
	    		onItemClicked(item);
	    		activity.setGroupPosition(parent.getAdapter().getCurrentItemPos());
	    	}
		}
    };

    protected int getTotalGroups() { 
    	// Ceiling division of getCount() by GROUP_SIZE: 12 items give 2 + 1 = 3 groups, 10 give 2,
    	// and an empty list gives 0.
    	return getCount() / GROUP_SIZE + (getCount() % GROUP_SIZE > 0 ? 1 : 0);
    }
}
