/*
 * Builds sport-specific event, team, player and action objects from SportsML XML as a SAX parser
 * reports it, and hands the finished result to a Story. startElement dispatches on the element's
 * local name. It creates objects through the sport-code factories at the bottom and routes each
 * element's attributes to whichever event, team or player is currently open. endElement closes
 * those scopes by clearing the matching current-object field. characters only collects text while
 * a highlight element is open. Because all state lives in the current-object fields, a nested
 * element only reaches an object whose start tag came before it and whose end tag has not yet
 * arrived.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.Constants;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.SportsObject;
import com.handmark.mpp.data.sports.SportsProperty;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.TournamentRound;
import com.handmark.mpp.data.sports.baseball.BaseballEvent;
import com.handmark.mpp.data.sports.baseball.BaseballPlayer;
import com.handmark.mpp.data.sports.baseball.BaseballTeam;
import com.handmark.mpp.data.sports.basketball.BasketballEvent;
import com.handmark.mpp.data.sports.basketball.BasketballPlayer;
import com.handmark.mpp.data.sports.basketball.BasketballTeam;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.football.FootballPlay;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballScore;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.data.sports.hockey.HockeyEvent;
import com.handmark.mpp.data.sports.hockey.HockeyPlayer;
import com.handmark.mpp.data.sports.hockey.HockeyTeam;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerPenalty;
import com.handmark.mpp.data.sports.soccer.SoccerPlayer;
import com.handmark.mpp.data.sports.soccer.SoccerScore;
import com.handmark.mpp.data.sports.soccer.SoccerScoreAttempt;
import com.handmark.mpp.data.sports.soccer.SoccerSubstitution;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.debug.Diagnostics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance holds per-document parse state in plain fields, so it should parse one document at
 * a time.
 */
public class SportsmlHandler extends DefaultHandler {
	private static final String TAG = "SportsmlHandler";
	
	// common tag names
	private static final String tagACTIONFOOTBALLPLAY = "action-american-football-play";
	private static final String tagACTIONFOOTBALLSCORE = "action-american-football-score";
	private static final String tagACTIONSOCCERASSTPLY = "action-soccer-assisting-player";
	private static final String tagACTIONSOCCERPENALTY = "action-soccer-penalty";
	private static final String tagACTIONSOCCERSCORE = "action-soccer-score";
	private static final String tagACTIONSOCCERSCOREATT = "action-soccer-score-attempt";
	private static final String tagACTIONSOCCERSUBST = "action-soccer-substitution";
	private static final String tagCAREERPHASE = "career-phase";
	private static final String tagDEPTHCHARTPOSITION = "depth-chart-position";
	
	private static final String tagEVENTMETADATA = "event-metadata";
	private static final String tagEVENTMETADATAFOOTBALL = "event-metadata-american-football";
	private static final String tagEVENTMETADATASOCCER = "event-metadata-soccer";
	private static final String tagHIGHLIGHT = "highlight";
	private static final String tagHOMELOCATION = "home-location";
	private static final String tagNAME = "name";
	private static final String tagOUTCOMETOTALS = "outcome-totals";
	private static final String tagPLAYER = "player";
	private static final String tagPLAYERMETADATA = "player-metadata";
	private static final String tagRANK = "rank";
	private static final String tagRATING = "rating";
	private static final String tagSPORTSCONTENTCODE = "sports-content-code";
	private static final String tagSPORTSEVENT = "sports-event";
	private static final String tagSPORTSPROPERTY = "sports-property";
	private static final String tagSTATSDEFENSIVE = "stats-american-football-defensive";
	private static final String tagSTATSDOWNPROGRESS = "stats-american-football-down-progress";
	private static final String tagSTATSFIELDGOALS = "stats-american-football-field-goals";
	private static final String tagSTATSFOOTBALLSCORING = "stats-american-football-scoring";
	private static final String tagSTATSFUMBLES = "stats-american-football-fumbles";
	private static final String tagSTATSOFFENSIVETEAM = "stats-american-football-offensive";
	private static final String tagSTATSPASSING = "stats-american-football-passing";
	private static final String tagSTATSRUSHING = "stats-american-football-rushing";
	private static final String tagSTATSSACKS = "stats-american-football-sacks-against";
	private static final String tagSTATSSOCCEROFFENSIVE = "stats-soccer-offensive";
	private static final String tagSTATSSPECIALTEAMS = "stats-american-football-special-teams";
	private static final String tagSTATSTEAMFOOTBALL = "team-stats-american-football";
	private static final String tagSUBSCORE = "sub-score";
	private static final String tagTEAM = "team";
	private static final String tagTEAMMETADATA = "team-metadata";
	private static final String tagTEAMMETADATAFOOTBALL = "team-metadata-american-football";
	private static final String tagTEAMSTATS = "team-stats";
	private static final String tagTIMEADJUSTMENT = "time-adjustment";
	
