/*
 * Player adds name, position, status and biographical properties read from SAX attributes to the
 * participant model, plus an optional rating and its own list of credited event actions. parseName
 * and parseMetadata store each attribute under the same key it is read by, and the getters read
 * those keys back. The status string is mapped to a STATUS_ code on first request and cached.
 * Actions are sorted lazily: addEventAction clears mEventsSorted, and the next getEventAction
 * calls SortActions before indexing.
 */
package com.handmark.mpp.data.sports;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public abstract class Player extends Participant {

	/**
	 * Property keys; each is also the XML attribute name read by parseName or parseMetadata.
	 */
	public static final String full_name = "full";
	public static final String first = "first";
	public static final String last = "last";
	
	public static final String position_regular = "position-regular";
	public static final String status = "status";
	public static final String uniform_number = "uniform-number";
	public static final String nationality = "nationality";
	public static final String weight = "weight";
	public static final String height = "height";
	public static final String dob = "date-of-birth";
	
	/**
	 * Accepted values of the status property; getPlayerStatus maps them in this order to
	 * STATUS_STARTER through STATUS_EXEMPT.
	 */
	public static final String starter = "starter";
	public static final String bench = "bench";
	public static final String injured = "injured";
	public static final String reserve = "reserve";
	public static final String suspended = "suspended";
	public static final String unsigned = "unsigned";
	public static final String exempt = "exempt";
	public static final String player_icon_url = "player-icon-url";

	public static final int STATUS_STARTER = 1;
	public static final int STATUS_BENCH = 2;
	public static final int STATUS_INJURED = 3;
	public static final int STATUS_RESERVE = 4;
	public static final int STATUS_SUSPENDED = 5;
	public static final int STATUS_UNSIGNED = 6;
	public static final int STATUS_EXEMPT = 7;
	
	protected SportsRating mRating = null;
	protected SportsCareerPhase mCareerPhase = null;
	
	protected boolean mEventsSorted = false;
	
	/**
	 * Cached status code; 0 means not resolved yet.
	 */
	protected int mPlayerStatus = 0;

	protected ArrayList<SportsAction> event_actions = null;	
	protected ArrayList<SportsPosition> positions = null;

	public Player() {
	}
	
	public Player(Attributes atts) {
		super(atts);
	}
	
	/**
	 * Keeps insertion order and only marks the list sorted; an override that does not set the flag
	 * is called again on every getEventAction.
	 */
	protected void SortActions() {
		mEventsSorted = true;
	}

	@Override
	public String getIconUrl() { 
		return getPropertyValue(player_icon_url); 
	}

	public String getFullName() {
		return getPropertyValue(full_name);
	}
	
	public String getFirstName() {
		return getPropertyValue(first);
	}
	
	public String getLastName() {
		return getPropertyValue(last);
	}
	
	public String getPositionDesc(Context context, int position) {
		return "";
	}

	public String getPositionAbbr(Context context, int position) {
		return "";
	}

	public int getPlayerStatus() {
		// 0 doubles as the not-computed marker, so an unknown status string is examined again on
		// each call; 'bench', for example, becomes 2 once and is then returned from the field.
		if ( mPlayerStatus == 0 ) {
			String status_str = getPropertyValue(status);
			if ( status_str.equals("") == false ) {
				
				if ( status_str.equals( starter ) ) {
					mPlayerStatus = STATUS_STARTER;
				} else if ( status_str.equals( bench ) ) {
					mPlayerStatus = STATUS_BENCH;
				} else if ( status_str.equals( injured ) ) {
					mPlayerStatus = STATUS_INJURED;
				} else if ( status_str.equals( reserve ) ) {
					mPlayerStatus = STATUS_RESERVE;
				} else if ( status_str.equals( suspended ) ) {
					mPlayerStatus = STATUS_SUSPENDED;
				} else if ( status_str.equals( unsigned ) ) {
					mPlayerStatus = STATUS_UNSIGNED;
				} else if ( status_str.equals( exempt ) ) {
					mPlayerStatus = STATUS_EXEMPT;
				} 
			}
		}
		return mPlayerStatus;
	}

	/**
	 * Parses the basic metadata for position, status, number, nationality, weight,
	 * height and date of birth.
	 * @param atts
	 */
	public void parseMetadata(Attributes atts) {
		// Attribute values are passed to setProperty as given, which for an absent attribute is
		// null under SAX.
		setProperty( position_regular, atts.getValue(position_regular) );
		setProperty( status, atts.getValue(status) );		
		setProperty( uniform_number, atts.getValue(uniform_number) );		
		setProperty( nationality, atts.getValue(nationality) );		
		setProperty( weight, atts.getValue(weight) );
		setProperty( height, atts.getValue(height) );		
		setProperty( dob, atts.getValue(dob));
	}

	/**
	 * Parses the full, first and last name for a player
	 * @param atts
	 */
	public void parseName(Attributes atts) {
		setProperty( full_name, atts.getValue(full_name) );
		setProperty( first, atts.getValue(first) );
		setProperty( last, atts.getValue(last) );
	}
	
	/**
	 * Creates the rating for a player
	 * @param atts
	 */
	public void parseRating(Attributes atts) {
		// Replaces any earlier rating, so the last one parsed is kept.
		mRating = new SportsRating(atts);
	}

	/**
	 * Career phase parsing is not implemented; this does nothing
	 * @param atts
	 */
	public void parseCareerPhase(Attributes atts) {
	}
	
	/**
	 * Returns the current rating for a player
	 */
	public SportsRating getRating() {
		return mRating;
	}

	/**
	 * Returns the current career phase for a player
	 */
	public SportsCareerPhase getCareerPhase() {
		return mCareerPhase;
	}
	
	public void addEventAction(SportsAction action) {
		if (event_actions == null) {
			event_actions = new ArrayList<SportsAction>();
		}
		event_actions.add(action);
		mEventsSorted = false;
	}

	public int getEventActionsCount() {
		return (event_actions!=null) ? event_actions.size() : 0;
	}

	public SportsAction getEventAction(int position) {
		if ( event_actions != null ) {
			// Sorting before indexing makes position refer to the sorted order; it must lie in
			// 0..count-1 or ArrayList throws IndexOutOfBoundsException.
			if ( !mEventsSorted ) {
				SortActions();
			}
			return event_actions.get(position);
		}
		else return null;		
	}

	public abstract int getPlayerPosition();

}
