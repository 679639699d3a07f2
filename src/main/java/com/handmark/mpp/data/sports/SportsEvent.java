/*
 * SportsEvent holds an event's metadata as properties read from SAX attributes, plus its
 * participants, highlights, content codes and actions. Formatted dates, times, the start instant
 * and the status code are derived on first request and cached in fields, so later property changes
 * are not seen. addEventAction keeps each action in the event's list and also routes it to the
 * matching team, team player or standalone player, which needs participants added first. Actions
 * are sorted lazily through SortActions on the next indexed read after an addition.
 */
package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;

public class SportsEvent extends SportsObject {

	/**
	 * event-style values; getEventStyle maps them to EVENT_HALFPERIODS and EVENT_QUARTERPERIODS
	 * and anything else to 0.
	 */
	public static final String half_periods = "half-periods";
	public static final String quarter_periods = "quarter-periods";
	
	public static final int EVENT_HALFPERIODS = 1;
	public static final int EVENT_QUARTERPERIODS = 2;
	
	private static final String season_type = "season-type";
	/**
	 * season-type values compared exactly by the season helper methods below.
	 */
	public static final String season_regular = "season-regular";
	public static final String pre_season = "pre-season";
	public static final String post_season = "post-season";
	public static final String exhibition = "exhibition";
	public static final String all_star_game = "all-star-game";
	
	private static final String event_style = "event-style";

	private static final String start_date_time = "start-date-time";
	private static final String end_date_time = "end-date-time";
	/**
	 * Key of the status property and, below it, the status strings getEventStatus maps to
	 * STATUS_PRE_EVENT through STATUS_SUSPENDED in the same order.
	 */
	private static final String event_status = "event-status";
	private static final String pre_event = "pre-event";
	private static final String mid_event = "mid-event";
	private static final String post_event = "post-event";
	private static final String postponed = "postponed";
	private static final String rescheduled = "rescheduled";
	private static final String cancelled = "cancelled";
	private static final String delayed = "delayed";
	private static final String intermission = "intermission";
	private static final String shootout = "penalty-shootout";
	private static final String suspended = "suspended";
	private static final String site_name = "site-name";
	private static final String season_key = "season-key";
	private static final String series_index = "series-index";

	public static final int STATUS_PRE_EVENT = 1;
	public static final int STATUS_MID_EVENT = 2;
	public static final int STATUS_POST_EVENT = 3;
	public static final int STATUS_POSTPONED = 4;
	public static final int STATUS_RESCHEDULED = 5;
	public static final int STATUS_CANCELLED = 6;
	public static final int STATUS_DELAYED = 7;
	public static final int STATUS_INTERMISSION = 8;
	public static final int STATUS_SHOOTOUT = 9;
	public static final int STATUS_SUSPENDED = 10;

	/**
	 * Shown by getStartTime when the start stamp is 10 characters or shorter; eventHasStarted
	 * skips parsing only when the raw value equals it.
	 */
	private static final String TBD = "TBD";

	/**
	 * Cached status code; 0 means not resolved yet.
	 */
	private int mEventStatus = 0;
	
	protected boolean mEventsSorted = false;

	protected ArrayList<SportsAction> event_actions = null;
	protected ArrayList<SportsHighlight> highlights = null;
	protected ArrayList<Participant> participants = null;
	protected ArrayList<SportsContentCode> contentCodes = null;
	
	// cached date & time
	private String longdate = "";
	private String shortdate = "";
	
	private String starttime = "";
	/**
	 * Start instant in epoch milliseconds, filled by getStartTime or eventHasStarted; 0 means
	 * unknown and makes eventHasStarted return false.
	 */
	private long lStartDate = 0;
	
	private String endtime = "";

	public SportsEvent( ) {
		
	}
	
	public SportsEvent(Attributes atts) {
		super(atts);
	}

	// Subclasses may override this to sort the actions
	protected void SortActions() {
		mEventsSorted = true;
	}
	
	/**
	 * Every value goes to setProperty as given; SAX returns null for an absent attribute.
	 */
	public void parseMetadata(Attributes atts ) {
		setProperty( start_date_time, atts.getValue(start_date_time) );
		setProperty( end_date_time, atts.getValue(end_date_time) );
		setProperty( season_key, atts.getValue(season_key) );
		setProperty( season_type, atts.getValue(season_type) );
		setProperty( event_status, atts.getValue(event_status) );
		setProperty( site_name, atts.getValue(site_name) );
		setProperty( series_index, atts.getValue(series_index) );
		setProperty( event_style, atts.getValue(event_style) );
	}

