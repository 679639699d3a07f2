/*
 * Baseball team that reports the baseball team participant type and overrides the createPlayer
 * factory so that it returns a new BaseballPlayer.
 */
package com.handmark.mpp.data.sports.baseball;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.Team;

import org.xml.sax.Attributes;

public class BaseballTeam extends Team {

    public BaseballTeam() {
    }

    public BaseballTeam(Attributes atts) {
        super(atts);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_BASEBALL_TEAM;
    }


    @Override
    protected Player createPlayer() {
        return new BaseballPlayer();
    }
}
