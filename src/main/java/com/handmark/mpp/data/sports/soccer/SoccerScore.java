/*
 * Goal action that also keeps the assisting player's id, which is set after construction from a
 * second element.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;

import org.xml.sax.Attributes;

/**
 * A goal. The assisting player comes from a following action-soccer-assisting-player element.
 */
public class SoccerScore extends SoccerAction {

    private String massisting_player_idref = "";

    public SoccerScore() {
    }

    public SoccerScore(Attributes atts) {
        super(atts);
    }

    public void setAssistingPlayerId(Attributes atts) {
        // Reads that element's player-idref, the same attribute name SoccerAction uses for the
        // scorer; when it is absent the assisting id is reset to "".
        massisting_player_idref = valueOf(atts.getValue(player_idref));
    }

    public String getAssistingPlayerId() {
        return massisting_player_idref;
    }

    @Override
    public int getActionType() {
        return ACTION_SOCCER_SCORE;
    }

    @Override
    public String getActionDesc() {
        return Configuration.getApplicationContext().getString(R.string.soccer_goal);
    }

}
