/*
 * Abstract base for event participants: each subclass reports a numeric type from the PARTICIPANT_
 * constants and may supply an icon URL, from which a logo enclosure is built using the object's
 * ID.
 */
package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.Enclosure;

import org.xml.sax.Attributes;

public abstract class Participant extends SportsObject {
	
	public static final int PARTICIPANT_SOCCER_TEAM = 1;
	public static final int PARTICIPANT_SOCCER_PLAYER = 2;
	public static final int PARTICIPANT_FOOTBALL_TEAM = 3;
	public static final int PARTICIPANT_FOOTBALL_PLAYER = 4;
	public static final int PARTICIPANT_BASKETBALL_TEAM = 5;
	public static final int PARTICIPANT_BASKETBALL_PLAYER = 6;
	public static final int PARTICIPANT_BASEBALL_TEAM = 7;
	public static final int PARTICIPANT_BASEBALL_PLAYER = 8;
	public static final int PARTICIPANT_HOCKEY_TEAM = 9;
	public static final int PARTICIPANT_HOCKEY_PLAYER = 10;
	
	protected Enclosure iconEnclosure = null;
	
	public Participant() {
	}
	
	public Participant(Attributes atts) {
		super(atts);
	}

	public String getIconUrl() { 
		return ""; 
	}
	
	public boolean hasParticipantLogo() { 
		return getID().length()>0 && getIconUrl().length()>0; 
	}

	public Enclosure getParticipantLogoEnclosure() { 
		// Built on the first call and reused, so the URL and ID seen at that moment stay fixed in
		// the enclosure.
		if ( iconEnclosure == null ) {
			iconEnclosure = new Enclosure("image/", getIconUrl(), getID() + "");
		}
		return iconEnclosure; 
	}

	public abstract int getParticipantType();
}
