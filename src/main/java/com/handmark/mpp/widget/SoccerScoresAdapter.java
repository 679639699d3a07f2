/*
 * Turns soccer events into list rows and supplies the score and status texts that SoccerMatchView
 * also shows. getView either reuses a recycled row through its ScoresViewHolder or inflates a new
 * one, then fills it from the event. The two text helpers switch on the event status:
 * getMatchScore gives a start time or a score, and getMatchStatus gives a clock or a word. Because
 * both switch on the same status, a row shows, for example, a kick-off time together with the
 * pre-match label, or a score together with the minutes played.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.ironman.R;

/**
 * Soccer matches, bucketed by day, month or round. Each row shows both teams, the score (or the
 * start time before kick-off) and the match status.
 */
public class SoccerScoresAdapter extends SportsScoresAdapter {

	public SoccerScoresAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		super(ctx, bookmarkId, parent, noItemsStringId, nBucketType);
	}

	/**
	 * Builds a match row. Returns null for an item without a two-team SoccerEvent, so the caller
	 * falls back to a headline row.
	 */
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		// Returns null when the item has no SoccerEvent with two participants, and getView then
		// returns null too.
		SoccerEvent event = twoTeamEvent(item, SoccerEvent.class);
		if (event == null) {
			return null;
		}
		SoccerTeam hTeam = (SoccerTeam) event.getParticipantByPosition(0);
		SoccerTeam aTeam = (SoccerTeam) event.getParticipantByPosition(1);

		View newView;
		ScoresViewHolder holder;
		// A recycled row is reused only when its tag is a holder and its root id is the soccer row
		// layout; any other convertView is ignored and a new row is inflated.
		if (convertView != null && convertView.getTag() instanceof ScoresViewHolder && convertView.getId() == R.id.soccer_scores_layout) {
			newView = convertView;
			holder = (ScoresViewHolder) newView.getTag();
		}
		else {
			// Inflated without a parent; the holder caches the child views once, so later reuse
			// skips the findViewById lookups.
			newView = adapter.mLayoutInflater.inflate(R.layout.soccer_scores_item, null);
			holder = new ScoresViewHolder();
			holder.date = (TextView) newView.findViewById(R.id.date);
			holder.group = (TextView) newView.findViewById(R.id.group);
			holder.home_logo = (ImageView) newView.findViewById(R.id.home_logo);
			holder.away_logo = (ImageView) newView.findViewById(R.id.away_logo);
			holder.home_team = (TextView) newView.findViewById(R.id.home_team);
			holder.away_team = (TextView) newView.findViewById(R.id.away_team);
			holder.time = (TextView) newView.findViewById(R.id.time);
			holder.match_info = (TextView) newView.findViewById(R.id.match_info);
			newView.setTag(holder);
		}

		// Like the detail screen, the row shows the group when there is one and falls back to the
		// round.
		String groupOrRound = event.getGroup();
		if (groupOrRound.length() == 0) {
			groupOrRound = event.getRound();
		}
		holder.group.setText(groupOrRound);
		// Rows use the short date form; the detail screen uses the long one.
		holder.date.setText(event.getFormattedEventDateShort());
		// The adapter is passed so that a logo arriving later can refresh the list.
		setLogo(adapter.mContext, holder.home_logo, hTeam, adapter);
		setLogo(adapter.mContext, holder.away_logo, aTeam, adapter);
		holder.home_team.setText(hTeam.getFullName());
		holder.away_team.setText(aTeam.getFullName());
		holder.time.setText(getMatchScore(adapter.mContext, event, hTeam, aTeam));
		holder.match_info.setText(getMatchStatus(adapter.mContext, event));
		return newView;
	}

	/**
	 * The status line: pre-match, the match clock, half-time, shoot-out or the final word.
	 */
	static String getMatchStatus(Context context, SoccerEvent event)
	{
		Resources resources = context.getResources();
		// Any status not listed here gives "", which leaves the line blank.
		switch (event.getEventStatus()) {
		case SportsEvent.STATUS_PRE_EVENT:
			return resources.getString(R.string.soccer_prematch);
		case SportsEvent.STATUS_MID_EVENT:
			// During play the line shows the event's own minutes-elapsed text rather than a string
			// resource.
			return event.getMinutesElapsed();
		case SportsEvent.STATUS_INTERMISSION:
			return resources.getString(R.string.halftime);
		case SportsEvent.STATUS_SHOOTOUT:
			return resources.getString(R.string.penalty_shootout);
		case SportsEvent.STATUS_POST_EVENT:
			return resources.getString(R.string.soccer_played);
		case SportsEvent.STATUS_POSTPONED:
			return resources.getString(R.string.soccer_posponed);
		case SportsEvent.STATUS_DELAYED:
			return resources.getString(R.string.soccer_delayed);
		case SportsEvent.STATUS_CANCELLED:
		// Cancelled and suspended matches share one label.
		case SportsEvent.STATUS_SUSPENDED:
			return resources.getString(R.string.soccer_canceled);
		}
		return "";
	}

	/**
	 * The score as "home - away", with the shoot-out score after it once there is one; the start
	 * time before kick-off; "" when the match will not be played as planned.
	 */
	static String getMatchScore(Context context, SoccerEvent event, SoccerTeam hTeam, SoccerTeam aTeam)
	{
		String score = "";
		// Postponed, delayed, cancelled, suspended and unknown statuses fall through and leave
		// score as "".
		switch (event.getEventStatus()) {
		case SportsEvent.STATUS_PRE_EVENT:
			score = event.getStartTime();
			break;
		case SportsEvent.STATUS_MID_EVENT:
		case SportsEvent.STATUS_INTERMISSION:
			// At half-time the running score stays on screen, for example "2 - 1".
			score = hTeam.getScore() + " - " + aTeam.getScore();
			break;
		case SportsEvent.STATUS_POST_EVENT:
		case SportsEvent.STATUS_SHOOTOUT:
			score = hTeam.getScore() + " - " + aTeam.getScore();
			int hShootoutScored = hTeam.getShotsShootoutScoredInt();
			int aShootoutScored = aTeam.getShotsShootoutScoredInt();
			// The shoot-out part is added only when either side has scored a shoot-out goal. For
			// example, 1 and 1 after play with 4 and 3 in the shoot-out gives "1 - 1 (4 - 3)";
			// with 0 and 0 in the shoot-out the text is just "1 - 1".
			if (hShootoutScored > 0 || aShootoutScored > 0) {
				score += " (" + hShootoutScored + " - " + aShootoutScored + ")";
			}
			break;
		}
		return score;
	}
}
