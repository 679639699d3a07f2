package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.ironman.R;

/**
 * Scores listing. Bucketing depends on the type passed in; a zero string id falls back to
 * no_scores.
 */
public class SportsScoresAdapter extends SportsAdapter {
	
	public SportsScoresAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		super(ctx, bookmarkId, parent, (noItemsStringId == 0 ? R.string.no_scores : noItemsStringId), nBucketType);
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every row reports type 21, including the selector, ads and no-data rows.
		return 21;
	}
	
	@Override
	public boolean usesListItemDivider() {
		return false;
	}

	static class ScoresViewHolder {
		TextView date;
		ImageView home_logo, away_logo;
		TextView home_team, away_team;
		TextView match_info, time, group;
	}

}
