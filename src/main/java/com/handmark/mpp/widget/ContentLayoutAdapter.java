/*
 * Maps one flat list of positions onto up to two child items adapters plus the folder rows. The
 * rows run in this order: the page's own stories (mItemsCount rows), then the folder rows, with
 * the expanded folder's stories (mExpandedCount rows) placed right after that folder's row. The
 * two counts are cached copies of the child adapters' counts. refreshAdapterOffsets must run after
 * either child changes its rows, or the position arithmetic will go stale. getItem, isEnabled,
 * getItemViewType and getView all send a position either to a child adapter, shifted to that
 * child's own index, or to a folder row built here.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkComparator;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The rows of one content page: the page's own stories first, through the items adapter its
 * folder calls for, then a row for each sub-folder. A sub-folder row either opens the folder in
 * a ContentSubActivity or, where the navigator expands folders in place, is toggled to list that
 * folder's stories right under it; one folder is expanded at a time.
 */
public class ContentLayoutAdapter extends BaseAdapter
{
	private static final String TAG = "mpp:ContentLayoutAdapter";

	/**
	 * Row type of the sub-folder rows; the items adapters use the types 0 to 30.
	 */
	private static final int GROUP_VIEW = 31;

	private final Context mContext;
	private final String mContentId;
	private final boolean mInitialAd;
	private final LayoutInflater mLayoutInflater;
	/**
	 * Null when the page is a folder holding only sub-folders; every use checks for null first.
	 */
	private BaseItemsAdapter mItemsAdapter = null;
	private final ArrayList<GroupListItem> mGroups = new ArrayList<GroupListItem>();
	/**
	 * Index into mGroups of the expanded folder, -1 when none is.
	 */
	private int mExpandedGroup = -1;
	/**
	 * Null when no folder is expanded. It can also be null while mExpandedGroup is set, when no
	 * adapter could be created for that folder; the folder then shows zero story rows.
	 */
	private BaseItemsAdapter mExpandedAdapter = null;
	/**
	 * Cached child counts used by all position arithmetic; they are refreshed only by
	 * refreshAdapterOffsets.
	 */
	private int mItemsCount = 0;
	private int mExpandedCount = 0;

	public ContentLayoutAdapter(Context context, String contentId, boolean initialAd)
	{
		mContext = context;
		mContentId = contentId;
		mInitialAd = initialAd;
		mLayoutInflater = LayoutInflater.from(context);

		// A feed page lists that feed's stories. A folder lists stories only when it holds feeds
		// (or custom content); a folder of folders lists just its sub-folders.
		if (contentId.startsWith("F"))
			mItemsAdapter = new NewsItems1Adapter(context, contentId, this, 0);
		else
		{
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(contentId);
			if (bookmark != null && (bookmark.feedsExist() || bookmark.isCustom()))
				mItemsAdapter = BaseItemsAdapter.createItemsAdapter(context, this, bookmark);
		}
		// Builds the folder rows and fills the cached counts; until it runs, getCount is 0.
		initAdapter();
	}

	public String getContentId()
	{
		return mContentId;
	}

	/**
	 * The folder whose stories are in front: the expanded one, else the page's own.
	 */
	public String getItemsBookmark()
	{
		BaseItemsAdapter adapter = getCurrentItemsAdapter();
		return (adapter != null) ? adapter.getBookmarkId() : mContentId;
	}

	/**
	 * The row of the expanded folder, or 0, where the page's own stories start.
	 */
	public int getCurrentItemPos()
	{
		return (mExpandedGroup != -1) ? getGroupRow(mExpandedGroup) : 0;
	}

	public int getItemsCount()
	{
		return mItemsCount + mExpandedCount;
	}

	/**
	 * Rebuilds every row from the caches; the expanded folder stays expanded while it exists.
	 */
	public void initAdapter()
	{
		if (mItemsAdapter != null)
			mItemsAdapter.updateAvailableItems(false, mInitialAd);

		// The expanded folder is remembered by id before the list is cleared, because the rebuilt,
		// re-sorted list may put it at a different index.
		String expandedId = (mExpandedGroup != -1) ? mGroups.get(mExpandedGroup).getId() : "";
		mGroups.clear();
		mExpandedGroup = -1;
		if (!mContentId.startsWith("F"))
		{
			ArrayList<Bookmark> bookmarks = GroupDataCache.getInstance().getChildBookmarks(mContentId);
			Collections.sort(bookmarks, new BookmarkComparator());
			for (Bookmark b : bookmarks)
			{
				// Only folders with content, or custom folders, get a row; the rest are skipped
				// and take no position.
				if (b.getContent().length() > 0 || b.isCustom())
				{
					GroupListItem gItem = new GroupListItem(b.Id, b.Label);
					if (b.Id.equals(expandedId))
					{
						gItem.Expanded = true;
						// The index is the size before the add, which is the index this folder is
						// about to take.
						mExpandedGroup = mGroups.size();
					}
					mGroups.add(gItem);
				}
			}
		}
		// If the expanded folder is gone after the rebuild, its stories are dropped. Otherwise
		// they are reloaded so their count matches the caches.
		if (mExpandedGroup == -1)
			mExpandedAdapter = null;
		else if (mExpandedAdapter != null)
			mExpandedAdapter.updateAvailableItems(false, false);

		refreshAdapterOffsets();
	}

