package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;

/*
 * A formatted Adapter for displaying a Story Item on the ListView
 */
public class ScheduleListAdapter extends BaseItemsAdapter
{
	public ScheduleListAdapter(Context context, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(context, bookmarkId, parent, noItemsStringId != 0 ? noItemsStringId : R.string.no_schedules);
	}

	/**
	 * Comma-joined Story ids in display order. A non-Story entry after the first Story still adds
	 * a comma, e.g. "a,,b".
	 */
	public String getItemsOrder()
	{
		StringBuilder sbOrder = new StringBuilder();
		
		for (Object curItem : mItems)
		{
			if (sbOrder.length() > 0)
			{
				sbOrder.append(",");
			}
			if (curItem instanceof Story)
			{
				sbOrder.append(((Story)curItem).Id);
			}
		}
		return sbOrder.toString();
	}
	
	public boolean usesCustomSort()
	{
		return true;
	}
	
	
	@Override
	public void updateAvailableItems(boolean redo, boolean bShowAds)
	{
		mAds.clear();
		if (redo)
		{
			for (Object curItem : mItems)
			{
				if (curItem instanceof AdvertisingCache.AdvertisingItem)
				{
					mAds.add((AdvertisingCache.AdvertisingItem)curItem);
				}
			}
		}

		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mItems.clear();
		
		Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
		
		if (mItemsCache != null)
		{
			boolean bAddedRecentEvents = false;
			boolean bAddedUpcomingEvents = false;
			
			ArrayList<Object> upcoming = new ArrayList<Object>();
			ArrayList<Object> inthepast = new ArrayList<Object>();
			ArrayList<Story> items = mItemsCache.getItems();

			// Create separate lists for upcoming events and recent past events,
			// traversing the source list from the bottom to the top
			for (int i = items.size() - 1; i >= 0; i--)
			{
				Object curItem = items.get(i);
				if (curItem instanceof Story)
				{
					Story story = (Story) curItem;

					// Add to Recent Event List
					if (Utils.isDayPast(new Date(story.getTimestampLong())))
					{
						// A header is added once, before the first story of its group. An empty
						// group gets no header.
						if (!bAddedRecentEvents)
						{
							String strRecentEvents = mContext.getString(R.string.recent_events);
							inthepast.add(new GroupSeparator(strRecentEvents));
							bAddedRecentEvents = true;
						}
						inthepast.add(curItem);
					}
					else // Add to Future Upcoming
					{
						if (!bAddedUpcomingEvents)
						{
							String strUpcomingEvents = mContext.getString(R.string.upcoming_events);
							upcoming.add(new GroupSeparator(strUpcomingEvents));
							bAddedUpcomingEvents = true;
						}
						
						upcoming.add(curItem);
					}
				}
			}
			// Upcoming events are listed before recent ones.
			mItems.addAll(upcoming);
			mItems.addAll(inthepast);
		}
		
		// This count includes the group separator rows.
		mContentItemCount = mItems.size();
		
		Diagnostics.d(TAG, "update Available items:" + mItems.size());

		// Add the no data available item if we don't have any items
		if (mItems.size() == 0)
		{
			// The hook may add items itself. The no-data row is added only if the list is still
			// empty.
			onEmptyBookmarkItem();
			if (mItems.size() == 0)	// No items still? Inject error item
			{
				String strActionText = mContext.getResources().getString(mNoItemsStringId);
				ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA, strActionText, -1);
				mItems.add(actionNoData);
			}
		}
		
		if ((mAds.size() > 0) || bShowAds)	// Inject Ad if we have them
		{
			insertAds();
		}
	}
}
