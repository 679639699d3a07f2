/*
 * Supplies the labelled entries of a horizontal navigation strip built from one bookmark's
 * children in the shared group cache. updateAvailableItems looks the bookmark up, takes its layout
 * style number and fills one list with either its child feeds or its child bookmarks. The
 * constructor then uses that style number to pick text colour, size, padding, width and
 * background. getView turns each entry into a single-line centred TextView, and the lookup methods
 * map between list positions, group ids and the default entry.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides an adapter for a navigation bar.
 */
public class NavigatorAdapter extends BaseAdapter {
    private static final String TAG = "mpp:NavigatorAdapter";

    /**
     * Holds Feed objects or Bookmark objects, never both in one load, since a flattened bookmark
     * adds only feeds and any other bookmark adds only bookmarks; every lookup below tests each
     * entry with instanceof.
     */
    private final List<Object> mItems = new ArrayList<Object>();

    private Context mContext = null;
    private String mBookmarkId = "";
    private int defaultColor = 0;
    private float textSize = 12f;
    private int mWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
    private int mHeight = LinearLayout.LayoutParams.FILL_PARENT;
    
    private int mTopPadding = 0;
    private int mBotPadding = 0;
    private int mHorPadding = 0;
    private int mBackground = 0;
    
    /**
     * Style number that selects the settings in the constructor; replaced by the bookmark's
     * navigator_layout() whenever a lookup succeeds, and left at 4 when the first bookmark is not
     * found.
     */
    private int mNavigatorLayout = 4;

    /**
     * Constructor
     * 
     * @param context the context to use for the items.
     * @param bookmarkID the id of the bookmark whose children populate the adapter.
     */
    public NavigatorAdapter(Context context, String bookmarkID) {
    	// Loading runs before the styling switch so that the bookmark's own layout value, not the
    	// field default, chooses the case; the load does not need mContext.
    	updateAvailableItems(bookmarkID);
        mContext = context;
        // Set text attributes
        switch (mNavigatorLayout) {
        case 5:
            defaultColor = context.getResources().getColor(R.color.color_tab_text_not_focus);
            mTopPadding = mBotPadding = Utils.getPixels(mContext, 8);
            mHorPadding = Utils.getPixels(mContext, 10);
            textSize = 12f;
            break;
        case 4:
            defaultColor = context.getResources()
                    .getColor(R.color.color_tab_text_not_focus);
            mTopPadding = mBotPadding = Utils.getPixels(mContext, 8);
            mHorPadding = Utils.getPixels(mContext, 10);
            textSize = 12f;
            break;
        case 6:
            defaultColor = context.getResources()
                    .getColor(R.color.color_subtab_text_not_focus);
            mTopPadding = Utils.getPixels(mContext, 10); 
            mBotPadding = Utils.getPixels(mContext, 20);
            mHorPadding = Utils.getPixels(mContext, 0);
            textSize = 12f;
            // Layout 6 is the one case with a fixed item width and a background drawable; getView
            // applies both only when it creates a new view.
            mWidth = Utils.getPixels(mContext, 107);
            mBackground = R.drawable.subtab6_background;
            break;
        case 1:
            defaultColor = context.getResources()
                    .getColor(R.color.color_subtab_text_not_focus);
            mTopPadding = Utils.getPixels(mContext, 8); 
            mBotPadding = Utils.getPixels(mContext, 8);
            mHorPadding = Utils.getPixels(mContext, 10);
            textSize = 12f;
            break;
        case 2:
            defaultColor = context.getResources()
                    .getColor(R.color.color_subtab_text_not_focus);
            mTopPadding = Utils.getPixels(mContext, 10); 
            mBotPadding = Utils.getPixels(mContext, 10);
            mHorPadding = Utils.getPixels(mContext, 10);
            textSize = 14f;
            break;
        default:
            // let's use default attributes for gallery view
        	break;
        }
 }
  
    /**
     * Reloads from the bookmark id remembered by the last load, so refreshed cache data is picked
     * up without the caller keeping the id.
     */
    public void updateAvailableItems() {
    	updateAvailableItems(mBookmarkId);
    }