	/**
	 * Reloads the stories after the caches changed, keeping the ads in place. False when nothing
	 * is left to show.
	 */
	public boolean refreshItemAdapter()
	{
		int oldCount = getCount();
		if (mItemsAdapter != null)
			mItemsAdapter.updateAvailableItems(true, false);
		if (mExpandedAdapter != null)
			mExpandedAdapter.updateAvailableItems(true, false);
		refreshAdapterOffsets();
		// True if any rows remain, or if the count changed. For example, 5 rows going to 0 returns
		// true, while 0 staying at 0 returns false.
		return getCount() > 0 || getCount() != oldCount;
	}

	/**
	 * Takes up the items adapters' row counts again, after either of them changed its rows.
	 */
	public void refreshAdapterOffsets()
	{
		mItemsCount = (mItemsAdapter != null) ? mItemsAdapter.getCount() : 0;
		mExpandedCount = (mExpandedAdapter != null) ? mExpandedAdapter.getCount() : 0;
	}

	/**
	 * Both children get their ads first, then the counts are refreshed and only then are observers
	 * told, so the redraw sees the new row count.
	 */
	public void insertAds()
	{
		if (mItemsAdapter != null)
			mItemsAdapter.insertAds();
		if (mExpandedAdapter != null)
			mExpandedAdapter.insertAds();
		refreshAdapterOffsets();
		notifyDataSetChanged();
	}

	/**
	 * Asks for the stories in front again once their cache has gone stale.
	 */
	public void onCheckStaleData()
	{
		BaseItemsAdapter adapter = getCurrentItemsAdapter();
		if (adapter != null && mContext instanceof BaseItemListActivity)
		{
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(adapter.getBookmarkId());
			if (bItem != null && bItem.isStale())
			{
				Diagnostics.d(TAG, "stale: " + bItem.Id);
				((BaseItemListActivity) mContext).getMoreStories(bItem.Id);
			}
		}
	}

	/**
	 * Expands the folder on the given row, or collapses it when it is the expanded one. Returns
	 * the folder's row to scroll to after expanding, else -1.
	 */
	public int ToggleGroupItem(int position)
	{
		Object item = getItem(position);
		if (!(item instanceof GroupListItem))
			return -1;

		// Identity of the GroupListItem from getItem, so this is the folder's index in mGroups.
		int index = mGroups.indexOf(item);
		// Clicking the expanded folder gives false here and only collapses it; clicking any other
		// folder collapses the current one and expands the new one.
		boolean expand = (index != mExpandedGroup);
		// Collapsing first keeps at most one folder expanded at any time.
		if (mExpandedGroup != -1)
			mGroups.get(mExpandedGroup).Expanded = false;
		mExpandedGroup = -1;
		mExpandedAdapter = null;

		int row = -1;
		if (expand)
		{
			GroupListItem gItem = mGroups.get(index);
			mExpandedAdapter = BaseItemsAdapter.createItemsAdapter(mContext, this, gItem.getId());
			if (mExpandedAdapter != null)
				mExpandedAdapter.updateAvailableItems(false, false);
			gItem.Expanded = true;
			mExpandedGroup = index;
			// This is computed after mExpandedGroup is set to index. getGroupRow only adds the
			// expanded count for a folder after the expanded one, so the still-stale
			// mExpandedCount has no effect on this row.
			row = getGroupRow(index);
		}
		// The counts must be refreshed before notifying, so the list sees the new folder's story
		// rows.
		refreshAdapterOffsets();
		notifyDataSetChanged();
		return row;
	}

	public boolean onItemClicked(Object item)
	{
		BaseItemsAdapter adapter = getItemsAdapterOf(item);
		return (adapter != null) && adapter.onItemClicked(item);
	}

	/**
	 * Without an item (the options menu) the stories in front handle the menu item.
	 */
	public boolean onMenuItemSelected(MenuItem menuItem, Object item)
	{
		BaseItemsAdapter adapter = (item != null) ? getItemsAdapterOf(item) : getCurrentItemsAdapter();
		return (adapter != null) && adapter.onMenuItemSelected(menuItem, item);
	}

	public boolean usesCustomSort()
	{
		BaseItemsAdapter adapter = getCurrentItemsAdapter();
		return (adapter != null) && adapter.usesCustomSort();
	}

	public String getItemsOrder()
	{
		BaseItemsAdapter adapter = getCurrentItemsAdapter();
		return (adapter != null) ? adapter.getItemsOrder() : "";
	}

	public boolean providesContainerSettings()
	{
		return (mItemsAdapter != null) && mItemsAdapter.providesContainerSettings();
	}

	public void configureContainer(ViewGroup container)
	{
		if (mItemsAdapter != null)
			mItemsAdapter.configureContainer(container);
	}

	public boolean usesListItemDivider()
	{
		return (mItemsAdapter == null) || mItemsAdapter.usesListItemDivider();
	}