	public void parseSportsContentCode(Attributes atts) {
		if ( contentCodes == null ) {
			contentCodes = new ArrayList<SportsContentCode>();
		}
		// Codes accumulate in arrival order; getContentCode returns the first whose type matches.
		contentCodes.add( new SportsContentCode(atts) );
	}
	
	
	public String getFormattedEventDateLong() {
		// Empty string marks not yet formatted, so the formatted value is computed once and
		// reused.
		if ( longdate.length() == 0 ) {
			final String strDt = getStartDateTime();
			final Date dt = Utils.ParseTimestamp(strDt);		
			longdate = Utils.formatDateLong(Configuration.getApplicationContext(), dt);
		}	
		return longdate;
	}


	public String getFormattedEventDateShort() {
		if ( shortdate.length() == 0 ) {
			final String strDt = getStartDateTime();
			final Date dt = Utils.ParseTimestamp(strDt);
			shortdate = Utils.formatDateSeparator(Configuration.getApplicationContext(), dt);		
		}		
		return shortdate;
	}
	
		
	public String getStartDateTime() {
		return getPropertyValue(start_date_time);	
	}

	public String getStartTime() {
		// cache the start time
		if ( starttime.length() == 0 ) {

				// A stamp of 10 characters or fewer is shown as TBD without parsing; a longer one
				// is parsed, formatted and its epoch time cached for eventHasStarted.
				final String strDt = getStartDateTime();

				// Parse the start date
				if (strDt.length() > 10 ) {
					final Date dt = Utils.ParseTimestamp(strDt);
					starttime = Utils.formatTime(Configuration.getApplicationContext(), dt);
					// "caching" this start date for eventHasStarted()
					lStartDate = dt.getTime();
				} else {
					// lStartDate stays 0 on this path, leaving eventHasStarted to look at the raw
					// value itself.
					starttime = TBD;
				}
			
		}
		return starttime;
	}
	
	/**
	 * Returns false for event not started, and true for event started
	 */
	public boolean eventHasStarted() {		
		// if we don't have a cached start date, parse it
		if ( lStartDate == 0 ) {
			
			// get start date from Event
			final String strDt = getStartDateTime();
			
			// Only the literal TBD is skipped here; any other value, short or not, goes to
			// ParseTimestamp.
			if ( !strDt.equals(TBD) ) {
				lStartDate = Utils.ParseTimestamp(strDt).getTime();
			}			
		}
		// With no known start the event counts as not started; otherwise it has started once the
		// current clock is past lStartDate, e.g. start 1000 ms and now 1001 ms gives true.
		return ( lStartDate==0 ? false : new Date().getTime() > lStartDate );
	}
	
	public String getEndDateTime() {
		return getPropertyValue(end_date_time);
	}
	
	public String getEndTime() {
		// cache the end time
		if ( endtime.length() == 0 ) {
			// Unlike getStartTime, no length check is made before parsing; the formatted result is
			// cached on the first call.
			final Date dt = Utils.ParseTimestamp(getEndDateTime());
			endtime = Utils.formatTime(Configuration.getApplicationContext(), dt);
		}
		return endtime;
	}
	
	public String getSeasonKey() {
		return getPropertyValue(season_key);
	}
	
	public String getSeasonType() {
		return getPropertyValue(season_type);
	}
	
	// Season Type Convenience Methods
	public boolean isPreSeason() {
		return getSeasonType().equals(pre_season);
	}
	
	public boolean isRegularSeason() {
		return getSeasonType().equals(season_regular);
	}
	
	public boolean isPostSeason() {
		return getSeasonType().equals(post_season);
	}
	
	public boolean isAllStarGame() {
		return getSeasonType().equals(all_star_game);
	}

	public boolean isExhibition() {
		return getSeasonType().equals(exhibition);
	}

	// Maps the event-status property to one of the STATUS_ constants (0 if unknown)
	public int getEventStatus() {
		
		// 0 doubles as the not-computed marker, so an unrecognised status string is examined again
		// on each call; 'intermission', for example, resolves to 8 once and is then served from
		// the field.
		if ( mEventStatus == 0 ) {
			
			String status = getPropertyValue(event_status);
			
			if ( status.equals("") == false ) {
				if ( status.equals( pre_event ) ) {
					mEventStatus = STATUS_PRE_EVENT;
				} else if ( status.equals( mid_event ) ) {
					mEventStatus = STATUS_MID_EVENT;
				} else if ( status.equals( post_event ) ) {
					mEventStatus = STATUS_POST_EVENT;
				} else if ( status.equals( postponed ) ) {
					mEventStatus = STATUS_POSTPONED;
				} else if ( status.equals( rescheduled ) ) {
					mEventStatus = STATUS_RESCHEDULED;
				} else if ( status.equals( cancelled ) ) {
					mEventStatus = STATUS_CANCELLED;
				} else if ( status.equals( delayed ) ) {
					mEventStatus = STATUS_DELAYED;
				} else if ( status.equals( intermission ) ) {
					mEventStatus = STATUS_INTERMISSION;			
				} else if ( status.equals( shootout ) ) {
					mEventStatus = STATUS_SHOOTOUT;
				} else if ( status.equals( suspended ) ) {
					mEventStatus = STATUS_SUSPENDED;
				}
			}
		}
		
		return mEventStatus;
	}
	
