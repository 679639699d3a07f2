/*
 * Hockey team whose parsing is Team's. It reports the hockey team type, and wherever Team makes
 * players through createPlayer they are HockeyPlayer objects.
 */
package com.handmark.mpp.data.sports.hockey;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.Team;

import org.xml.sax.Attributes;

public class HockeyTeam extends Team {

    public HockeyTeam() {
    }

    public HockeyTeam(Attributes atts) {
        super(atts);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_HOCKEY_TEAM;
    }


    @Override
    protected Player createPlayer() {
        return new HockeyPlayer();
    }
}
