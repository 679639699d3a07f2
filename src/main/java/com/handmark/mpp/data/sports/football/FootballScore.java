/*
 * Football scoring action built from a SAX element: the constructor fills the shared
 * FootballAction fields and converts the score-type code to an int, from which getActionDesc picks
 * a localized label in the app's string resources.
 */
package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;

import org.xml.sax.Attributes;

public class FootballScore extends FootballAction {

	/**
	 * 0 means no recognised score type and makes getActionDesc return an empty string.
	 */
	private int mscore_type = 0;
	
	public FootballScore() {
		
	}
	
	public FootballScore(Attributes atts) {
		mperiod_value = atts.getValue(period_value);
		mperiod_time_remaining = atts.getValue(period_time_remaining);
		mcomment = atts.getValue(comment);
		mdown = atts.getValue(down);
		mdistance_for_1st_down = atts.getValue(distance_for_1st_down);
		mfield_side = atts.getValue(field_side);
		mfield_line = atts.getValue(field_line);
		mscore_team = atts.getValue(score_team);
		mscore_team_opposing = atts.getValue(score_team_opposing);
		mteam_in_possession_idref = atts.getValue(team_in_possession_idref);
        setScoreType(atts.getValue(score_type));
	}
	
	@Override
	public int getActionType() {
		return ACTION_FOOTBALL_SCORE;
	}
	
	@Override
	public String getActionDesc() {
		String desc;
		switch (mscore_type) {
		case TOUCHDOWN:
			desc = Configuration.getApplicationContext().getString(R.string.touchdown);
			break;
		case SAFETY:
			desc = Configuration.getApplicationContext().getString(R.string.safety);
			break;
		case CONVERSION_2PT:
			desc = Configuration.getApplicationContext().getString(R.string.conversion_2pt);
			break;
		case FIELD_GOAL:
			desc = Configuration.getApplicationContext().getString(R.string.field_goal);
			break;
		case EXTRA_POINT:
			desc = Configuration.getApplicationContext().getString(R.string.extra_point);
			break;
		default:
			desc = "";
		}
		return desc;
	}
	
	public int getScoreType() {
		return mscore_type;
	}
	
	/**
	 * Matches exactly and case-sensitively; a null or unknown code keeps the earlier value, which
	 * is 0 for a fresh object.
	 */
	private void setScoreType(String aCode) {
		if (aCode != null) {
			if (aCode.equals(touchdown))
				mscore_type = TOUCHDOWN;
			else if (aCode.equals(safety))
				mscore_type = SAFETY;
			else if (aCode.equals(conversion_2pt))
				mscore_type = CONVERSION_2PT;
			else if (aCode.equals(field_goal))
				mscore_type = FIELD_GOAL;
			else if (aCode.equals(extra_point))
				mscore_type = EXTRA_POINT;
		}
	}
}
