/*
 * Builds and renders a football team statistics table: one header row followed by a row per team
 * stat, each showing the stat's description, the team's value and the opponent's value.
 * updateAvailableItems collects the stats from the single cached story, sorts them by key, adds a
 * no-data row when there are none and then puts the header at index 0 before ads are inserted.
 * getView draws stat rows and the header and leaves every other item to SportsAdapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.SportsTeamStat;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballStatsTeamAdapter  extends SportsAdapter {
	private static final String ACTION_STATS_HDR =  "ActionStatsHeader";
	private static final String TAG = "mpp:FootballStatsTeamAdapter";
	
	public FootballStatsTeamAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent,noItemsStringId,BUCKET_BY_NONE);
		
	}	

    /**
     * One view type for every row, so getView checks convertView's id before reusing it.
     */
    @Override 
    public int getItemViewType(int position) {
		return SPORT_STATS_VIEW;
    }

	/**
	 * Only ad rows with a non-empty click URL are clickable; every other row reports itself
	 * disabled.
	 */
	@Override
    public boolean isEnabled(int position) {
		
		Object item = getItem(position);
		if (item instanceof AdvertisingCache.AdvertisingItem) {
			AdvertisingCache.AdvertisingItem ai = (AdvertisingCache.AdvertisingItem) item;
			return (ai.AdImageClickUrl.length() > 0);
		}
		return false;
	}
    
    
	@Override
	public void updateAvailableItems(boolean bRefreshData,boolean bInsertAds) {

		

		// Ads in the old list are kept only on a refresh; otherwise mAds stays empty and insertAds
		// runs only if bInsertAds is set.
		mAds.clear();
		if( bRefreshData )
		{

			for (Object item : mItems) {
				if (item instanceof AdvertisingCache.AdvertisingItem)
					mAds.add((AdvertisingCache.AdvertisingItem) item);
			}
		}
		
		
	
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mDateSelector = 0;
		
		mItems.clear();
	
		Diagnostics.d(TAG,"update Available items:" + mBookmarkId);
		
		
		if( mItemsCache != null )
		{
			ArrayList<Story> items = mItemsCache.getItems();
			Story story = null;
			// Stats are read only when the cache holds exactly one story; otherwise the list ends
			// up with just the header and no-data rows.
			if( items.size() == 1 )
			{
				story = items.get(0);
				
			}
			if( story != null )
			{
				
				FootballTeam team = (FootballTeam) story.getSportsContent();
				if( team != null )
				{
					int count = team.getTeamStatsCount();
					for( int i=0 ; i< count ; i++ )
					{
						SportsTeamStat stat = team.getTeamStat(i);
						if (stat != null)
							mItems.add(stat);

					}
					
					
				}
			}
		}
		
		
		
		Diagnostics.d(TAG,"update Available items:" + mItems.size());
		
		
	
		// Counts only stat rows, taken before the no-data and header rows are added.
		mContentItemCount = mItems.size();

		
		// Sorting runs before the header and no-data rows go in, since StatsComparator casts every
		// element to SportsTeamStat.
		if( mItems.size() == 0 )
			onEmptyBookmarkItem();
		else
			Collections.sort(mItems,new StatsComparator());

		if( mItems.size() == 0 )
		{
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA,  mContext.getResources().getString(mNoItemsStringId),-1);
			mItems.add(actionNoData);
		}

		ListActionItem statsHeader = new ListActionItem(mBookmarkId, ACTION_STATS_HDR, "",-1);
		// The header is added in every case, so an empty result shows the header above the no-data
		// row.
		mItems.add(0,statsHeader);
		
		if (mAds.size() > 0 || bInsertAds)
			insertAds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View newView = null;

		Object item = getItem(position);
		if( item == null )
		{
			Diagnostics.e(TAG, "item at position [" + position + " ] is NULL");
		}
		if( item instanceof SportsTeamStat )
		{
			// A recycled row is reused only when its id matches the stat row id; one row layout
			// serves every stat key.
			if( convertView != null && convertView.getId() == R.id.team_stats_item)
				newView = convertView;
			else
				newView = mLayoutInflater.inflate(R.layout.football_ts_item,null);
			
			SportsTeamStat sItem = (SportsTeamStat) item;
			
			TextView tView = (TextView) newView.findViewById(R.id.stat_name);
			tView.setText(FootballTeam.getStatDesc(sItem.key));
			
			TextView tTeamStat = (TextView) newView.findViewById(R.id.team_stat);
			tTeamStat.setText(sItem.value);
			
			TextView tOpponentStat = (TextView) newView.findViewById(R.id.opponent_stat);
			tOpponentStat.setText(sItem.opponentvalue);
			
		}
		else if (item instanceof ListActionItem)
		{
			ListActionItem aItem = (ListActionItem) item;
			if( aItem.Id.equals(ACTION_STATS_HDR))
			{
				// Only a freshly inflated header gets the tinted background, alpha 80 of 255; a
				// reused header keeps the one it got when inflated.
				if( convertView != null && convertView.getId() == R.id.team_stats_layout)
					newView = convertView;
				else
				{
					newView = LayoutInflater.from(mContext).inflate(R.layout.football_ts_header,null);
	                	
			
					ColorDrawable bkDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.color_football_section_background));
					bkDrawable.setAlpha(80);
					newView.setBackgroundDrawable(bkDrawable);
				}
			}
		}
		

		if (newView == null)
			newView = super.getView(position, convertView, parent);
		return newView;
	}

	
	/**
	 * Orders stats by key ascending only. Collections.sort is stable, so stats with equal keys
	 * keep the order the team returned them in.
	 */
	class StatsComparator implements Comparator<Object> {
		
		public int compare(Object lhs, Object rhs) {
			SportsTeamStat stat1 = (SportsTeamStat) lhs;
			SportsTeamStat stat2 = (SportsTeamStat) rhs;
			
			
			if (stat1.key < stat2.key)
				return -1;
			else if (stat1.key > stat2.key)
				return 1;
			else
			{
				
				return 0;
			}
		}
	}


}
