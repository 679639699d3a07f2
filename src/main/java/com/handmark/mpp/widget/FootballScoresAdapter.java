/*
 * Builds game rows through a static getView, and also provides two static helpers that
 * FootballGameView and FootballScheduleAdapter reuse. hasScore decides whether scores appear, and
 * getGameStatus turns the event status into the status line. Rows are recycled through a holder
 * stored as the view's tag.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

/**
 * Football games, bucketed by day. Each row shows the away team above the home team with their
 * scores once the game is under way, the game status and the TV network.
 */
public class FootballScoresAdapter extends SportsScoresAdapter {

	public FootballScoresAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		super(ctx, bookmarkId, parent, noItemsStringId, nBucketType);
	}

	/**
	 * Adds the two score fields to the shared holder, and also marks a view as a score row for
	 * recycling.
	 */
	static class FootballScoresViewHolder extends ScoresViewHolder {
		TextView home_score, away_score;
	}

	/**
	 * Builds a game row. Returns null for an item without a two-team FootballEvent, so the caller
	 * falls back to a headline row.
	 */
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		FootballEvent event = twoTeamEvent(item, FootballEvent.class);
		if (event == null) {
			return null;
		}
		FootballTeam hTeam = (FootballTeam) event.getParticipantByPosition(0);
		FootballTeam aTeam = (FootballTeam) event.getParticipantByPosition(1);

		View newView;
		FootballScoresViewHolder holder;
		// Schedule rows hold a plain ScoresViewHolder, so they fail this check and are never
		// reused as score rows.
		if (convertView != null && convertView.getTag() instanceof FootballScoresViewHolder) {
			newView = convertView;
			holder = (FootballScoresViewHolder) newView.getTag();
		}
		else {
			newView = adapter.mLayoutInflater.inflate(R.layout.football_scores_item, null);
			holder = new FootballScoresViewHolder();
			holder.home_logo = (ImageView) newView.findViewById(R.id.home_logo);
			holder.away_logo = (ImageView) newView.findViewById(R.id.away_logo);
			holder.home_team = (TextView) newView.findViewById(R.id.home_team);
			holder.away_team = (TextView) newView.findViewById(R.id.away_team);
			holder.home_score = (TextView) newView.findViewById(R.id.home_score);
			holder.away_score = (TextView) newView.findViewById(R.id.away_score);
			holder.time = (TextView) newView.findViewById(R.id.time);
			holder.match_info = (TextView) newView.findViewById(R.id.match_info);
			newView.setTag(holder);
		}

		setLogo(adapter.mContext, holder.home_logo, hTeam, adapter);
		setLogo(adapter.mContext, holder.away_logo, aTeam, adapter);
		holder.home_team.setText(hTeam.getFullName());
		holder.away_team.setText(aTeam.getFullName());
		if (hasScore(event)) {
			holder.home_score.setText(hTeam.getScore());
			holder.away_score.setText(aTeam.getScore());
		}
		else {
			holder.home_score.setText("");
			holder.away_score.setText("");
		}
		holder.time.setText(getGameStatus(adapter.mContext, event, hTeam, aTeam));
		holder.match_info.setText(event.getTVChannel());
		return newView;
	}

	/**
	 * Scores are shown while the game is in progress, at half-time and once it is final.
	 */
	static boolean hasScore(FootballEvent event)
	{
		int status = event.getEventStatus();
		return status == SportsEvent.STATUS_MID_EVENT || status == SportsEvent.STATUS_POST_EVENT || status == SportsEvent.STATUS_INTERMISSION;
	}

	/**
	 * The start time, the period and clock, half-time, or the final word ("/OT" after more
	 * periods than regulation).
	 */
	static String getGameStatus(Context context, FootballEvent event, FootballTeam hTeam, FootballTeam aTeam)
	{
		Resources resources = context.getResources();
		String status = "";
		// A status none of these cases covers gives an empty string.
		switch (event.getEventStatus()) {
		case SportsEvent.STATUS_PRE_EVENT:
			status = event.getStartTime();
			break;
		case SportsEvent.STATUS_MID_EVENT:
			status = Utils.formatPeriodShort(context, event.getPeriod(), event.getEventStyle()) + " " + event.getTimeRemaining();
			break;
		case SportsEvent.STATUS_POST_EVENT:
			// Regulation is 4 periods, or 2 for half-period events. A team with more sub-scores
			// than that adds the OT word, for example 5 sub-scores against 4 regulation periods.
			int regulation_periods = 4;
			if (event.getEventStyle() == SportsEvent.EVENT_HALFPERIODS) {
				regulation_periods = 2;
			}
			status = resources.getString(R.string.sports_final);
			if (hTeam.getSubScoreCount() > regulation_periods || aTeam.getSubScoreCount() > regulation_periods) {
				status = status + "/" + resources.getString(R.string.sports_ot);
			}
			break;
		case SportsEvent.STATUS_POSTPONED:
			status = resources.getString(R.string.sports_posponed);
			break;
		case SportsEvent.STATUS_RESCHEDULED:
			status = resources.getString(R.string.sports_rescheduled);
			break;
		case SportsEvent.STATUS_CANCELLED:
			status = resources.getString(R.string.sports_canceled);
			break;
		case SportsEvent.STATUS_DELAYED:
			status = resources.getString(R.string.sports_delayed);
			break;
		case SportsEvent.STATUS_INTERMISSION:
			status = resources.getString(R.string.halftime);
			break;
		}
		return status;
	}
}
