/*
 * Mirrors the items of a NavigatorAdapter, one page per item, and builds each page as a list, grid
 * or linear content layout chosen from the bookmark's items viewer setting. When the navigator is
 * empty it shows a single page for the navigator's own bookmark. The items are filled in the
 * constructor and change only when updateAvailableItems is called. That method does not notify
 * observers; notifyOnChanged does.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;

public class ContentAdapter extends BaseCustomListAdapter 
{
	private static final String TAG = "mpp:ContentAdapter";
	
	private Context mContext = null;
	private NavigatorAdapter mNavAdapter = null;
	
	public ContentAdapter(Context ctx, NavigatorAdapter navAdapter) 
	{
		mContext = ctx;
		mNavAdapter = navAdapter;
		updateAvailableItems();
	}
	
	/**
	 * Returns 0 both for the first item and when no item has that id, so an unknown id selects the
	 * first page.
	 */
	public int getCategoryIndex(String catID) 
	{
		int count = mItems.size();
		for (int i = 0; i < count; ++i)
		{
			String itemcatID = getBookMarkId(i);
			if (itemcatID.equals(catID))
				return i;
		}
		return 0;
	}

	public String getBookMarkId(int position) 
	{
		Object o = getItem(position);
		if (o instanceof com.handmark.mpp.data.Bookmark)
			return ((com.handmark.mpp.data.Bookmark) o).Id;
		else if (o instanceof com.handmark.mpp.data.Feed)
			return ((com.handmark.mpp.data.Feed) o).Id;
		
		// Items that are neither a bookmark nor a feed get an empty id.
		return "";
	}
	
	/**
	 * Ads on these pages are enabled only for navigator layouts 1 and 2.
	 */
	private boolean supportsAdOnFolderOnlyView()
	{
		int nNavigator = AppSettings.getInstance().navigator_layout();
		switch (nNavigator) {
		case 1:
		case 2:
			return true;
		default:
			return false;
		}
	}

	public void updateAvailableItems() 
	{
		mItems.clear();
		
		if (mNavAdapter != null)
		{
			// An empty navigator still yields one page when its bookmark id resolves; otherwise
			// the adapter ends up with no items.
			if (mNavAdapter.isEmpty())
			{
				String id = mNavAdapter.getBookmarkId();
				Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(id);
				if (bookmark != null)
					mItems.add(bookmark);
			} 
			else 
			{
				int count = mNavAdapter.getCount();
				for (int i = 0; i < count; ++i)
					mItems.add(mNavAdapter.getItem(i));
			}
		}
	}
	
	/**
	 * Calls onChanged on each registered observer directly, in list order; a null observer list
	 * does nothing.
	 */
	public void notifyOnChanged() 
	{
		if(observers!=null)
		{
			int count = observers.size();
			for(int i=0; i< count; ++i)
			{
				DataSetObserver ob = observers.get(i);
				ob.onChanged();
			}
		}
	}

	@Override
	public int getViewTypeCount() { return 1; }

	@Override
	public int getItemViewType(int position) { return 0; }


	@Override
	public int getCount() { return mItems.size(); }

	@Override
	public Object getItem(int position) 
	{
		if(position < 0 || position >= mItems.size())
			return null;
		
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Object o = getItem(position);
		
		String contentId = "";
		Bookmark bookmark = null;
		View newView = null;
		
		if (o instanceof com.handmark.mpp.data.Bookmark) 
		{
			bookmark = (Bookmark) getItem(position);
			contentId = bookmark.Id;
		}
		else if (o instanceof com.handmark.mpp.data.Feed)
		{
			Feed feed = ((com.handmark.mpp.data.Feed) o);
			contentId = feed.Id;
		}
		

		// Feeds, and bookmarks without feeds, keep viewer 0 and so always get a list layout.
		int newsItemsViewer = 0;
		if (bookmark != null) 
		{
			if (bookmark.feedsExist()) 
				newsItemsViewer = bookmark.itemsviewer_layout();
		}
		
		boolean bInitializeAd = supportsAdOnFolderOnlyView();

		switch (newsItemsViewer) 
		{
			case 0:
			case 1:
			case 3:
			case 7:
				
				ContentListLayout listView;
				// A recycled view is reused only when it is already the needed layout class;
				// initialize then rebinds it to this page's content id.
				if(convertView == null || !(convertView instanceof ContentListLayout))
					listView = new ContentListLayout(mContext);
				else
					listView = (ContentListLayout) convertView;
				
				listView.initialize(contentId, bInitializeAd);
				
				listView.invalidateViews();
				newView = listView;
				break;
				
			case 2:
			case 4:
			case 6:
				
				ContentGridLayout gridView;
				if(convertView == null || !(convertView instanceof ContentGridLayout))
					gridView = new ContentGridLayout(mContext);
				else gridView = (ContentGridLayout) convertView;
				
				gridView.initialize(contentId, bInitializeAd);
				
				gridView.invalidateViews();
				newView = gridView;
				break;
				
			// The linear layout is always initialized without an ad, whatever the navigator
			// layout.
			case 5:
				
				ContentLinearLayout genLayout;
				if(convertView == null || !(convertView instanceof ContentLinearLayout))
					genLayout = new ContentLinearLayout(mContext);
				else genLayout = (ContentLinearLayout) convertView;

				genLayout.initialize(contentId, false);
				
				genLayout.invalidateViews();
				newView = genLayout;
				break;
				
			// Unknown viewer codes are logged and a null view is returned.
			default:
				Diagnostics.e(TAG, "UNKNOWN ItemsViewer!");
				break;
		}
		
		return newView;
	}

}
