package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.sports.football.FootballPlay;
import com.handmark.mpp.data.sports.football.FootballScore;
import com.handmark.mpp.data.sports.soccer.SoccerPenalty;
import com.handmark.mpp.data.sports.soccer.SoccerScore;
import com.handmark.mpp.data.sports.soccer.SoccerScoreAttempt;
import com.handmark.mpp.data.sports.soccer.SoccerSubstitution;
import com.handmark.mpp.data.sports.soccer.SoccerSubstitutionIn;
import com.handmark.mpp.data.sports.soccer.SoccerSubstitutionOut;

/**
 * Abstract super of sports actions
 * 
 * A sports action represents an action taken by a player or a team during
 * a sports event.
 * 
 */
public abstract class SportsAction extends SportsObject {

	/*
	 * Action types
	 */
	public static final int ACTION_SOCCER_SUBSTITUTION = 1;
	
	public static final int ACTION_SOCCER_SUBSTITUTION_IN = 2;
	
	public static final int ACTION_SOCCER_SUBSTITUTION_OUT = 3;
	
	public static final int ACTION_SOCCER_SCORE = 4;
	
	public static final int ACTION_SOCCER_SCORE_ATTEMPT = 5;
	
	public static final int ACTION_SOCCER_PENALTY = 6;

	public static final int ACTION_FOOTBALL_SCORE = 7;
	
	public static final int ACTION_FOOTBALL_PLAY = 8;

	/**
	 * Factory for creating sports actions
	 * @param aType the action type
	 * @return the new action, or null for an unknown type
	 */
	public static SportsAction Create(int aType) {
		
		// Each constant from 1 to 8 needs a case below. Any other value, including 0, returns
		// null, so callers must check the result.
		SportsAction action = null;
		
		switch ( aType ) {
			// Each type maps to exactly one concrete class. A new action type needs both a new
			// constant and a case here.
			case ACTION_SOCCER_SUBSTITUTION:
				action = new SoccerSubstitution();
				break;
			case ACTION_SOCCER_SUBSTITUTION_IN:
				action = new SoccerSubstitutionIn();
				break;
			case ACTION_SOCCER_SUBSTITUTION_OUT:
				action = new SoccerSubstitutionOut();
				break;
			case ACTION_SOCCER_SCORE:
				action = new SoccerScore();
				break;
			case ACTION_SOCCER_SCORE_ATTEMPT:
				action = new SoccerScoreAttempt();
				break;
			case ACTION_SOCCER_PENALTY:
				action = new SoccerPenalty();
				break;
			case ACTION_FOOTBALL_SCORE:
				action = new FootballScore();
				break;
			case ACTION_FOOTBALL_PLAY:
				action = new FootballPlay();
				break;
		}
		
		return action;
	}
	
	// Returns the type of action
	public abstract int getActionType();
	
	// Returns a single line description of the action
	public abstract String getActionDesc();
	
	// Returns the player ID associated with this action
	public abstract String getPlayerId();
	
	// Returns the team ID associated with this action
	public abstract String getTeamId();
	
}
