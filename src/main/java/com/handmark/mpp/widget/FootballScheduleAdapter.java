/*
 * Builds schedule rows through a static getView that takes the owning items adapter for its
 * inflater, context and logo loading. It picks which team the schedule belongs to, then shows the
 * opponent's logo and name with a vs or at wording. It shares the game status text with
 * FootballScoresAdapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.ironman.R;

/**
 * One team's schedule: a row per game with the date, the opponent ("vs" at home, "@" away), and
 * the result once final, else the start time or status, and the TV network.
 */
public class FootballScheduleAdapter extends SportsScoresAdapter {

	public FootballScheduleAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		// A zero message id falls back to the no-schedules string.
		super(ctx, bookmarkId, parent, (noItemsStringId == 0 ? R.string.no_schedules : noItemsStringId), nBucketType);
	}

	/**
	 * Builds a schedule row. The team whose schedule it is comes from the event's
	 * schedule-of-team property (the home team when it names neither). Returns null for an item
	 * without a two-team FootballEvent.
	 */
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		FootballEvent event = twoTeamEvent(item, FootballEvent.class);
		if (event == null) {
			return null;
		}
		FootballTeam hTeam = (FootballTeam) event.getParticipantByPosition(0);
		FootballTeam aTeam = (FootballTeam) event.getParticipantByPosition(1);
		FootballTeam team = hTeam;
		FootballTeam opponent = aTeam;
		// The teams swap only when the away team's id matches the schedule's team; any other
		// value, including none, keeps the home team.
		if (aTeam.getID().equals(event.getScheduleOfTeamId())) {
			team = aTeam;
			opponent = hTeam;
		}

		View newView;
		ScoresViewHolder holder;
		// Score rows also carry a ScoresViewHolder subclass, so the layout id check keeps a score
		// row from being reused as a schedule row.
		if (convertView != null && convertView.getTag() instanceof ScoresViewHolder && convertView.getId() == R.id.football_schedule_layout) {
			newView = convertView;
			holder = (ScoresViewHolder) newView.getTag();
		}
		else {
			newView = adapter.mLayoutInflater.inflate(R.layout.football_schedule_item, null);
			holder = new ScoresViewHolder();
			holder.date = (TextView) newView.findViewById(R.id.date);
			holder.home_logo = (ImageView) newView.findViewById(R.id.home_logo);
			holder.home_team = (TextView) newView.findViewById(R.id.home_team);
			holder.time = (TextView) newView.findViewById(R.id.time);
			holder.match_info = (TextView) newView.findViewById(R.id.match_info);
			newView.setTag(holder);
		}

		Context context = adapter.mContext;
		holder.date.setText(event.getFormattedEventDateShort());
		// The row's home_logo slot shows the opponent's logo.
		setLogo(context, holder.home_logo, opponent, adapter);
		// vs when the schedule's team plays at home, at otherwise.
		holder.home_team.setText(context.getString(team == hTeam ? R.string.schedule_vs : R.string.schedule_at, opponent.getFullName()));
		if (event.getEventStatus() == SportsEvent.STATUS_POST_EVENT) {
			String result = "";
			// An outcome other than win, loss or tie leaves the word empty, so the text starts
			// with a space.
			switch (team.getEventOutcome()) {
			case Team.OUTCOME_WIN:
				result = context.getString(R.string.schedule_win);
				break;
			case Team.OUTCOME_LOSS:
				result = context.getString(R.string.schedule_loss);
				break;
			case Team.OUTCOME_TIE:
				result = context.getString(R.string.schedule_tie);
				break;
			}
			// The schedule team's score comes first. For example, a 24 to 17 win shows the win
			// word followed by 24-17.
			holder.time.setText(result + " " + team.getScore() + "-" + opponent.getScore());
		}
		else {
			holder.time.setText(FootballScoresAdapter.getGameStatus(context, event, hTeam, aTeam));
		}
		holder.match_info.setText(event.getTVChannel());
		return newView;
	}
}