	public String getSiteName() {
		return getPropertyValue(site_name);
	}
	
	public String getSeriesIndex() {
		return getPropertyValue(series_index);
	}
	
	public void addHighlight(String classType, StringBuilder highlightText) {
		if ( highlights == null ) {
			highlights = new ArrayList<SportsHighlight>();
		}
		highlights.add( new SportsHighlight(classType, highlightText ));
	}
		
	public int getHighlightsCount() {
		return (highlights!=null) ? highlights.size() : 0;
	}
	
	public SportsHighlight getHighlight(int position) {
		return (highlights!=null) ? highlights.get(position) : null;
	}
	
	public SportsContentCode getContentCode(String sType){
		if (contentCodes != null){
			for(SportsContentCode code : contentCodes){
				// Linear scan in insertion order; returns null when nothing matches or no codes
				// were parsed.
				if (code.getType().equals(sType))
					return code;
			}
		}
		return null;
	}
	
	public boolean isLive() {
		
		// The base event never reports live; the method is not final, so a subclass may override
		// it.
		return false;
	}
	
	public int getEventStyle() {
		String style = getPropertyValue(event_style);
		// Any value other than the two style strings, including null, yields 0.
		if ( style != null ) {
			if ( style.equals( half_periods ) ) {
				return EVENT_HALFPERIODS;
			}
			else if ( style.equals( quarter_periods ) ) {
				return EVENT_QUARTERPERIODS;
			}
		}
		return 0;
	}

	public void addEventAction(SportsAction action) {
		if ( action != null ) {
			if (event_actions == null) {
				event_actions = new ArrayList<SportsAction>();
			}
			event_actions.add(action);
			mEventsSorted = false;
			
			// Without participants the action stays only in the event's own list; participants
			// added later are not given earlier actions.
			if ( participants == null ) {
				return;
			}
			
			final String playerId = action.getPlayerId();
			final String teamId = action.getTeamId();

			// find the player
			for ( Participant p : participants ) {
				
				// Within a team, an empty team ID means the action is credited to that team's
				// player with the matching player ID; otherwise it goes to the team whose ID
				// equals teamId. The loop breaks at the first hit, so at most one participant
				// receives the action.
				if ( p instanceof Team ) {
					Team team = (Team)p;
					if ( teamId.length() == 0 ) {
						Player player = team.getPlayerById( playerId );
						if ( player != null ) {
							player.addEventAction( action );
							break;
						}
					} else {
						if ( team.getID().equals(teamId) ) {
							team.addEventAction(action);
							break;
						}
					}
				} else if ( p instanceof Player ) {
					// Standalone players are matched on player ID alone.
					if ( p.getID().equals(playerId) ) {
						((Player)p).addEventAction( action );
						break;
					}
				}
			}
		}
	}
	
	public int getEventActionsCount() {
		return (event_actions!=null) ? event_actions.size() : 0;
	}
	
	public SportsAction getEventAction(int position) {
		if ( event_actions != null ) {
			if ( !mEventsSorted ) {
				SortActions();
			}
			// Index refers to the sorted order and must lie in 0..count-1.
			return event_actions.get(position);
 		}
		else return null;		
	}

	public void addParticipant(Participant participant) {
		if (participants == null) {
			participants = new ArrayList<Participant>();
		}
		participants.add(participant);
	}
	
	public int getParticipantCount() {
		return (participants!=null) ? participants.size() : 0;
	}
	
	public Participant getParticipantByPosition(int position) {
		// position must lie in 0..count-1 once participants exist; with none, null is returned for
		// any position.
		return (participants!=null) ? participants.get(position) : null;
	}
	
	public Participant getParticipantById(String id) {
		if (participants != null) {
			int count = participants.size();
			for ( int i=0; i < count; i++ ) {
				Participant p = participants.get(i);
				// Returns the first participant whose ID equals id, or null when none does.
				if ( p.getID().equals( id) ) {
					return p;
				}				
			}
		}
		return null;
	}


}