	// attribute name for <home-location ...> tag
	private static final String attrCity = "city";
	// attribute names for <highlight ...> tag
	private static final String attrClass = "class";
	


	/**
	 * mSportCode is fixed at construction. It picks the concrete classes built by the create
	 * methods and gates every sport-specific tag branch in startElement.
	 */
	private Story mStory = null;
	private int mSportCode = 0;
	
	/**
	 * Receives sports-property elements. It points at the most recently started event, team,
	 * player or action, and endElement never resets it, so a property after a player closes still
	 * lands on that player.
	 */
	private SportsObject mActiveObject = null;
	private SportsEvent mCurEvent = null;
	private Team mCurTeam = null;
	private Player mCurPlayer = null;
	private TournamentRound mCurRound = null;
	
	/**
	 * Non-null only between a highlight start tag and its end tag; characters appends to it only
	 * while inHighlight is set.
	 */
	private StringBuilder sbHighlight = null;
	private String sHighlightClass = null;
	
	private boolean inHighlight = false;
	/**
	 * Set when defensive stats start for a football player, and cleared by the next sacks element.
	 * Sacks stats are therefore taken only when they follow a defensive stats element.
	 */
	private boolean inDefense = false;


    /**
     * story may be null, in which case elements are still parsed but nothing is passed to a story.
     */
    public SportsmlHandler(int sport, Story story) {
        super();
        
        mSportCode = sport;
        mStory = story;
    }


    /*
     *	Event handlers
     *	Sport codes: 1 = football, 2 = baseball, 3 = basketball, 6 = hockey, 9 = soccer
     */
    
