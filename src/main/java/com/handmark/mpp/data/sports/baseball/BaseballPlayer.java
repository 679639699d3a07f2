/*
 * Baseball player that reports the baseball participant type and a fixed position of 0, while
 * attribute parsing is left to Player.
 */
package com.handmark.mpp.data.sports.baseball;

import com.handmark.mpp.data.sports.Player;

import org.xml.sax.Attributes;

public class BaseballPlayer extends Player {
    public BaseballPlayer() {
    }

    public BaseballPlayer(Attributes atts) {
        super(atts);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_BASEBALL_PLAYER;
    }

    @Override
    public int getPlayerPosition() {
        return 0;
    }

}
