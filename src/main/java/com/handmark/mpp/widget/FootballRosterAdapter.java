/*
 * Lists the named players of the one cached team story, sorted by jersey number, and opens a
 * detail viewer when a row is tapped. updateAvailableItems fills and sorts mItems, or adds a
 * no-data row when no player qualifies. getItemsOrder turns the sorted players into a
 * comma-separated ID string. onItemClicked passes that string to the viewer as ITEMS_ORDER, with
 * FootballRosterDetailAdapter as the adapter, so the viewer can rebuild the same order.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsProperty;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballRosterAdapter extends BaseItemsAdapter {
	private static final String TAG = "mpp:FootballRosterAdapter";

	public FootballRosterAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringid) {
		super(ctx, bookmarkId,parent,noItemsStringid);
	}
	@Override
	public int getItemViewType(int position) {
		return SPORT_ROSTER_VIEW;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row is enabled; onItemClicked still starts the viewer for a non-player row, just
		// without the player extras.
		return true;
	}
	
	@Override
	public boolean isCustomAdapter() {
		return true;
	}
	@Override
	public boolean usesCustomSort() {
		return true;
	}
	@Override
	public String getItemsOrder() {
		// Example: players with IDs 12 and 7 give "12,7" after the trailing comma is trimmed; the
		// result is empty when the list holds no players.
		StringBuilder customSortOrder = new StringBuilder();
		for (Object item : mItems) {
			if (item instanceof FootballPlayer) {
				FootballPlayer player = (FootballPlayer)item;
				customSortOrder.append(player.getID()).append(",");
			}
		}
		if (customSortOrder.length() > 0) {
			customSortOrder.setLength(customSortOrder.length() - 1);
		}
		return customSortOrder.toString();
	}
	
	@Override
	public boolean onItemClicked(Object item)
	{
		Intent intent = new Intent(mContext, ItemViewerActivity.class);
		if (item instanceof FootballPlayer) {
			intent.putExtra("BOOKMARK_ID", mBookmarkId);
			intent.putExtra("CUSTOMADAPTER", FootballRosterDetailAdapter.class.getName());
			// Subtracting mFirstContentItemIndex turns the list index into an index among content
			// items.
			intent.putExtra("ITEMPOSITION", getItemPosition(item)-mFirstContentItemIndex);
			ArrayList<Story> items = mItemsCache.getItems();
			if (items.size() == 1) {
				Story story = items.get(0);
				if (story != null) {
					intent.putExtra("STORY_ID", story.Id);
				}
			}
		}

		// ITEMS_ORDER is omitted when the list holds no players.
		if (this.getItemsOrder().length() > 0) {
			intent.putExtra("ITEMS_ORDER", this.getItemsOrder());
		}
		mContext.startActivity(intent);
		return true;
	}
	@Override
	public void updateAvailableItems(boolean bRefreshData,boolean bInsertAds) {
	    mAds.clear();
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;

		mItems.clear();
	    Diagnostics.d(TAG,"update Available items:" + mBookmarkId);
	    
	    if (mItemsCache != null) {
	    	ArrayList<Story> items = mItemsCache.getItems();
	    	Story story = null;
	    	if (items.size() == 1) {
	    		story = items.get(0);
	    	}
	    	if (story != null) {
		    	FootballTeam team = (FootballTeam)story.getSportsContent();
		    	if (team != null) {
		    		int count = team.getPlayersCount();
		    		for (int i=0; i  < count; ++i) {
		    			FootballPlayer player = (FootballPlayer)team.getPlayerByPosition(i);
		    			// Players with an empty full name are left out of the list.
		    			if (player != null && player.getFullName().length() > 0) {
		    				mItems.add(player);
		    			}
		    		}
		    	}
	    	}
	    }
	    Diagnostics.d(TAG,"update Available items:" + mItems.size());
	    
	    mContentItemCount = mItems.size();
	    // Sorting only runs when there are players; an empty list gets the empty-bookmark handling
	    // and then the no-data row.
	    if (mItems.size() == 0) {
	    	onEmptyBookmarkItem();
	    } else 
	    	Collections.sort(mItems, new JerseyComparator());

	    if (mItems.size() == 0) {
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA, mContext.getResources().getString(this.mNoItemsStringId),-1);
		    mItems.add(actionNoData);
	    }
	    if (mAds.size() > 0 || bInsertAds) {
	    	insertAds();
	    }
	}
	@Override
	public View getView(int position,View convertView,ViewGroup parent)
	{
		View newView = null;
		Object item = getItem(position);
		if (item == null) {
			Diagnostics.e(TAG, "item at position [" + position + " ] is NULL");
		}
		if (item instanceof FootballPlayer) {
			if (convertView != null && convertView.getId() == R.id.roster_item_layout) {
				newView = convertView;
			}
			else {
				newView = mLayoutInflater.inflate(R.layout.football_roster_item , null );
			}
			FootballPlayer player = (FootballPlayer)item;
			TextView tView = (TextView)newView.findViewById(R.id.name);
			// With a uniform number the row reads like "#12 " followed by the full name; without
			// one, only the name.
			SportsProperty prop =player.getProperty(Player.uniform_number);
			if (prop != null) {
				tView.setText("#" + prop.mvalue + " " + player.getFullName());
			} else {
				tView.setText(player.getFullName());
			}
			
			TextView positionView = (TextView)newView.findViewById(R.id.position);
			positionView.setText(player.getPositionDesc(mContext, player.getPlayerPosition()));
		}
		if (newView == null) {
			newView = super.getView(position, convertView, parent);
		}
		
		return newView;
	}
	
	/**
	 * Items that are not players, or players with an empty uniform number, count as 9999, so
	 * numbered players sort ahead of them.
	 */
	class JerseyComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			int number1 = 9999;
			int number2 = 9999;
			if (lhs instanceof FootballPlayer) {
				FootballPlayer p = (FootballPlayer)lhs;
				
				String jerseynum = p.getPropertyValue(Player.uniform_number);
				if (jerseynum.length() > 0) {
					number1 = Utils.ParseInteger(jerseynum);
				}
			}

			if (rhs instanceof FootballPlayer) {
				FootballPlayer p = (FootballPlayer)rhs;
				
				String jerseynum = p.getPropertyValue(Player.uniform_number);
				if (jerseynum.length() > 0) {
					number2 = Utils.ParseInteger(jerseynum);
				}
			}
			// Example: jerseys 7 and 12 give -1, so 7 comes first; equal numbers give 0.
			return (number1 < number2) ? -1 : (number1 > number2 ? 1 : 0 );
		}
		
	}
}