    public void updateAvailableItems(String bookmarkID) {
    	
    	Diagnostics.i(TAG, "updateAvailableItems " + bookmarkID);
    	
        mBookmarkId = bookmarkID;

        // Cleared before the lookup, so an unknown id or the GMORE id leaves the adapter empty
        // rather than keeping the old entries.
        mItems.clear();
        
    	Bookmark bk = GroupDataCache.getInstance().getBookmarkById(bookmarkID);
    	if (bk != null) {
    		mNavigatorLayout = bk.navigator_layout();
    		
    		// The GMORE bookmark still supplies its layout style above but contributes no entries.
    		if (!bookmarkID.equals("GMORE")) {
		    	if (bk.isFlatten()) {
		    		ArrayList<Feed> feeds = bk.getChildFeeds();
		    		for (Feed f : feeds) {
		                Diagnostics.i(TAG, f.toString());
		    			mItems.add(f);
		    		}
		    	}
		    	else {
		    		ArrayList<Bookmark> bookmarks = bk.getChildBookmarks();
		    		for (Bookmark b : bookmarks) {
		    			// A child bookmark is listed only if it has non-empty content or is marked
		    			// custom, so positions here need not match the bookmark's child indexes.
		    			if (b.getContent().length() > 0) {
			                Diagnostics.i(TAG, b.toString());
		    				mItems.add(b);
		    			}
		    			else if (b.isCustom()) {
			                Diagnostics.i(TAG, b.toString());
		    				mItems.add(b);
		    			}
		    		}
		    	}
    		}
    	}
    }
    
    /**
     * Return the ID of the bookmark used to populate the adapter.
     */
    public String getBookmarkId() {
        return mBookmarkId;
    }

    /**
     * Returns the default item index.
     * 
     * @return the default item index or -1 if none.
     */
    public int getDefaultItemIndex() {
        // Returns the position of the first bookmark flagged default; feeds are never candidates,
        // so a flattened bookmark always yields -1.
        int retVal = -1;
        int count = mItems.size();
        
        for (int i = 0; i < count; i++) {
            Object item = mItems.get(i);
            if (item instanceof Bookmark) {
                Bookmark bkItem = (Bookmark) item;
                
                if (bkItem.isDefault()) {
                    retVal = i;
                    break;
                }
            }
        }
        
        return retVal;
    }
    
    /**
     * Returns the item index for a given group.
     * 
     * @param groupId the group id to match.
     * 
     * @return the item index or 0 if none.
     */
    public int getGroupIndex(String groupId) {
        // Unlike getDefaultItemIndex, a miss returns 0, so callers land on the first entry. A
        // bookmark matches when its id equals groupId or its content string contains groupId as a
        // substring, so content "A,B" matches group "B"; the first match in list order wins.
        int retVal = 0;
        int count = mItems.size();
        
        for (int i = 0; i < count; i++) {
            Object item = mItems.get(i);
            if (item instanceof Bookmark) {
                Bookmark bkItem = (Bookmark) item;
                
                if (bkItem.Id.equals(groupId)) {
                    retVal = i;
                    break;
                }
                if (bkItem.getContent().contains(groupId)) {
                    retVal = i;
                    break;
                }
            }
            else if (item instanceof Feed) {
                Feed feedItem = (Feed) item;
                
                if (feedItem.Id.equals(groupId)) {
                    retVal = i;
                    break;
                }
            }
        }
        
        return retVal;
    }
    
    public String getGroupId(int position) {
    	// Out-of-range positions, including any position on an empty list, give an empty string
    	// rather than an exception.
    	String groupId = "";
    	
    	if ((position >= 0) && (position < mItems.size())) {

	        Object item = mItems.get(position);
	        
	        if (item instanceof Bookmark) {
	            Bookmark bkItem = (Bookmark) item;
	            groupId = bkItem.Id;
	        }
	        else if (item instanceof Feed) {
	            Feed feedItem = (Feed) item;
	            groupId = feedItem.Id;
	        }
        
    	}
        
        return groupId;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mItems.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reloaded.
        return position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        Object item = getItem(position);

        // Stays empty when the position is out of range, since getItem then returns null.
        String label = "";
        
        if (item instanceof Bookmark) {
            Bookmark bkItem = (Bookmark) item;
            label = bkItem.Label;
        }
        else if (item instanceof Feed) {
            Feed feedItem = (Feed) item;
            label = feedItem.Label;
        }
        
        TextView itemView;

        // A recycled TextView keeps the background and layout params it was created with; only
        // padding and the text attributes below are set again on every call.
        if (convertView != null && convertView instanceof TextView) {
            itemView = (TextView) convertView;
        } else {
            // Create a pre-configured TextView to use for all the items.
            itemView = new TextView(mContext);
            	
            if (mBackground != 0) {
            	itemView.setBackgroundResource(mBackground);
            }
            
            Gallery.LayoutParams params = new Gallery.LayoutParams(mWidth,
                    mHeight);
            itemView.setLayoutParams(params);
        }
        
        itemView.setPadding(mHorPadding, mTopPadding, mHorPadding, mBotPadding);

        // reset attributes
        itemView.setTextColor(defaultColor);
        itemView.setTextSize(textSize);
        itemView.setText(label);
        itemView.setGravity(Gravity.CENTER);
        itemView.setMaxLines(1);

        return itemView;
    }
}
