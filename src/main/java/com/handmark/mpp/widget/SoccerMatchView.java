/*
 * Fills the match detail screen from the story's two-team SoccerEvent each time refreshGameDetails
 * runs. The header reuses SoccerScoresAdapter's logo, score and status helpers, so the detail
 * screen and the score rows read the same way. Below the header, one text row per soccer action is
 * rebuilt, then a line-up block for each team. addRow and addSectionHeader come from SportsView
 * and append rows to the container they are given.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.SportsObject;
import com.handmark.mpp.data.sports.soccer.SoccerAction;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerScore;
import com.handmark.mpp.data.sports.soccer.SoccerSubstitution;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.ironman.R;

import java.util.ArrayList;

/**
 * Detail of a soccer match: teams, score and status, the match events (goals, bookings,
 * substitutions) and both line-ups.
 */
public class SoccerMatchView extends SportsView {

	public SoccerMatchView(Context context) {
		this(context, null);
	}

	public SoccerMatchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is inflated into this view itself (attach is true), so the ids looked up
		// below belong to this view's own children.
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.soccer_match, this, true);
		// storyScroll and adLayout are fields SportsView declares; they are set here because only
		// this layout knows where they sit.
		storyScroll = (ScrollView) findViewById(R.id.story_scroll);
		adLayout = (AdView) findViewById(R.id.ad_layout);
	}

	@Override
	protected void refreshGameDetails(boolean initialize) {
		// Returns null unless the story holds a SoccerEvent with two teams; in that case the
		// screen keeps whatever it showed before.
		SoccerEvent event = SportsScoresAdapter.twoTeamEvent(mStory, SoccerEvent.class);
		if (event == null) {
			return;
		}
		SoccerTeam hTeam = (SoccerTeam) event.getParticipantByPosition(0);
		SoccerTeam aTeam = (SoccerTeam) event.getParticipantByPosition(1);
		Context context = getContext();

		// The group is shown when there is one, and the round otherwise. For example, a cup tie
		// with no group shows its round.
		String groupOrRound = event.getGroup();
		if (groupOrRound.length() == 0) {
			groupOrRound = event.getRound();
		}
		((TextView) findViewById(R.id.group)).setText(groupOrRound);
		// The logos are passed this view as the last argument, so an image that loads later can
		// come back to it.
		SportsScoresAdapter.setLogo(context, (ImageView) findViewById(R.id.home_logo), hTeam, this);
		SportsScoresAdapter.setLogo(context, (ImageView) findViewById(R.id.away_logo), aTeam, this);
		((TextView) findViewById(R.id.home_team)).setText(hTeam.getFullName());
		((TextView) findViewById(R.id.away_team)).setText(aTeam.getFullName());
		((TextView) findViewById(R.id.time)).setText(SoccerScoresAdapter.getMatchScore(context, event, hTeam, aTeam));
		((TextView) findViewById(R.id.match_info)).setText(SoccerScoresAdapter.getMatchStatus(context, event));
		((TextView) findViewById(R.id.date)).setText(event.getFormattedEventDateLong());
		((TextView) findViewById(R.id.site)).setText(event.getSiteName());

		LinearLayout events = (LinearLayout) findViewById(R.id.match_events);
		// The event rows are cleared first, so each refresh rebuilds the list instead of appending
		// to the rows already shown.
		events.removeAllViews();
		int count = event.getEventActionsCount();
		for (int i = 0; i < count; i++) {
			SportsAction action = event.getEventAction(i);
			// Actions of other kinds are skipped, so the row count can be lower than
			// getEventActionsCount.
			if (!(action instanceof SoccerAction)) {
				continue;
			}
			SoccerAction sAction = (SoccerAction) action;
			// The team can be null when the action's team id matches neither participant;
			// getPlayerName and the suffix below handle that case.
			SoccerTeam team = (SoccerTeam) event.getParticipantById(sAction.getTeamId());
			StringBuilder row = new StringBuilder();
			// Each row reads minutes, then SportsObject.MINUTE, the action description and the
			// players. For example: 23, MINUTE, " Goal: ", scorer, " (", assister, ")", " - ",
			// team abbreviation.
			row.append(sAction.getMinutesElapsed()).append(SportsObject.MINUTE).append(" ");
			row.append(sAction.getActionDesc()).append(": ");
			if (action instanceof SoccerSubstitution) {
				// A substitution names the incoming player first and the outgoing one second, as
				// arguments to the soccer_substitution_detail format.
				row.append(context.getString(R.string.soccer_substitution_detail,
						getPlayerName(team, sAction.getPlayerId()),
						getPlayerName(team, ((SoccerSubstitution) action).getPlayerOutId())));
			}
			else {
				row.append(getPlayerName(team, sAction.getPlayerId()));
				// The assist part is added only for a score whose assisting player id is not
				// empty, so a goal without an assist gets no empty brackets.
				if (action instanceof SoccerScore && ((SoccerScore) action).getAssistingPlayerId().length() > 0) {
					row.append(" (").append(getPlayerName(team, ((SoccerScore) action).getAssistingPlayerId())).append(")");
				}
			}
			// Without a known team the row simply ends after the player names.
			if (team != null) {
				row.append(" - ").append(team.getAbbreviatedName());
			}
			addRow(events, row.toString());
		}

		LinearLayout lineups = (LinearLayout) findViewById(R.id.lineups);
		lineups.removeAllViews();
		// Home comes before away, matching the order of the header.
		addLineup(lineups, hTeam);
		addLineup(lineups, aTeam);
	}

	private String getPlayerName(SoccerTeam team, String playerId) {
		// Returns "" for an unknown team or player id, so a row can show an empty name but never
		// throws on a missing player.
		Player player = (team != null) ? team.getPlayerById(playerId) : null;
		return (player != null) ? player.getFullName() : "";
	}

	/**
	 * A team's starters, substitutes and coaching staff; empty groups are left out.
	 */
	private void addLineup(LinearLayout lineups, SoccerTeam team) {
		// A team without players gets no block at all, not even its name header.
		if (team.getPlayersCount() == 0) {
			return;
		}
		addSectionHeader(lineups, team.getFullName());
		addPlayers(lineups, R.string.soccer_starters, team.getStarters());
		addPlayers(lineups, R.string.soccer_substitutes, team.getSubstitutes());
		addPlayers(lineups, R.string.soccer_coaches, team.getCoaches());
	}

	private void addPlayers(LinearLayout lineups, int labelId, ArrayList<Player> players) {
		// An empty group adds neither its bold label nor any rows.
		if (players.size() == 0) {
			return;
		}
		TextView label = addRow(lineups, getContext().getString(labelId));
		label.setTypeface(null, android.graphics.Typeface.BOLD);
		for (Player player : players) {
			String number = player.getPropertyValue(Player.uniform_number);
			// A player with a uniform number gets it in front, followed by two spaces; for
			// example, number 9 gives "9  " and then the full name. A player without a number
			// shows the name alone.
			addRow(lineups, (number.length() > 0 ? number + "  " : "") + player.getFullName());
		}
	}
}
