/*
 * Builds a football team's depth chart from the one cached story for this bookmark, splitting
 * every player's depth positions into offense, defense and special-teams buckets.
 * updateAvailableItems sorts each bucket by position and then depth, and puts a header row before
 * each new position. It shows only the bucket chosen by mDatePosition, under a section selector
 * row. mDatePosition is kept when bRefreshData is true and the index is still valid; otherwise it
 * resets to the first section. getView draws depth rows and position headers itself and hands
 * every other item to the superclass.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.SportsPosition;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballDepthChartAdapter extends SportsAdapter {
	/**
	 * Id given to the header rows inserted in updateAvailableItems; getView matches on it to style
	 * and label those rows.
	 */
	protected static final String ACTION_POSITION_HDR = "ActionPositionHeader";
	private static final String TAG = "mpp:FootballDepthChartAdapter";
	/**
	 * Property key under which updateAvailableItems stores the "first last" player name on each
	 * position, because list rows hold positions rather than players.
	 */
	private static final String PLAYERNAME = "player-name";

	public FootballDepthChartAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		// A zero noItemsStringId falls back to R.string.no_scores for the no-data row.
		super(ctx, bookmarkId,parent, (noItemsStringId == 0)? R.string.no_scores : noItemsStringId, BUCKET_BY_NONE);
	}
	@Override
	public int getItemViewType(int position) {
		// Every row reports one view type, so convertView can come from any kind of row; getView
		// checks the view id before reusing it.
		return SPORT_DEPTHCHART_VIEW;
	}
	
	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);

		// Only ad items with a non-empty click URL are clickable; depth rows, position headers and
		// the selector row are disabled.
		return (item instanceof AdvertisingCache.AdvertisingItem)? (((AdvertisingCache.AdvertisingItem)item).AdImageClickUrl.length() > 0) : false;
	}
	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
		// Stays -1 unless data is refreshed, so a rebuild without refresh returns to the first
		// section.
		int saveDatePosition= -1;
	    mAds.clear();
	    if (bRefreshData) {
	    	saveDatePosition = mDatePosition;
		    // On refresh, ads already in the list are collected into mAds before mItems is
		    // cleared, so insertAds can place them again.
		    for (Object item: mItems) {
		    	if (item instanceof AdvertisingCache.AdvertisingItem) {
		    		mAds.add((AdvertisingCache.AdvertisingItem)item);
		    	}
		    }
	    }
		if (mBuckets != null) {
			mBuckets.clear();
		}
	    mBuckets = new ArrayList<SportsAdapter.DateBucket>();
		mDatePosition = -1;
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mDateSelector = 0;

		mItems.clear();
		Context context = Configuration.getApplicationContext();
		Resources resources = context.getResources();
		// The order of these three adds matters: indexes 0, 1 and 2 are used below for the
		// offense, defense and special-teams sources.
		mBuckets.add(new SportsAdapter.DateBucket(resources.getString(R.string.sports_offense), "offense"));
		mBuckets.add(new SportsAdapter.DateBucket(resources.getString(R.string.sports_defense), "defense"));
		mBuckets.add(new SportsAdapter.DateBucket(resources.getString(R.string.sports_special_teams), "special-teams"));
		
	    Diagnostics.d(TAG,"update Available items:" + mBookmarkId);
	    
	    if (mItemsCache != null) {
	    	ArrayList<Story> items = mItemsCache.getItems();
	    	Story story = null;
	    	// Only a bookmark holding exactly one story is read; zero or several stories leave all
	    	// three buckets empty.
	    	if (items.size() == 1) {
	    		story = items.get(0);
	    	}
	    	if (story != null) {
		    	FootballTeam team = (FootballTeam)story.getSportsContent();
		    	if (team != null) {
		    		int count = team.getPlayersCount();
		    		for (int i=0; i  < count; ++i) {
		    			FootballPlayer player = (FootballPlayer)team.getPlayerByPosition(i);
		    			if (player == null) {
		    				continue;
		    			}
		    			int pcount = player.getDepthPositionCount();
		    			for (int pidx = 0; pidx < pcount; ++pidx) {
		    				SportsPosition position = player.getDepthPosition(pidx);
		    				if (position == null) {
		    					continue;
		    				}
		    				position.setProperty(PLAYERNAME, player.getFirstName() + " " + player.getLastName());
		    				// Positions whose source matches none of the three names are dropped.
		    				if (position.getSource().equals("offense")) {
		    					mBuckets.get(0).Items.add(position);
		    				} else if (position.getSource().equals("defense")) {
		    					mBuckets.get(1).Items.add(position);
		    				} else if (position.getSource().equals("special-teams")) {
		    					mBuckets.get(2).Items.add(position);
		    				}
		    			}
		    		}
		    	}
	    	}
	    }
	    
	    
	    for (DateBucket bucket : mBuckets) {
		    // Sorting first makes each position's entries contiguous, so one header per position
		    // is enough; tempplayer exists only to call getPositionDesc.
		    Collections.sort(bucket.Items, new PositionComparator());
		    FootballPlayer tempplayer = new FootballPlayer();

		    // insert a header row before each new position group
		    int curPlayerPosition = -1;
		    for (int i=0; i < bucket.Items.size(); i++) {
		    	Object item = bucket.Items.get(i);
		    	if (item instanceof SportsPosition) {
		    		SportsPosition pos = (SportsPosition)item;
		    		int playerPosition = FootballPlayer.getPlayerPosition(pos);
		    		if (playerPosition != curPlayerPosition) {
		    			// Inserting at i pushes the current entry to i+1, and the ++i plus the
		    			// loop's i++ step past both, e.g. [QB d1, QB d2, RB d1] becomes [QB
		    			// header, QB d1, QB d2, RB header, RB d1].
		    			bucket.Items.add(i,new ListActionItem("", ACTION_POSITION_HDR, tempplayer.getPositionDesc(mContext,playerPosition),-1));
		    			curPlayerPosition = playerPosition;
		    			++i;
		    		}
		    	}
		    }
		}

		// A saved section index is restored only if it still names one of the three buckets.
		if (saveDatePosition != -1 && saveDatePosition < mBuckets.size()) {
			mDatePosition = saveDatePosition;
		}
	    if (mDatePosition == -1) {
	    	mDatePosition = 0;
	    }

		// The selector row always heads the list, followed by the rows of the selected bucket
		// only.
		mItems.add(new ListActionItem(mBookmarkId, ACTION_DATE_SELECTOR, "",-1));
	    mItems.addAll(mBuckets.get(mDatePosition).Items);
	    Diagnostics.d(TAG,"update Available items:" + mItems.size());
	    
	    mContentItemCount = mItems.size();
	    if (mItems.size() == 0) {
	    	onEmptyBookmarkItem();
	    }

	    if (mItems.size() == 0) {
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA, mContext.getResources().getString(this.mNoItemsStringId),-1);
		    mItems.add(actionNoData);
	    }
	    // Ads are inserted when some were carried over from the previous list or when the caller
	    // asks for them.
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
		if (item instanceof SportsPosition) {
			// The view id is checked because all rows share one view type, so a recycled view may
			// have a different layout.
			if (convertView != null && convertView.getId() == R.id.depth_item_layout) {
				newView = convertView;
			}
			else {
				newView = mLayoutInflater.inflate(R.layout.football_depth_item , null );
			}
			TextView depthView = (TextView)newView.findViewById(R.id.depth);
			SportsPosition dPosition = (SportsPosition)item;
			if (dPosition != null) {
				int depth = dPosition.getDepth();
				// Depth 1 shows the starter label; other depths get a suffix string, e.g. 2
				// becomes "2" plus R.string.nd, and 4 or any other value uses R.string.th.
				switch (depth) {
				case 1:
					depthView.setText(mContext.getString(R.string.sports_starter));
					break;
				case 2:
					depthView.setText(depth + mContext.getString(R.string.nd));
					break;
				case 3:
					depthView.setText(depth + mContext.getString(R.string.rd));
					break;
				default:
					depthView.setText(depth + mContext.getString(R.string.th));
					break;
				}
			}

			TextView nameView = (TextView)newView.findViewById(R.id.name);
			nameView.setText(dPosition.getPropertyValue(PLAYERNAME));
		} else if (item instanceof ListActionItem) {
			ListActionItem aItem = (ListActionItem) item;
			if (aItem.Id.equals(ACTION_POSITION_HDR)) {
				if (convertView != null && convertView.getId() == R.id.action_item) {
					newView = convertView;
				}
				else {
					newView = mLayoutInflater.inflate(R.layout.action_item, null);
					// Five units converted by Utils.getPixels give the vertical padding and the
					// label's left margin; this styling is applied only when the header view is
					// freshly inflated.
					int padding = Utils.getPixels(mContext, 5);
					newView.setPadding(0, padding, 0, padding);
					TextView tView = (TextView) newView.findViewById(R.id.label);
					LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) tView.getLayoutParams());
			
					params.leftMargin = padding;

					tView.setLayoutParams(params);
					tView.setTextColor(mContext.getResources().getColor(R.color.color_window_text_byline));
	
					tView.setTextSize(14.0F);
					
					ColorDrawable bkDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.color_football_section_background));
					// An alpha of 80 out of 255 makes the section colour a faint tint behind the
					// header text.
					bkDrawable.setAlpha(80);
					newView.setBackgroundDrawable(bkDrawable);
				}
				TextView label = (TextView)newView.findViewById(R.id.label);
	
				label.setText(aItem.Label);
			}
			
		}
		if (newView == null) {
			// Ads, the selector row, the no-data row and null items all fall through to the base
			// adapter.
			newView = super.getView(position, convertView, parent);
		}
		
		return newView;
	}
	
	/**
	 * Orders positions by player position code ascending, then by depth ascending, returning 0
	 * only when both match. It is used before header rows are added, so every element it sees is a
	 * SportsPosition.
	 */
	class PositionComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			SportsPosition spos1 = (SportsPosition)lhs;

			SportsPosition spos2 = (SportsPosition)rhs;
			int ret = -1;
			int pos1 = FootballPlayer.getPlayerPosition(spos1);
			int pos2 = FootballPlayer.getPlayerPosition(spos2);
			
			if (pos1 >= pos2) {
				if (pos1 > pos2) {
					return 1;
				}
				
				int depth1 = spos1.getDepth();
				
				int depth2 = spos2.getDepth();
				// Example: same position with depths 1 and 2 gives -1, so the starter sorts first.
				ret = (depth1 >= depth2) ? ((depth1 > depth2) ? 1 : 0) : -1; 
			}

			return ret;
		}
		
	}
}