	@Override
	public int getCount()
	{
		return mItemsCount + mGroups.size() + mExpandedCount;
	}

	/**
	 * Null for positions out of range, such as -1.
	 */
	@Override
	public Object getItem(int position)
	{
		// Example: 3 own stories, 4 folders, folder 1 expanded with 2 stories. Position 6 becomes
		// 3 after the own stories. At folder 0 it becomes 2, at folder 1 it becomes 1, and 1 < 2
		// returns expanded story 1.
		if (position < 0)
			return null;
		if (position < mItemsCount)
			return mItemsAdapter.getItem(position);
		position -= mItemsCount;
		// Each folder uses one position for its own row. After the expanded folder, its stories
		// use the next mExpandedCount positions.
		for (int i = 0; i < mGroups.size(); i++)
		{
			if (position == 0)
				return mGroups.get(i);
			position--;
			if (i == mExpandedGroup)
			{
				if (position < mExpandedCount)
					return mExpandedAdapter.getItem(position);
				position -= mExpandedCount;
			}
		}
		// Reached for positions at or past getCount.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		if (position < 0)
			return false;
		if (position < mItemsCount)
			return mItemsAdapter.isEnabled(position);
		int expandedStart = getExpandedStart();
		if (expandedStart != -1 && position >= expandedStart && position < expandedStart + mExpandedCount)
			return mExpandedAdapter.isEnabled(position - expandedStart);
		// What is left is a folder row, which is enabled, or a position past the end, which is
		// not.
		return getItem(position) != null;
	}

	@Override
	public int getViewTypeCount()
	{
		// There are 32 types, 0 to 31; the child adapters' row types must stay below GROUP_VIEW so
		// they don't clash with folder rows.
		return GROUP_VIEW + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		if (position < mItemsCount)
			return mItemsAdapter.getItemViewType(position);
		// In the example above (3 stories, folder 1 expanded with 2), the expanded start is 5, so
		// rows 5 and 6 go to the expanded adapter, with local positions 0 and 1.
		int expandedStart = getExpandedStart();
		if (expandedStart != -1 && position >= expandedStart && position < expandedStart + mExpandedCount)
			return mExpandedAdapter.getItemViewType(position - expandedStart);
		return GROUP_VIEW;
	}

	/**
	 * Story rows are built by their items adapter, with the position inside that adapter and the
	 * page's own parent view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (position < mItemsCount)
			return mItemsAdapter.getView(position, convertView, parent);
		int expandedStart = getExpandedStart();
		if (expandedStart != -1 && position >= expandedStart && position < expandedStart + mExpandedCount)
			return mExpandedAdapter.getView(position - expandedStart, convertView, parent);

		// Only folder rows reach this point. The list view recycles a convertView only within the
		// same row type, so a non-null one here is always a folder row.
		GroupListItem gItem = (GroupListItem) getItem(position);
		View newView = (convertView != null) ? convertView : mLayoutInflater.inflate(R.layout.group_list_item, null);
		TextView tView = (TextView) newView.findViewById(R.id.group_title);
		tView.setText(gItem.getLabel());
		ImageView iView = (ImageView) newView.findViewById(R.id.group_image);
		View imageLayout = newView.findViewById(R.id.group_image_layout);
		// A non-positive icon id hides the whole image area rather than leaving an empty image.
		if (gItem.getIconResourceId() > 0)
		{
			iView.setImageResource(gItem.getIconResourceId());
			imageLayout.setVisibility(View.VISIBLE);
		}
		else
			imageLayout.setVisibility(View.GONE);
		return newView;
	}

	private BaseItemsAdapter getCurrentItemsAdapter()
	{
		return (mExpandedAdapter != null) ? mExpandedAdapter : mItemsAdapter;
	}

	private BaseItemsAdapter getItemsAdapterOf(Object item)
	{
		// Items are matched by identity. The expanded adapter is checked first, and each check
		// scans that adapter's rows one by one.
		if (mExpandedAdapter != null && contains(mExpandedAdapter, item))
			return mExpandedAdapter;
		if (mItemsAdapter != null && contains(mItemsAdapter, item))
			return mItemsAdapter;
		return null;
	}

	private static boolean contains(BaseItemsAdapter adapter, Object item)
	{
		int count = adapter.getCount();
		for (int i = 0; i < count; i++)
		{
			if (adapter.getItem(i) == item)
				return true;
		}
		return false;
	}

	/**
	 * The folder's row is the own stories plus one row per earlier folder, plus the expanded
	 * stories when the expanded folder comes earlier. Example: 3 stories, folder 1 expanded with 2
	 * stories, index 2 gives 3 + 2 + 2 = 7.
	 */
	private int getGroupRow(int index)
	{
		int row = mItemsCount + index;
		if (mExpandedGroup != -1 && mExpandedGroup < index)
			row += mExpandedCount;
		return row;
	}

	/**
	 * The first row of the expanded folder's stories, -1 when no folder is expanded.
	 */
	private int getExpandedStart()
	{
		return (mExpandedAdapter != null) ? getGroupRow(mExpandedGroup) + 1 : -1;
	}
}
