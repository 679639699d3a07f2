/*
 * Soccer player that reports the soccer participant type and a fixed position of 0, and can tell
 * coaching staff from players.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.sports.Player;

import org.xml.sax.Attributes;

/**
 * A soccer squad member; the coaching staff is listed among the players with position "coach".
 */
public class SoccerPlayer extends Player {

    private static final String coach = "coach";

    public SoccerPlayer() {
    }

    public SoccerPlayer(Attributes atts) {
        super(atts);
    }

    public boolean isCoachingStaff() {
        // Exact, case-sensitive match against the regular position, so "Coach" is not counted as
        // staff.
        return getPropertyValue(position_regular).equals(coach);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_SOCCER_PLAYER;
    }

    @Override
    public int getPlayerPosition() {
        return 0;
    }

}
