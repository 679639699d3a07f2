/*
 * Extends the sports standings adapter with a football row layout. Stories whose sports content is
 * a team get their own row, and the column-header action item gets its own header layout. Every
 * other item, including a null one, falls through to the super class's getView.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;

import java.util.Collections;
import java.util.List;

/**
 * Football standings: one row per team story with wins, losses, ties and winning percentage,
 * grouped by feed (division) with a column header each.
 */
public class FootballStandingsAdapter extends SportsStandingsAdapter
{
	private final static String TAG = "mpp:FootballStandingsAdapter";

	/**
	 * Cached as the row's tag so recycled rows skip the view lookups.
	 */
	static class StandingsViewHolder
	{
		ImageView team_logo;
		TextView team_name;
		TextView team_w;
		TextView team_l;
		TextView team_t;
		TextView team_pct;
	}

	public FootballStandingsAdapter(Context context, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(context, bookmarkId, parent, noItemsStringId);
	}

	/**
	 * Stories are ordered by feed, then by ascending position.
	 */
	protected void onSortItems(List<Story> items)
	{
		// The comparator is shared with the soccer standings.
		Collections.sort(items, new SoccerStandingsAdapter.SortPosition());
	}

	public View getView(final int position, View view, ViewGroup parent)
	{
		StandingsViewHolder holder;
		View theView = null;

		Object anItem = getItem(position);
		// A null item is only logged; it then falls through to the super class's row.
		if (anItem == null)
		{
			Diagnostics.e(TAG, "item at position [" + position +" ] is NULL");
		}
		if (anItem instanceof Story)
		{
			// The sports content must be a FootballTeam; a null team falls through to the super
			// class's row.
			FootballTeam team = (FootballTeam) ((Story)anItem).getSportsContent();
			if (null != team)
			{
				// Only rows already built as team rows are reused; header or other rows are
				// inflated again.
				if (view != null && view.getTag() instanceof StandingsViewHolder)
				{
					theView = view;
					holder = (StandingsViewHolder) theView.getTag();
				}
				else
				{
					theView = mLayoutInflater.inflate(R.layout.football_standings_item, null);
					holder = new StandingsViewHolder();
					holder.team_logo = (ImageView)theView.findViewById(R.id.team_logo);
					holder.team_name = (TextView) theView.findViewById(R.id.team_name);
					holder.team_w = (TextView) theView.findViewById(R.id.football_w);
					holder.team_l = (TextView) theView.findViewById(R.id.football_l);
					holder.team_t = (TextView) theView.findViewById(R.id.football_t);
					holder.team_pct = (TextView) theView.findViewById(R.id.football_pct);
					theView.setTag(holder);
				}
				SportsScoresAdapter.setLogo(mContext, holder.team_logo, team, this);
				holder.team_name.setText(team.getFullName());
				holder.team_w.setText(team.getWins());
				holder.team_l.setText(team.getLosses());
				holder.team_t.setText(team.getTies());
				holder.team_pct.setText(team.getWinningPercentage());
			}
		}
		else if (anItem instanceof ListActionItem)
		{
			if (((ListActionItem) anItem).Id.equals(ACTION_COL_HDR))
			{
				// Header rows are recognised by their layout id, since they carry no holder.
				if (view == null || view.getId() != R.id.football_standings_header)
				{
					theView = mLayoutInflater.inflate(R.layout.football_standings_header, null);
				}
				else
				{
					theView = view;
				}
			}
		}
		// Covers action items other than the column header, and items that built no row.
		if (theView == null)
		{
			theView = super.getView(position, view, parent);
		}
		return theView;
	}
}
