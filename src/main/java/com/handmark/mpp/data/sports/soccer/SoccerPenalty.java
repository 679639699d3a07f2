/*
 * Booking action: adds the penalty level attribute to SoccerAction's fields and turns it into a
 * localised red or yellow card description through the application context.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;

import org.xml.sax.Attributes;

/**
 * A booking: penalty-level "red" is a red card, anything else a yellow card.
 */
public class SoccerPenalty extends SoccerAction {

    private static final String penalty_level = "penalty-level";
    private static final String red = "red";

    private String mpenalty_level = "";

    public SoccerPenalty() {
    }

    public SoccerPenalty(Attributes atts) {
        super(atts);
        mpenalty_level = valueOf(atts.getValue(penalty_level));
    }

    public boolean isRedCard() {
        // The match is exact and case-sensitive, so "Red" or an absent level counts as yellow.
        return mpenalty_level.equals(red);
    }

    @Override
    public int getActionType() {
        return ACTION_SOCCER_PENALTY;
    }

    @Override
    public String getActionDesc() {
        return Configuration.getApplicationContext().getString(isRedCard() ? R.string.soccer_red_card : R.string.soccer_yellow_card);
    }

}
