/*
 * Builds and renders a per-player football statistics list split into three selectable sections:
 * offense, defense and special teams. updateAvailableItems reads the single cached story and
 * routes each player's stat groups into one of three DateBucket lists by stat key. It sorts each
 * list with StatsComparator, then splices a title row and a column-header row in front of every
 * run of equal keys. The visible list in mItems is a selector row followed by the items of the
 * bucket at mDatePosition, with ads inserted afterwards. getView turns stat groups into row
 * layouts chosen by key and header action items into matching header layouts, and hands every
 * other item to SportsAdapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballStatsPlayerAdapter  extends SportsAdapter {
	/**
	 * Ids of the column-header action items spliced into the buckets; getView matches
	 * ListActionItem.Id against these strings to pick a header layout, so each must stay distinct
	 * from the others.
	 */
	private static final String ACTION_PASSING_HDR =  "ActionPassingHeader";
	private static final String ACTION_RUSHING_HDR =  "ActionRushingHeader";
	private static final String ACTION_RECEIVING_HDR =  "ActionfReceivingHeader";
	private static final String ACTION_TACKLES_HDR =  "ActionTacklesHeader";
	private static final String ACTION_INTERCEPTIONS_HDR =  "ActionInterceptionsHeader";
	private static final String ACTION_PUNTING_HDR =  "ActionPuntingHeader";
	private static final String ACTION_FIELDGOALS_HDR =  "ActionFieldgoalsHeader";
	private static final String ACTION_KICKOFFRETURNS_HDR =  "ActionKickoffReturnsHeader";
	private static final String ACTION_PUNTRETURNS_HDR =  "ActionPuntReturnsHeader";
	
	private static final String TAG = "mpp:FootballStatsPlayerAdapter";
	
	public FootballStatsPlayerAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent,noItemsStringId,BUCKET_BY_NONE);
		
	}	

    /**
     * Every row reports the same view type, so a recycled convertView may come from any kind of
     * row; getView therefore checks convertView's id before reusing it.
     */
    @Override 
    public int getItemViewType(int position) {
		return SPORT_STATS_VIEW;
    }

	/**
	 * Only ad rows whose click URL is non-empty are clickable; every other row, including stat
	 * rows and headers, reports itself disabled.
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
    
    
	/**
	 * Rebuilds mItems from the cached story; with bRefreshData set it also keeps the currently
	 * selected section and the ads present in the old list.
	 */
	@Override
	public void updateAvailableItems(boolean bRefreshData,boolean bInsertAds) {

		// Stays -1 unless a refresh saves the current section, so a rebuild without refresh always
		// falls back to section 0 further down.
		int saveDatePosition = -1;

		// mAds is refilled from the old list only on a refresh; otherwise it stays empty and
		// insertAds runs only when bInsertAds is set.
		mAds.clear();
		if( bRefreshData )
		{
			saveDatePosition = mDatePosition;
			for (Object item : mItems) {
				if (item instanceof AdvertisingCache.AdvertisingItem)
					mAds.add((AdvertisingCache.AdvertisingItem) item);
			}
		}
		
		
		if( mBuckets != null )
			mBuckets.clear();
		
		// The three buckets are recreated on every call, and their order fixes the indexes used by
		// the routing switch below and by mDatePosition.
		mBuckets = new ArrayList<DateBucket>();
		mDatePosition = -1;
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mDateSelector = 0;
		
		mItems.clear();
		Context context = Configuration.getApplicationContext();
		Resources resources = context.getResources();
		mBuckets.add(new DateBucket(resources.getString(R.string.sports_offense),"offense"));
		mBuckets.add(new DateBucket(resources.getString(R.string.sports_defense),"defense"));
		mBuckets.add(new DateBucket(resources.getString(R.string.sports_special_teams),"special-teams"));
		
		
		Diagnostics.d(TAG,"update Available items:" + mBookmarkId);
		
		
		if( mItemsCache != null )
		{
			ArrayList<Story> items = mItemsCache.getItems();
			Story story = null;
			// Data is read only when the cache holds exactly one story; zero or several stories
			// leave all three buckets empty.
			if( items.size() == 1 )
			{
				story = items.get(0);
				
			}
			if( story != null )
			{
				
				// The story's sports content must be a FootballTeam, since it is cast without a
				// check.
				FootballTeam team = (FootballTeam) story.getSportsContent();
				if( team != null )
				{
					int count = team.getPlayersCount();
					for( int i=0 ; i< count ; i++ )
					{
						FootballPlayer player = (FootballPlayer) team.getPlayerByPosition(i);
						// Missing players are skipped; one player can contribute several stat
						// groups, each landing in the bucket for its key.
						if( player == null )
							continue;
						int groupcount = player.getStatGroupCount();
						for( int s=0 ; s < groupcount ; s++ )
						{
							// Groups whose key matches none of the nine cases fall to default and
							// are dropped, so they appear in no section.
							FootballPlayer.StatGroup group = player.getStatGroup(s);
							
							// bucket 0: offense, 1: defense, 2: special teams
							switch(group.key)
							{
								case FootballPlayer.STATS_INTERCEPTIONS:
									mBuckets.get(1).Items.add(group);
									break;
								case FootballPlayer.STATS_TACKLES:
									mBuckets.get(1).Items.add(group);
									break;
								case FootballPlayer.STATS_PASSING:
									mBuckets.get(0).Items.add(group);
									break;
								case FootballPlayer.STATS_RECEIVING:
									mBuckets.get(0).Items.add(group);
									break;
								case FootballPlayer.STATS_RUSHING:
									mBuckets.get(0).Items.add(group);
									break;
								case FootballPlayer.STATS_FIELDGOALS:
									mBuckets.get(2).Items.add(group);
									break;
								case FootballPlayer.STATS_KICKOFFRETURNS:
									mBuckets.get(2).Items.add(group);
									break;
								case FootballPlayer.STATS_PUNTRETURNS:
									mBuckets.get(2).Items.add(group);
									break;
								case FootballPlayer.STATS_PUNTING:
									mBuckets.get(2).Items.add(group);
									break;
								default:
									break;
							}
						}
						

					}
					
					
				}
			}
		}
		// Second pass over each bucket: sort, then splice headers. The sort must come first
		// because StatsComparator casts every element to StatGroup, and the header rows added
		// afterwards are ListActionItems.
		for( DateBucket bucket : mBuckets) {
			
			// Key of the last stat group visited, so headers are added only where the key changes.
			int curStatGroup = -1;
			
			Collections.sort(bucket.Items,new StatsComparator());
			for( int i=0 ; i < bucket.Items.size() ; i++ )
			{
				Object lstItem = bucket.Items.get(i);
				if( lstItem instanceof FootballPlayer.StatGroup)
				{
					FootballPlayer.StatGroup statgroup = (FootballPlayer.StatGroup) lstItem;
				
					// Because the list is sorted by key, each key forms one contiguous run and
					// gets exactly one header pair. Example: [A1, A2, B1] becomes [titleA, colsA,
					// A1, A2, titleB, colsB, B1].
					if( statgroup.key != curStatGroup )
					{
						String strHeader = "";
						String strGroupHeader = "";
						switch( statgroup.key)
						{
							case FootballPlayer.STATS_PASSING:
								strHeader = ACTION_PASSING_HDR;
								strGroupHeader = mContext.getString(R.string.sports_passing);
								break;
							case FootballPlayer.STATS_INTERCEPTIONS:
								strHeader = ACTION_INTERCEPTIONS_HDR;
								strGroupHeader = mContext.getString(R.string.sports_interceptions);
								break;
							// Tackles use the defense section title as their group title.
							case FootballPlayer.STATS_TACKLES:
								strHeader = ACTION_TACKLES_HDR;
								strGroupHeader = mContext.getString(R.string.sports_defense);
								break;
							case FootballPlayer.STATS_RECEIVING:
								strHeader = ACTION_RECEIVING_HDR;
								strGroupHeader = mContext.getString(R.string.sports_receiving);
								break;
							case FootballPlayer.STATS_RUSHING:
								strHeader = ACTION_RUSHING_HDR;
								strGroupHeader = mContext.getString(R.string.sports_rushing);
								break;
							case FootballPlayer.STATS_FIELDGOALS:
								strHeader = ACTION_FIELDGOALS_HDR;
								strGroupHeader = mContext.getString(R.string.sports_field_goals);
								break;
							case FootballPlayer.STATS_KICKOFFRETURNS:
								strHeader = ACTION_KICKOFFRETURNS_HDR;
								strGroupHeader = mContext.getString(R.string.sports_kickoff_returns);
								break;
							case FootballPlayer.STATS_PUNTRETURNS:
								strHeader = ACTION_PUNTRETURNS_HDR;
								strGroupHeader = mContext.getString(R.string.sports_punt_returns);
								break;
							case FootballPlayer.STATS_PUNTING:
								strHeader = ACTION_PUNTING_HDR;
								strGroupHeader = mContext.getString(R.string.sports_punting);
								break;
							default:
								break;
						}
						
						// Both rows are inserted at i, pushing the current group forward; the
						// title goes in first so it ends up above the column header.
						if( strGroupHeader.length() > 0 )
						{
							ListActionItem actionStatsGroup = new ListActionItem("", ACTION_GROUP_HDR, strGroupHeader,-1);
							bucket.Items.add(i,actionStatsGroup);
							// Advancing i past each inserted row keeps i on the same stat group,
							// so it is not revisited, and the loop bound sees the grown list.
							i++;
						}
						if( strHeader.length() > 0 )
						{
							ListActionItem actionStats = new ListActionItem("",strHeader,"",-1);
							bucket.Items.add(i,actionStats);
							i++;
						}
						
					}
					
					curStatGroup = statgroup.key;
				}
				
			}
		}		
		// Restores the section chosen before a refresh only when it is still a valid bucket index;
		// otherwise section 0 is shown.
		if( saveDatePosition != -1 && saveDatePosition < mBuckets.size())
			mDatePosition = saveDatePosition;

		if( mDatePosition == -1)
			mDatePosition = 0;

		// The selector row always comes first, followed by the chosen bucket's items; the other
		// two buckets are kept in mBuckets but not shown.
		ListActionItem dateSelector = new ListActionItem(mBookmarkId, ACTION_DATE_SELECTOR, "",-1);
		mItems.add(dateSelector);
		
		mItems.addAll(mBuckets.get(mDatePosition).Items);
		
		
		Diagnostics.d(TAG,"update Available items:" + mItems.size());
		
		
	
		// This count includes the selector row and every spliced title and column-header row.
		mContentItemCount = mItems.size();

		
		if( mItems.size() == 0 )
			onEmptyBookmarkItem();

		if( mItems.size() == 0 )
		{
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA,  mContext.getResources().getString(mNoItemsStringId),-1);
			mItems.add(actionNoData);
		}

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
		
		// Stat rows: the layout is chosen by key, then the player name and up to five stat values
		// are written into it.
		if( item instanceof FootballPlayer.StatGroup )
		{
			FootballPlayer.StatGroup statgroup = (FootballPlayer.StatGroup) item;
			
			newView = getStatGroupLayoutView(convertView,statgroup);
			TextView tView = (TextView) newView.findViewById(R.id.player_name);
			tView.setText(statgroup.getPlayerName());
			
			// Exactly five value columns, stat_col2 to stat_col6, are written. Columns beyond the
			// group's stat count are set to empty text so a recycled view keeps no old values.
			// Example: three stats fill col2 to col4 and blank col5 and col6; stats past the fifth
			// are not shown.
			for( int i=0 ; i < 5 ; i++ )
			{
				String value = "";
				if( i < statgroup.stats.size() )
					value = statgroup.stats.get(i).value;
				
				int id = 0;
				switch(i)
				{
					case 0:
						id = R.id.stat_col2;
						break;
					case 1:
						id = R.id.stat_col3;
						break;
					case 2:
						id = R.id.stat_col4;
						break;
					case 3:
						id = R.id.stat_col5;
						break;
					case 4:
						id = R.id.stat_col6;
						break;
					default:
						break;
				}
				
				TextView tStatValue = (TextView) newView.findViewById(id);
				tStatValue.setText(value);
			}
		}
		else if (item instanceof ListActionItem)
		{
			ListActionItem aItem = (ListActionItem) item;
			boolean bNewView = false;
			// Each column-header id maps to its own layout. A recycled view is reused only when
			// its id equals the one expected for that header; otherwise the layout is inflated
			// fresh.
			if( aItem.Id.equals(ACTION_TACKLES_HDR))
			{
				if( convertView != null && convertView.getId() == R.id.tackles_stats_layout)
					newView = convertView;
				else
				{
					newView = mLayoutInflater.inflate(R.layout.football_ps_def_tackles_header,null);
					bNewView = true; 
				}
			}
			else if( aItem.Id.equals(ACTION_INTERCEPTIONS_HDR))
			{
				if( convertView != null && convertView.getId() == R.id.interceptions_stats_layout)
					newView = convertView;
				else
				{
					newView = mLayoutInflater.inflate(R.layout.football_ps_def_interceptions_header,null);
					bNewView = true; 
				}
			}
			
	
			else if( aItem.Id.equals(ACTION_PASSING_HDR))
			{
				if( convertView != null && convertView.getId() == R.id.passing_stats_layout)
					newView = convertView;
				else
				{
					newView = mLayoutInflater.inflate(R.layout.football_ps_off_passing_header,null);
					bNewView = true; 
				}
			}
			else if( aItem.Id.equals(ACTION_RECEIVING_HDR))
			{
				if( convertView != null && convertView.getId() == R.id.receiving_stats_layout)
					newView = convertView;
				else
				{
					newView = mLayoutInflater.inflate(R.layout.football_ps_off_receiving_header,null);
					bNewView = true; 
				}
			}
			else if( aItem.Id.equals(ACTION_RUSHING_HDR))
			{
				if( convertView != null && convertView.getId() == R.id.rushing_stats_layout)
					newView = convertView;
				else
				{
					newView = mLayoutInflater.inflate(R.layout.football_ps_off_rushing_header,null);
					bNewView = true; 
				}
			}
			else if( aItem.Id.equals(ACTION_PUNTING_HDR))
			{
				if( convertView != null && convertView.getId() == R.id.punting_stats_layout)
					newView = convertView;
				else
				{
					newView = mLayoutInflater.inflate(R.layout.football_ps_spec_punting_header,null);
					bNewView = true; 
				}
			}
			else if( aItem.Id.equals(ACTION_FIELDGOALS_HDR))
			{
				if( convertView != null && convertView.getId() == R.id.fieldgoals_stats_layout)
					newView = convertView;
				else
				{
					newView = mLayoutInflater.inflate(R.layout.football_ps_spec_field_goals_header,null);
					bNewView = true; 
				}
			}
			else if( aItem.Id.equals(ACTION_KICKOFFRETURNS_HDR))
			{
				if( convertView != null && convertView.getId() == R.id.kickoff_returns_stats_layout)
					newView = convertView;
				else
				{
					newView = mLayoutInflater.inflate(R.layout.football_ps_spec_kickoff_returns_header,null);
					bNewView = true; 
				}
			}
			else if( aItem.Id.equals(ACTION_PUNTRETURNS_HDR))
			{
				if( convertView != null && convertView.getId() == R.id.punt_returns_stats_layout)
					newView = convertView;
				else
				{
					newView = mLayoutInflater.inflate(R.layout.football_ps_spec_punt_returns_header,null);
					bNewView = true; 
				}
			}

			// Only freshly inflated header views get the tinted background; reused ones keep the
			// background they got when first inflated.
			if( bNewView)
			{

				ColorDrawable bkDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.color_football_section_background));
				// Alpha 80 out of 255 draws the section color at about 31% opacity.
				bkDrawable.setAlpha(80);
				newView.setBackgroundDrawable(bkDrawable);
			
			}
	                	
		}


		// Items not handled above, such as the selector, group titles, the no-data row and ads,
		// are drawn by SportsAdapter.
		if (newView == null)
			newView = super.getView(position, convertView, parent);
		return newView;
	}
	
	/**
	 * Returns convertView when its id equals the row id for this key, a newly inflated row layout
	 * otherwise, and null when the key matches none of the cases.
	 */
	View getStatGroupLayoutView(View convertView, FootballPlayer.StatGroup statgroup )
	{
		View newView = null;
		int layoutid = 0;
		int viewid = 0;
		switch( statgroup.key)
		{
		
			case FootballPlayer.STATS_PASSING:
				layoutid = R.layout.football_ps_off_passing_item;
				viewid = R.id.player_stats_layout_passing;
				break;
			case FootballPlayer.STATS_INTERCEPTIONS:
				layoutid = R.layout.football_ps_def_interceptions_item;
				viewid = R.id.player_stats_layout_interceptions;
				break;
			case FootballPlayer.STATS_TACKLES:
				layoutid = R.layout.football_ps_def_tackles_item;
				viewid = R.id.player_stats_layout_tackles;
				break;
			case FootballPlayer.STATS_RECEIVING:
				layoutid = R.layout.football_ps_off_receiving_item;
				viewid = R.id.player_stats_layout_receiving;
				break;
			case FootballPlayer.STATS_RUSHING:
				layoutid = R.layout.football_ps_off_rushing_item;
				viewid = R.id.player_stats_layout_rushing;
				break;
			case FootballPlayer.STATS_FIELDGOALS:
				layoutid = R.layout.football_ps_spec_field_goals_item;
				viewid = R.id.player_stats_layout_field_goals;
				break;
			case FootballPlayer.STATS_KICKOFFRETURNS:
				layoutid = R.layout.football_ps_spec_kickoff_returns_item;
				viewid = R.id.player_stats_layout_kickoff_returns;
				break;
			case FootballPlayer.STATS_PUNTRETURNS:
				layoutid = R.layout.football_ps_spec_punt_returns_item;
				viewid = R.id.player_stats_layout_punt_returns;
				break;
			case FootballPlayer.STATS_PUNTING:
				layoutid = R.layout.football_ps_spec_punting_item;
				viewid = R.id.player_stats_layout_punting;
				break;
			default:
				break;
		}
		
		
		if( convertView != null && convertView.getId() == viewid)
			newView = convertView;
		else if( layoutid != 0)
			newView = mLayoutInflater.inflate(layoutid,null);
		
		return newView;
	}
	
	/**
	 * Orders stat groups by key ascending, then by parsed total descending, then by getAlphaSort
	 * ascending; both arguments must be StatGroups.
	 */
	class StatsComparator implements Comparator<Object> {
		
		public int compare(Object lhs, Object rhs) {
			FootballPlayer.StatGroup group1 = (FootballPlayer.StatGroup) lhs;
			FootballPlayer.StatGroup group2 = (FootballPlayer.StatGroup) rhs;
			
			
			// Keys ascending keep groups of one kind together within a bucket, which the header
			// splicing relies on.
			if (group1.key < group2.key)
				return -1;
			else if (group1.key > group2.key)
				return 1;
			else
			{
				// sort by total in descending order	
				String totalText1 = "";
				String totalText2 = "";
				
				// Each key compares a different stat: index 0 for most keys, index 1 for
				// interceptions. The list must hold that many entries or get() throws.
				if( group1.key == FootballPlayer.STATS_RUSHING)
				{
					totalText1 = group1.stats.get(0).value;
					totalText2 = group2.stats.get(0).value;
				}
				else if( group1.key == FootballPlayer.STATS_RECEIVING)
				{
					totalText1 = group1.stats.get(0).value;
					totalText2 = group2.stats.get(0).value;
				}
				else if( group1.key == FootballPlayer.STATS_TACKLES)
				{
					totalText1 = group1.stats.get(0).value;
					totalText2 = group2.stats.get(0).value;
				}
				else if( group1.key == FootballPlayer.STATS_INTERCEPTIONS)
				{
					totalText1 = group1.stats.get(1).value;
					totalText2 = group2.stats.get(1).value;
				}	
				else if( group1.key == FootballPlayer.STATS_PUNTING)
				{
					totalText1 = group1.stats.get(0).value;
					totalText2 = group2.stats.get(0).value;
				}	
				else if( group1.key == FootballPlayer.STATS_PUNTRETURNS)
				{
					totalText1 = group1.stats.get(0).value;
					totalText2 = group2.stats.get(0).value;
				}	
				else if( group1.key == FootballPlayer.STATS_KICKOFFRETURNS)
				{
					totalText1 = group1.stats.get(0).value;
					totalText2 = group2.stats.get(0).value;
				}	
				
				
				// For passing and field goals no total is read. Both sides parse the same empty string, so
				// they tie and order by name.
				int total1 = Utils.ParseInteger(totalText1);
				// Higher totals sort first: if the texts parse to 120 and 85, compare returns -1
				// and the 120 group is placed first; equal totals fall through to the name order.
				int total2 = Utils.ParseInteger(totalText2);
				// descending
				if( total1 < total2 )
					return 1;
				else if( total1 > total2 )
					return -1;
		
				// sort by player name in ascending order
				return (group1.getAlphaSort().compareTo(group2.getAlphaSort()));
			}
		}
	}



}
