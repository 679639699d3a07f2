/*
 * Shows soccer league standings rows. Each Story carrying a SoccerTeam becomes a row with its
 * logo, name, points, played, won, drawn and lost counts. A column-header action item gets its own
 * header layout, and anything else falls back to the superclass getView. onSortItems orders
 * stories by feed and then by position. Team rows cache their child views in a StandingsViewHolder
 * stored as the view's tag, so a recycled row skips the findViewById lookups.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SoccerStandingsAdapter extends SportsStandingsAdapter
{
	private final static String TAG = "mpp:SoccerStandingsAdapter";

	/**
	 * Holds one team row's child views; it is attached as the row's tag and detected through that
	 * tag on reuse.
	 */
	static class StandingsViewHolder
	{
		// Item view holder pattern for faster access to view resources
		ImageView team_logo;
		TextView team_name;
		TextView team_pts;
		TextView team_p;
		TextView team_w;
		TextView team_d;
		TextView team_l;
	}
	

	public SoccerStandingsAdapter(Context context, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(context, bookmarkId, parent, noItemsStringId);
	}


	/**
	 * Sorts the given list in place with SortPosition.
	 */
	protected void onSortItems(List<Story> items)
	{
		Collections.sort(items, new SortPosition());
	}
	

	public View getView(final int position, View view, ViewGroup parent)
	{
		StandingsViewHolder holder;
		Object anItem;
		View theView = null;

		anItem = getItem(position);
		// A null item is only logged; theView stays null, so the superclass builds the row.
		if (anItem == null)
		{
			Diagnostics.e(TAG, "item at position [" + position +" ] is NULL");
		}
		if (anItem instanceof Story)
		{
			Story nItem = (Story)anItem;
			// The sports content must be a SoccerTeam or the cast throws; a null team leaves
			// theView null and falls back to the superclass.
			SoccerTeam team = (SoccerTeam) nItem.getSportsContent();
			
			if (null != team)
			{
				// If view is null, then inflate xml into a new view and create holder pattern else reuse view and holder
				if (view != null && view.getTag() instanceof StandingsViewHolder)
				{
					theView = view;
					holder = (StandingsViewHolder) theView.getTag();
				}
				else
				{
					theView = mLayoutInflater.inflate(R.layout.soccer_standings_item, null);

					holder = new StandingsViewHolder();
					holder.team_logo = (ImageView)theView.findViewById(R.id.team_logo);
					holder.team_name = (TextView) theView.findViewById(R.id.team_name);
					holder.team_pts = (TextView) theView.findViewById(R.id.soccer_pts);
					holder.team_p = (TextView) theView.findViewById(R.id.soccer_p);
					holder.team_w = (TextView) theView.findViewById(R.id.soccer_w);
					holder.team_d = (TextView) theView.findViewById(R.id.soccer_d);
					holder.team_l = (TextView) theView.findViewById(R.id.soccer_l);
					theView.setTag(holder);
				}

				if (team.hasParticipantLogo())
				{
					Enclosure imageEnclosure = team.getParticipantLogoEnclosure();
					if (imageEnclosure != null)
					{
				        // The logo size of 30dp in pixels is set on the enclosure before getBitmap
				        // is asked for the image.
				        int pixels = Utils.getPixels(mContext, 30);
				        imageEnclosure.setImageSize(pixels, pixels);
						Bitmap image = imageEnclosure.getBitmap();
						if (image != null)
						{
					        holder.team_logo.setImageBitmap(image);
						}
						else
						{
							// Tags the logo view with the enclosure's item id, shows a one-by-one
							// placeholder and registers this adapter as the listener for the
							// loaded bitmap.
							holder.team_logo.setTag(imageEnclosure.getItemId());
					        holder.team_logo.setImageResource(R.drawable.onebyone);
					        imageEnclosure.setImageReadyListener(this, holder.team_logo);// set listener for when the bitmap loads
							imageEnclosure.setPersistEnclosureImage(true);
						}
					}
				}
				else
				{
			        // Rows without a logo get the placeholder, so a recycled row does not keep the
			        // previous team's logo.
			        holder.team_logo.setImageResource(R.drawable.onebyone);
				}

				// Set the team standings text
				holder.team_name.setText(team.getFullName());
				// Each text field is set on every bind, overwriting values left from a recycled
				// row.
				holder.team_pts.setText(team.getStandingPoints());
				holder.team_p.setText(team.getEventsPlayed());
				holder.team_w.setText(team.getWins());
				holder.team_d.setText(team.getTies());
				holder.team_l.setText(team.getLosses());
			}
		}
		else
		{
			if (anItem instanceof ListActionItem)
			{
				ListActionItem lItem = (ListActionItem) anItem;

				// Reuse the header view if possible, else inflate a new one
				if (lItem.Id.equals(ACTION_COL_HDR))
				{
					// A header view is reused only when its id is the header root; any other view
					// is replaced by an inflated header.
					if (view == null || view.getId() != R.id.soccer_standings_header)
					{
						theView = mLayoutInflater.inflate(R.layout.soccer_standings_header, null);
					}
					else
					{
						theView = view;
					}
				}
			}
		}
		// Any row not built above (a null item, a null team or a non-header action item) goes to
		// the superclass.
		if (theView == null)
		{
			theView = super.getView(position,view,parent);
		}
        return theView;
    }

	static class SortPosition implements Comparator<Story> 
	{
		/**
		 * Same feed: lower position first; different feeds: ordered by the feed string. Example:
		 * (A,2), (B,1), (A,1) sort as (A,1), (A,2), (B,1).
		 */
		public int compare(Story lhs, Story rhs)
		{
			if (lhs.Feed.equals(rhs.Feed))
			{
				if (lhs.getPosition() > rhs.getPosition())
				{
					return 1;
				}
				else if (lhs.getPosition() < rhs.getPosition())
				{
					return -1;
				}
				return 0;
			}
			else
			{
				return lhs.Feed.compareTo(rhs.Feed);
			}
		}
	}
}
