/*
 * Lists a bookmark's standings stories, by default flat, adding a feed-name separator and a
 * column-header row in front of each feed's run of stories. It reuses SportsAdapter's bucketing,
 * then walks mItems to insert those rows, and inserts ads last. Every row reports the standings
 * view type, and only ads with a click URL are enabled.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;

import java.util.List;

public class SportsStandingsAdapter extends SportsAdapter {
	protected static final String TAG = "mpp:SportsStandingsAdapter";
	
	protected static final String ACTION_PLAYOFF_STATUS = "ActionPlayoffStatus";
	protected static final String ACTION_COL_HDR = "ActionGroupColumnHeader";

	public SportsStandingsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		// Without a bucket type, standings are listed flat with no date selector.
		super(ctx, bookmarkId, parent, (noItemsStringId == 0 ? R.string.no_standings : noItemsStringId), BUCKET_BY_NONE);
	}
	
	public SportsStandingsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		super(ctx, bookmarkId, parent, (noItemsStringId == 0 ? R.string.no_standings : noItemsStringId), nBucketType);
	}
	
	@Override
	public int getItemViewType(int position) {
		return SPORT_STANDINGS_VIEW;
	}

	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		// Passing false stops the base from adding ads only because the caller asked; the check at
		// the end adds them once the header rows are in place.
		super.updateAvailableItems(bRefreshData, false);
		// The base already adds its own no-data row for an empty bookmark, so the list is empty
		// here only when the bookmark item was not found.
		if (mItems.size() == 0) {
			// no items available
	    	ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA, mContext.getResources().getString(mNoItemsStringId), -1);
            mItems.add(actionNoData);
		}
		else {
			// don't display Group headers if there is only one feed
			boolean bDisplayHeaders = true;
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
			// With a single feed the name separator is left out, but column headers are still
			// added.
			if (bookmark != null && bookmark.getFeedCount() == 1) {
				bDisplayHeaders = false;
			}

			String fID = "";
			for (int i=0; i < mItems.size(); i++) {
				Object item = mItems.get(i);
				if (item instanceof Story) {
					Story sItem = (Story) item;
					if (!sItem.Feed.equals(fID)) {
						Feed feed = GroupDataCache.getInstance().getFeedById(sItem.Feed);
						if (feed != null) {
							if (bDisplayHeaders) {
								// The separator goes in at i and i steps past it, then the column
								// header goes in before the story; e.g. [A] becomes [sep, hdr, A]
								// with i at 1, and the next pass revisits A but finds its feed
								// already in fID.
								mItems.add(i++, new GroupSeparator(feed.Label));
							}
							mItems.add(i, new ListActionItem(mBookmarkId, ACTION_COL_HDR, "", -1));
						}
						fID = sItem.Feed;
					}
				}
			}
		}

		if (mAds.size() > 0 || bInsertAds) {
			insertAds();
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		if (item instanceof AdvertisingCache.AdvertisingItem) {
			// Only ads that have a click URL can be tapped; every other row is disabled.
			return (((AdvertisingCache.AdvertisingItem) item).AdImageClickUrl.length() > 0);
		}
		return false;
	}
}
