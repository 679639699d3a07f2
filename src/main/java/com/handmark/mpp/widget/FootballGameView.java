/*
 * Fills a view inflated into itself from one two-team football event held as mStory, which it
 * reads through SportsScoresAdapter helpers. Each refresh rewrites every field. It clears and
 * rebuilds the scoring and linescore containers, so repeated refreshes don't pile up rows. Status
 * and score rules are shared with the scores list through FootballScoresAdapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.SportsHighlight;
import com.handmark.mpp.data.sports.SportsSubScore;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.football.FootballPlay;
import com.handmark.mpp.data.sports.football.FootballScore;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

/**
 * Detail of a football game: teams, scores and status, possession and last play while live, the
 * score by period, the scoring plays and the recap (or preview before the game).
 */
public class FootballGameView extends SportsView {

	/**
	 * The value a scoring play's team is compared with; any other value is taken as the away team.
	 */
	private static final String home = "home";

	public FootballGameView(Context context) {
		this(context, null);
	}

	public FootballGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.football_game, this, true);
		storyScroll = (ScrollView) findViewById(R.id.story_scroll);
		// These fields are not declared in this class; the super class uses them.
		adLayout = (AdView) findViewById(R.id.ad_layout);
	}

	@Override
	protected void refreshGameDetails(boolean initialize) {
		// Without a two-team football event, nothing is touched and the views keep what they
		// showed before.
		FootballEvent event = SportsScoresAdapter.twoTeamEvent(mStory, FootballEvent.class);
		if (event == null) {
			return;
		}
		// Position 0 is treated as the home team and position 1 as the away team throughout.
		FootballTeam hTeam = (FootballTeam) event.getParticipantByPosition(0);
		FootballTeam aTeam = (FootballTeam) event.getParticipantByPosition(1);
		Context context = getContext();

		SportsScoresAdapter.setLogo(context, (ImageView) findViewById(R.id.home_logo), hTeam, this);
		SportsScoresAdapter.setLogo(context, (ImageView) findViewById(R.id.away_logo), aTeam, this);
		((TextView) findViewById(R.id.home_team)).setText(hTeam.getFullName());
		((TextView) findViewById(R.id.away_team)).setText(aTeam.getFullName());
		boolean bScore = FootballScoresAdapter.hasScore(event);
		((TextView) findViewById(R.id.home_score)).setText(bScore ? hTeam.getScore() : "");
		((TextView) findViewById(R.id.away_score)).setText(bScore ? aTeam.getScore() : "");
		((TextView) findViewById(R.id.time)).setText(FootballScoresAdapter.getGameStatus(context, event, hTeam, aTeam));
		((TextView) findViewById(R.id.match_info)).setText(event.getTVChannel());
		((TextView) findViewById(R.id.date)).setText(event.getFormattedEventDateLong());
		((TextView) findViewById(R.id.site)).setText(event.getSiteName());

		// possession, down and distance, and the last play while the game is live
		TextView possession = (TextView) findViewById(R.id.possession);
		TextView lastPlay = (TextView) findViewById(R.id.last_play);
		Team team = event.isLive() ? event.getTeamInPossession() : null;
		// Possession needs a live game, a team in possession and a down above 0; otherwise the
		// line is hidden.
		if (team != null && event.getDown() > 0) {
			possession.setText(context.getString(R.string.football_down_distance, team.getAbbreviatedName(),
					getOrdinal(event.getDown()), event.getDistanceFor1stDown()));
			possession.setVisibility(View.VISIBLE);
		}
		else {
			possession.setVisibility(View.GONE);
		}
		// Hidden up front and shown again in the loop only for a play in a live game. When several
		// plays exist, the last one in action order wins, because each one overwrites the text.
		lastPlay.setVisibility(View.GONE);

		LinearLayout scoring = (LinearLayout) findViewById(R.id.scoring);
		// Cleared on every refresh, so the rows below are not added twice.
		scoring.removeAllViews();
		int count = event.getEventActionsCount();
		for (int i = 0; i < count; i++) {
			SportsAction action = event.getEventAction(i);
			if (action instanceof FootballScore) {
				FootballScore score = (FootballScore) action;
				// The header goes in just before the first scoring row, so a game with no scores
				// shows no header at all.
				if (scoring.getChildCount() == 0) {
					addSectionHeader(scoring, context.getString(R.string.football_scoring));
				}
				FootballTeam scoreTeam = home.equals(score.getScoreTeam()) ? hTeam : aTeam;
				// Row text is the period, the time remaining, two spaces, the team abbreviation,
				// the action, then a colon and the comment.
				addRow(scoring, Utils.formatPeriodShort(context, score.getPeriod(), event.getEventStyle()) + " "
						+ score.getPeriodTimeRemaining() + "  " + scoreTeam.getAbbreviatedName() + " "
						+ score.getActionDesc() + ": " + score.getComment());
			}
			else if (action instanceof FootballPlay && event.isLive()) {
				lastPlay.setText(context.getString(R.string.football_last_play, ((FootballPlay) action).getComment()));
				lastPlay.setVisibility(View.VISIBLE);
			}
		}

		LinearLayout linescore = (LinearLayout) findViewById(R.id.linescore);
		linescore.removeAllViews();
		// The larger sub-score count sets the columns, so a team with fewer sub-scores gets empty
		// cells.
		int periods = Math.max(hTeam.getSubScoreCount(), aTeam.getSubScoreCount());
		if (periods > 0) {
			// Header row first, then away above home, the same order as the scores list.
			addLinescoreRow(linescore, "", null, periods);
			addLinescoreRow(linescore, aTeam.getAbbreviatedName(), aTeam, periods);
			addLinescoreRow(linescore, hTeam.getAbbreviatedName(), hTeam, periods);
		}

		// The recap after the game is final; the preview in every other state.
		SportsHighlight highlight = (event.getEventStatus() == SportsEvent.STATUS_POST_EVENT) ? event.getRecap() : event.getPreview();
		TextView recap = (TextView) findViewById(R.id.recap);
		recap.setText(highlight != null ? highlight.getHighlightText() : "");
	}

	/**
	 * One row of the score by period: the header row (null team) holds the period numbers and
	 * "T", a team row its sub-scores and total.
	 */
	private void addLinescoreRow(LinearLayout linescore, String label, FootballTeam team, int periods) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		// The label has weight 3 and every other cell weight 1, each with zero width. With 4
		// periods, the weights add up to 3 + 4 + 1 = 8, so the label takes 3/8 of the row.
		addCell(row, label, 3);
		for (int i = 0; i < periods; i++) {
			// The header row shows period numbers starting at 1; a team row replaces them with its
			// sub-score, or empty when there is none.
			String value = String.valueOf(i + 1);
			if (team != null) {
				SportsSubScore subScore = team.getSubScoreByPosition(i);
				value = (subScore != null) ? subScore.getScore() : "";
			}
			addCell(row, value, 1);
		}
		addCell(row, (team != null) ? team.getScore() : getContext().getString(R.string.football_total), 1);
		linescore.addView(row);
	}

	private void addCell(LinearLayout row, String text, int weight) {
		TextView cell = new TextView(getContext());
		cell.setText(text);
		cell.setTextColor(getResources().getColor(R.color.color_sports_text));
		row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
	}

	private String getOrdinal(int number) {
		// Only 1, 2 and 3 get their own suffix resource; every other number gets the th resource,
		// for example 4 or 11.
		switch (number) {
		case 1:
			return number + getContext().getString(R.string.st);
		case 2:
			return number + getContext().getString(R.string.nd);
		case 3:
			return number + getContext().getString(R.string.rd);
		}
		return number + getContext().getString(R.string.th);
	}
}
