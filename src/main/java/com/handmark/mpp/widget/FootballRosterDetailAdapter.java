/*
 * Rebuilds a team's players in the exact order of a comma-separated ID string given at
 * construction, like the one FootballRosterAdapter builds. Each player is shown as a
 * FootballRosterView bound to the team story.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;

public class FootballRosterDetailAdapter extends BaseItemsAdapter {
	private static final String TAG = "mpp:FootballRosterDetailAdapter";

	/**
	 * Set only when the cache holds exactly one story; getView hands it to each player view.
	 */
	private Story mStory;

	public FootballRosterDetailAdapter(Context ctx, String bookmarkId, String itemsOrder) {
		super(ctx, bookmarkId, null, 0);
		this.updateAvailableItems(itemsOrder, false);
	}
	
	/**
	 * Returns 0 when the item is not in the list, the same value as for the first item.
	 */
	public int getItemPosition(Story item) {
		int position=0;
		if (mItems.contains(item)) {
			position=mItems.indexOf(item);
		}
		return position;
	}

	public void updateAvailableItems(String itemsOrder, boolean bInsertAds) {
	    mAds.clear();
		mItems.clear();
		// With no order string or no cache, the base update runs instead.
		if (itemsOrder == null || itemsOrder.length() == 0 || mItemsCache == null) {
			super.updateAvailableItems(false, bInsertAds);
			return;
		}
		
		ArrayList<Story> items = mItemsCache.getItems();
		if (items.size() == 1) {
			mStory = items.get(0);
		}
		if (mStory != null) {
			FootballTeam team = (FootballTeam)mStory.getSportsContent();
			if (team != null) {
				// IDs that resolve to no player, or to a player without a name, are skipped, so
				// the list can be shorter than the ID string.
				String[] itemids = itemsOrder.split(",");
				
				for (String id : itemids) {
					FootballPlayer player = (FootballPlayer)team.getPlayerById(id);
			
					if (player != null && player.getFullName().length() > 0) {
						mItems.add(player);
					}
				}	
			}
		}
		Diagnostics.d(TAG, "update Available items:" + mItems.size());

		if (mItems.size() == 0) {
			onEmptyBookmarkItem();
		}
	}
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position,View convertView,ViewGroup parent) {
		Object item = getItem(position);
		ItemView newView = null;
		if (item == null) {
			Diagnostics.e(TAG, "Item is null at position:" + position);
		} else if (item instanceof FootballPlayer) {
			if (convertView != null && convertView instanceof FootballRosterView) {
				newView = (FootballRosterView)convertView;
			}
			else {
				newView = new FootballRosterView(mContext);
			}
			newView.setNewsItem(mStory);
			((FootballRosterView)newView).setItem(item);
			// Each view gets its position and the total player count.
			newView.initialize(mBookmarkId, "",position,mItems.size());
		}
		
		return newView;
	}

    
}
