/*
 * Basketball player that reports the basketball participant type and a fixed position of 0, while
 * attribute parsing is left to Player.
 */
package com.handmark.mpp.data.sports.basketball;

import com.handmark.mpp.data.sports.Player;

import org.xml.sax.Attributes;

public class BasketballPlayer extends Player {
    public BasketballPlayer() {
    }

    public BasketballPlayer(Attributes atts) {
        super(atts);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_BASKETBALL_PLAYER;
    }

    @Override
    public int getPlayerPosition() {
        return 0;
    }

}
