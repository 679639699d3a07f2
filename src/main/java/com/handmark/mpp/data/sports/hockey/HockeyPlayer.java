/*
 * Hockey player that keeps all of Player's parsing and reports the hockey participant type and a
 * fixed position of 0 for every player.
 */
package com.handmark.mpp.data.sports.hockey;

import com.handmark.mpp.data.sports.Player;

import org.xml.sax.Attributes;

public class HockeyPlayer extends Player {
    public HockeyPlayer() {
    }

    public HockeyPlayer(Attributes atts) {
        super(atts);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_HOCKEY_PLAYER;
    }

    @Override
    public int getPlayerPosition() {
        return 0;
    }

}
