/*
 * Shared base for football play-by-play actions: it holds the attribute names that subclasses read
 * from a SAX element, the string codes for scoring kinds with their int constants, and the string
 * fields that subclass constructors fill. The getters simply expose those fields, with getTeamId
 * giving the team in possession and getPlayerId always returning an empty string.
 */
package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.sports.SportsAction;

public abstract class FootballAction extends SportsAction {

	protected static final String period_value = "period-value";
	protected static final String period_time_remaining = "period-time-remaining";
	protected static final String comment = "comment";
	protected static final String down = "down";
	protected static final String distance_for_1st_down = "distance-for-1st-down";
	protected static final String field_side = "field-side";
	protected static final String field_line = "field-line";
	protected static final String score_team = "score-team";
	protected static final String score_team_opposing = "score-team-opposing";
    protected static final String team_in_possession_idref = "team-in-possession-idref";

    protected static final String home = "home";
    protected static final String away = "away";

    /**
     * Attribute values for score-type and score-attempt-type; subclasses map each one directly
     * onto the matching int constant below.
     */
    protected static final String touchdown = "touchdown";
	protected static final String safety = "safety";
	protected static final String conversion_2pt = "conversion-2pt";
	protected static final String field_goal = "field-goal";
	protected static final String extra_point = "extra-point";

    protected static final String score_type = "score-type";
    protected static final String score_attempt_type = "score-attempt-type";
	
	 /**
	  * Codes start at 1 so that 0, the subclasses' initial value, means no recognised score kind.
	  */
	 public static final int TOUCHDOWN = 1;
	 public static final int SAFETY = 2;
	 public static final int CONVERSION_2PT = 3;
	 public static final int FIELD_GOAL = 4;
	 public static final int EXTRA_POINT = 5;

     /**
      * Empty by default, so a no-argument instance returns "" from every getter; the subclass
      * attribute constructors overwrite them with Attributes.getValue results, which are null for
      * any attribute the element lacks.
      */
     protected String mperiod_value = "";
     protected String mperiod_time_remaining = "";
     protected String mcomment = "";
     protected String mdown = "";
     protected String mdistance_for_1st_down = "";
     protected String mfield_side = "";
     protected String mfield_line = "";
     protected String mscore_team = "";
     protected String mscore_team_opposing = "";
     protected String mteam_in_possession_idref = "";


	 @Override
	 public String getTeamId() {
		 return mteam_in_possession_idref;
	 }
	 
	 @Override
	 public String getPlayerId() {return ""; };
	 
	 public String getPeriod(){
		 return mperiod_value;
	 }
	 public String getPeriodTimeRemaining(){
		return mperiod_time_remaining;
	 }
	 public String getDown(){
		 return mdown;
	 }
	 public String getDistanceFor1stDown(){
		 return mdistance_for_1st_down;
	 }
	 public String getComment(){
		 return mcomment;
	 }
	 public String getFieldSide(){
		 return mfield_side;
	 }
	 public String getFieldLine(){
		 return mfield_line;
	 }
	 public String getScoreTeam(){
		 return mscore_team;
	 }
	 public String getScoreTeamOpposing(){
		 return mscore_team_opposing;
     }

}
