/*
 * Rebuilds the saved-items list so stories are grouped by their attribute string, newest first
 * within each group. updateAvailableItems clears the list and sorts the cached stories by
 * attributes, ignoring case. It then walks them and closes a group whenever the attribute string
 * changes; each closed group is date-sorted and appended. An empty result gets a no-data action
 * item, and ads are inserted when some were kept or ads are requested.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SavedItemsAdapter extends BaseItemsAdapter
{
	public SavedItemsAdapter(Context context, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(context, bookmarkId, parent, noItemsStringId);
	}
	
	public boolean usesCustomSort()
	{
		return true;
	}
	
	@Override
	public void updateAvailableItems(boolean redo, boolean bShowAds)
	{
		mAds.clear();
		// With redo, ad items already in the list are collected into mAds before the list is
		// cleared, so insertAds can place them again.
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
			ArrayList<Story> tmpItems = mItemsCache.getItems();
			Collections.sort(tmpItems, new TypeComparator());
			
			// The "," starting value differs from the first story's attributes unless they are
			// exactly ",", so the first story begins a new run; the check uses exact equals, so
			// attributes differing only in case form separate runs.
			String curType = ",";
			ArrayList<Story> curList = new ArrayList<Story>();
			
			for (Story tmpItem : tmpItems)
			{
				if (tmpItem != null)
				{
					if (!curType.equals(tmpItem.getAttributes()))
					{
						curType = tmpItem.getAttributes();
						if (curList.size() > 0)
						{
							// A group is flushed only when the next attribute differs; the last
							// group is flushed after the loop.
							Collections.sort(curList, new DateComparator());
							mItems.addAll(curList);
							curList.clear();
						}
					}

					// Date sort this set
					curList.add(tmpItem);
				}
			}
			if (curList.size() > 0)
			{
				Collections.sort(curList, new DateComparator());
				mItems.addAll(curList);
				curList.clear();
			}
		}

		// Counted before the no-data placeholder and ads are added, so those never count as
		// content.
		mContentItemCount = mItems.size();
		
		if (mItems.size() == 0)
		{
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA, mContext.getResources().getString(mNoItemsStringId), -1);
			mItems.add(actionNoData);
		}
		if ((mAds.size() > 0) || bShowAds)	// Inject Ad if we have them
		{
			insertAds();
		}
	}
	
	// Custom Sort Comparator for Date
	class DateComparator implements Comparator<Story> 
	{
		/**
		 * Returns 1 when lhs is older, giving newest first: timestamps 200 and 100 compare as -1,
		 * so 200 comes first. Comparing instead of subtracting avoids long overflow.
		 */
		public int compare(Story lhs, Story rhs)
		{
			if (lhs.getTimestampLong() < rhs.getTimestampLong())
			{
				return 1;
			}
			else if (lhs.getTimestampLong() > rhs.getTimestampLong())
			{
				return -1;
			}
			return 0;
		}
	}

	// Custom Sort Comparator for attribute type
	class TypeComparator implements Comparator<Story> 
	{
		public int compare(Story lhs, Story rhs)
		{
			// Case-insensitive, so "News" and "news" sort next to each other; a null attributes
			// value on lhs would throw.
			return lhs.getAttributes().compareToIgnoreCase(rhs.getAttributes());

		}
	}
}