	public void startElement(String uri, String name, String qName, Attributes atts) {
		// Matching uses the local name, not qName, so the parser must report local names for any
		// branch to fire.
		if(name.equals(tagSPORTSEVENT)) {
			// For a sport code with no factory case, createEvent returns null, and every later
			// element that needs mCurEvent is silently ignored.
			mCurEvent = createEvent(atts);
			mActiveObject = mCurEvent;
		} else if(name.equals(tagEVENTMETADATA)) {
			if(mCurEvent != null) {
				mCurEvent.parseMetadata(atts);
			}
		} else if(mSportCode == Constants.SPORT_SOCCER && name.equals(tagEVENTMETADATASOCCER)) {
			if(mCurEvent instanceof SoccerEvent) {
				((SoccerEvent)mCurEvent).parseSoccerMetadata(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagEVENTMETADATAFOOTBALL)) {
			if(mCurEvent instanceof FootballEvent) {
				((FootballEvent)mCurEvent).parseFootballMetadata(atts);
			}
		} else if(name.equals(tagHIGHLIGHT)) {
			// getValue returns null when the attribute is absent, so the highlight class passed to
			// addHighlight may be null.
			sHighlightClass = atts.getValue(attrClass);
			sbHighlight = new StringBuilder();
			inHighlight = true;
		} else if(mSportCode == Constants.SPORT_SOCCER && name.equals(tagTIMEADJUSTMENT)) {
			if(mCurEvent instanceof SoccerEvent) {
				((SoccerEvent)mCurEvent).parseSoccerMetadata(atts);
			}
		} else if(name.equals(tagSPORTSPROPERTY)) {
			if(mActiveObject != null) {
				mActiveObject.addProperty(new SportsProperty(atts));
			}
		} else if(name.equals(tagTEAM)) {
			// A team attaches to the open event first, and to the round only when no event is
			// open.
			mCurTeam = createTeam(atts);
			mActiveObject = mCurTeam;
			if(mCurEvent != null) {
				mCurEvent.addParticipant(mCurTeam);
			} else if(mCurRound != null) {
				mCurRound.addParticipant(mCurTeam);
			}
		} else if(name.equals(tagTEAMMETADATA)) {
			if(mCurTeam != null) {
				mCurTeam.parseMetadata(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagTEAMMETADATAFOOTBALL)) {
			if(mCurTeam != null) {
				mCurTeam.parseMetadata(atts);
			}
		} else if(name.equals(tagSPORTSCONTENTCODE)) {
			// A content code belongs to the innermost open scope: the team if one is open, else
			// the event.
			if(mCurTeam != null) {
				mCurTeam.parseSportsContentCode(atts);
			} else if(mCurEvent != null){
				mCurEvent.parseSportsContentCode(atts);
			}
		} else if(name.equals(tagHOMELOCATION)) {
			if(mCurTeam != null) {
				String city = atts.getValue(attrCity);
				// Missing or empty city values are skipped, so they never overwrite an existing
				// "city" property.
				if(city != null && !city.equals("")) {
					mCurTeam.setProperty(attrCity, city);
				}
			}
		} else if(name.equals(tagNAME)) {
			// The player is checked first because a name inside a player inside a team belongs to
			// the player.
			if(mCurPlayer != null) {
				mCurPlayer.parseName(atts);
			} else if(mCurTeam != null) {
				mCurTeam.parseName(atts);
			}
		} else if(name.equals(tagTEAMSTATS)) {
			if(mCurTeam != null) {
				mCurTeam.parseStats(atts);
			}
		} else if(name.equals(tagSUBSCORE)) {
			if(mCurTeam != null) {
				mCurTeam.parseSubScore(atts);
			}
		} else if(mSportCode == Constants.SPORT_SOCCER && name.equals(tagSTATSSOCCEROFFENSIVE)) {
			if(mCurTeam instanceof SoccerTeam) {
				((SoccerTeam)mCurTeam).parseSoccerStats(atts);
			}
		} else if(name.equals(tagPLAYER)) {
			// A player attaches to the open team if there is one; otherwise it becomes a direct
			// participant of the open event.
			mCurPlayer = createPlayer(atts);
			mActiveObject = mCurPlayer;
			if(mCurTeam != null) {
				mCurTeam.addPlayer(mCurPlayer);
			} else if(mCurEvent != null) {
				mCurEvent.addParticipant(mCurPlayer);
			}
		} else if(name.equals(tagPLAYERMETADATA)) {
			if(mCurPlayer != null) {
				mCurPlayer.parseMetadata(atts);
			}
		} else if(name.equals(tagCAREERPHASE)) {
			if(mCurPlayer != null) {
				mCurPlayer.parseCareerPhase(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSTEAMFOOTBALL)) {
			if(mCurTeam instanceof FootballTeam) {
				((FootballTeam)mCurTeam).parseTeamStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSOFFENSIVETEAM)) {
			if(mCurTeam instanceof FootballTeam) {
				((FootballTeam)mCurTeam).parseFootballStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSDOWNPROGRESS)) {
			if(mCurTeam instanceof FootballTeam) {
				((FootballTeam)mCurTeam).parseFootballStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSFOOTBALLSCORING)) {
			if(mCurTeam instanceof FootballTeam) {
				((FootballTeam)mCurTeam).parseFootballStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSPASSING)) {
			// Passing, rushing and defensive stats go to the player when one is open, and fall
			// back to team-level football stats otherwise.
			if(mCurPlayer instanceof FootballPlayer) {
				((FootballPlayer)mCurPlayer).parsePassingStats(atts);
			} else if(mCurTeam instanceof FootballTeam) {
				((FootballTeam)mCurTeam).parseFootballStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSRUSHING)) {
			if(mCurPlayer instanceof FootballPlayer) {
				((FootballPlayer)mCurPlayer).parseRushingStats(atts);
			} else if(mCurTeam instanceof FootballTeam) {
				((FootballTeam)mCurTeam).parseFootballStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSDEFENSIVE)) {
			if(mCurPlayer instanceof FootballPlayer) {
				((FootballPlayer)mCurPlayer).parseDefensiveStats(atts);
				inDefense = true;
			} else if(mCurTeam instanceof FootballTeam) {
				((FootballTeam)mCurTeam).parseFootballStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSFIELDGOALS)) {
			// Field-goal, special-teams and fumble stats are player-only; outside a player they
			// are dropped.
			if(mCurPlayer instanceof FootballPlayer) {
				((FootballPlayer)mCurPlayer).parseFieldgoalStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSSPECIALTEAMS)) {
			if(mCurPlayer instanceof FootballPlayer) {
				((FootballPlayer)mCurPlayer).parseSpecialTeamsStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSFUMBLES)) {
			if(mCurPlayer instanceof FootballPlayer) {
				((FootballPlayer)mCurPlayer).parseFumblesStats(atts);
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagSTATSSACKS)) {
			// Example: defensive stats followed by sacks-against inside the same player are both
			// parsed. A sacks-against with no preceding defensive element in that player is
			// skipped.
			if(mCurPlayer instanceof FootballPlayer && inDefense) {
				((FootballPlayer)mCurPlayer).parseSacksStats(atts);
			}
			// The flag is cleared whether or not the sacks stats were taken, so only the first
			// sacks element after a defensive one counts.
			inDefense = false;
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagDEPTHCHARTPOSITION)) {
			if(mCurPlayer instanceof FootballPlayer) {
				((FootballPlayer)mCurPlayer).parseDepthChartPosition(atts);
			}
		} else if(mSportCode == Constants.SPORT_SOCCER && name.equals(tagACTIONSOCCERSUBST)) {
			// Each action is added to the event and made the active object, so following
			// sports-property and assisting-player elements apply to that action.
			if(mCurEvent instanceof SoccerEvent) {
				SportsAction sact = new SoccerSubstitution(atts);
				mCurEvent.addEventAction(sact);
				mActiveObject = sact;
			}
		} else if(mSportCode == Constants.SPORT_SOCCER && name.equals(tagACTIONSOCCERSCORE)) {
			if(mCurEvent instanceof SoccerEvent) {
				SportsAction sact = new SoccerScore(atts);
				mCurEvent.addEventAction(sact);
				mActiveObject = sact;
			}
		} else if(mSportCode == Constants.SPORT_SOCCER && name.equals(tagACTIONSOCCERSCOREATT)) {
			if(mCurEvent instanceof SoccerEvent) {
				SportsAction sact = new SoccerScoreAttempt(atts);
				mCurEvent.addEventAction(sact);
				mActiveObject = sact;
			}
		} else if(mSportCode == Constants.SPORT_SOCCER && name.equals(tagACTIONSOCCERPENALTY)) {
			if(mCurEvent instanceof SoccerEvent) {
				SportsAction sact = new SoccerPenalty(atts);
				mCurEvent.addEventAction(sact);
				mActiveObject = sact;
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagACTIONFOOTBALLSCORE)) {
			if(mCurEvent instanceof FootballEvent) {
				SportsAction sact = new FootballScore(atts);
				mCurEvent.addEventAction(sact);
				mActiveObject = sact;
			}
		} else if(mSportCode == Constants.SPORT_AMERICAN_FOOTBALL && name.equals(tagACTIONFOOTBALLPLAY)) {
			if(mCurEvent instanceof FootballEvent) {
				SportsAction sact = new FootballPlay(atts);
				mCurEvent.addEventAction(sact);
				mActiveObject = sact;
			}
		} else if(mSportCode == Constants.SPORT_SOCCER && name.equals(tagACTIONSOCCERASSTPLY)) {
			// Applies only when the most recently started object is a soccer score; after a
			// different action, team or player it is ignored.
			if(mActiveObject instanceof SoccerScore) {
				((SoccerScore)mActiveObject).setAssistingPlayerId(atts);
			}
		} else if(name.equals(tagOUTCOMETOTALS)) {
			if(mCurTeam != null) {
				mCurTeam.parseOutcomeTotals(atts);
			}
		} else if(name.equals(tagRANK)) {
			if(mCurTeam != null) {
				mCurTeam.parseRank(atts);
			}
		} else if(name.equals(tagRATING)) {
			if(mCurPlayer != null) {
				mCurPlayer.parseRating(atts);
			}
		}
	}

	// @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	public void endElement(String uri, String name, String qName) throws SAXException {
		// The completed event is handed to the story on its end tag, even if it is null because
		// the sport code had no factory case.
		if(name.equals(tagSPORTSEVENT)) {
			if(mStory != null) {
				mStory.setSportsContent(mCurEvent);
			}
			// Logs the event's minutes-elapsed property value, or null when there is no event.
			Diagnostics.d(TAG, "minutes-elapsed = " + (mCurEvent != null ? mCurEvent.getPropertyValue("minutes-elapsed") : null) );
			// Clearing the event lets a later team outside any event be treated as top-level
			// content.
			mCurEvent = null;
		} else if(name.equals(tagHIGHLIGHT)) {
			// A highlight with no collected text is dropped rather than added empty.
			if(sbHighlight.length() > 0) {
				if(mCurEvent != null) {
					mCurEvent.addHighlight(sHighlightClass, sbHighlight);
				}
			}
			sHighlightClass = null;
			sbHighlight = null;
			inHighlight = false;
		} else if(name.equals(tagTEAM)) {
			if(mStory != null) {
				// A team is passed to the story only when it is not inside an event; teams inside
				// an event reach the story through that event.
				if(mCurEvent == null) {
					mStory.setSportsContent(mCurTeam);
				}
			}
			// Only the team reference is cleared; mActiveObject keeps pointing at the team or its
			// last player or action.
			mCurTeam = null;
		} else if(name.equals(tagPLAYER)) {
			// Clearing the player sends subsequent name and stats elements back to the team.
			mCurPlayer = null;
		}
	}

	// @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
    public void characters(char ch[], int start, int length) {
		// All character data inside a highlight is appended, including whitespace and text of any
		// nested elements.
		if(inHighlight) {
			sbHighlight.append(ch, start, length);
		}
	}

	/*
	 * 	Utility routines
	 */


    /**
     * Create an instance of the correct extension of SportsEvent,
     * dependent on the sport code passed to this parser
     * @param		    atts    Attributes from the enclosing XML tag 
     * @return			An instance of SportsEvent, or null for an unknown sport code
     */
    private SportsEvent createEvent(Attributes atts) {
    	// All three factories switch on the same sport codes and return null for any other code.
    	switch(mSportCode) {
    	case Constants.SPORT_BASEBALL: 
    		return new BaseballEvent(atts); 
    	case Constants.SPORT_BASKETBALL:
    		return new BasketballEvent(atts); 
    	case Constants.SPORT_AMERICAN_FOOTBALL:
    		return new FootballEvent(atts); 
    	case Constants.SPORT_ICE_HOCKEY: 
    		return new HockeyEvent(atts); 
    	case Constants.SPORT_SOCCER: 
    		return new SoccerEvent(atts);
    	}
    	return null;
    }

    /**
     * Create an instance of the correct extension of Team,
     * dependent on the sport code passed to this parser
     * @param		    atts    Attributes from the enclosing XML tag 
     * @return			An instance of Team, or null for an unknown sport code
     */
    private Team createTeam(Attributes atts) {
    	switch(mSportCode) {
    	case Constants.SPORT_BASEBALL: 
    		return new BaseballTeam(atts); 
    	case Constants.SPORT_BASKETBALL:
    		return new BasketballTeam(atts); 
    	case Constants.SPORT_AMERICAN_FOOTBALL:
    		return new FootballTeam(atts); 
    	case Constants.SPORT_ICE_HOCKEY: 
    		return new HockeyTeam(atts); 
    	case Constants.SPORT_SOCCER: 
    		return new SoccerTeam(atts);
    	}
    	return null;
    }

    /**
     * Create an instance of the correct extension of Player,
     * dependent on the sport code passed to this parser
     * @param		    atts    Attributes from the enclosing XML tag 
     * @return			An instance of Player, or null for an unknown sport code
     */
    private Player createPlayer(Attributes atts) {
    	switch(mSportCode) {
    	case Constants.SPORT_BASEBALL: 
    		return new BaseballPlayer(atts); 
    	case Constants.SPORT_BASKETBALL:
    		return new BasketballPlayer(atts); 
    	case Constants.SPORT_AMERICAN_FOOTBALL:
    		return new FootballPlayer(atts); 
    	case Constants.SPORT_ICE_HOCKEY: 
    		return new HockeyPlayer(atts); 
    	case Constants.SPORT_SOCCER: 
    		return new SoccerPlayer(atts);
    	}
    	return null;
    }
    
}
