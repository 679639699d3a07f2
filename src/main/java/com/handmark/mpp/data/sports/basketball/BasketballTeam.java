/*
 * Basketball team that reports the basketball team participant type and overrides the createPlayer
 * factory so that each call returns a new BasketballPlayer.
 */
package com.handmark.mpp.data.sports.basketball;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.Team;

import org.xml.sax.Attributes;

public class BasketballTeam extends Team {

    public BasketballTeam() {
    }

    public BasketballTeam(Attributes atts) {
        super(atts);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_BASKETBALL_TEAM;
    }


    @Override
    protected Player createPlayer() {
        return new BasketballPlayer();
    }
}
