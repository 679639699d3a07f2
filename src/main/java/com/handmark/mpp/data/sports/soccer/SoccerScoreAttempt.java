/*
 * Attempt-on-goal action with only SoccerAction's fields, its own action type and a localised
 * description.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;

import org.xml.sax.Attributes;

/**
 * An attempt on goal that did not count as a goal.
 */
public class SoccerScoreAttempt extends SoccerAction {

    public SoccerScoreAttempt() {
    }

    public SoccerScoreAttempt(Attributes atts) {
        super(atts);
    }

    @Override
    public int getActionType() {
        return ACTION_SOCCER_SCORE_ATTEMPT;
    }

    @Override
    public String getActionDesc() {
        return Configuration.getApplicationContext().getString(R.string.soccer_score_attempt);
    }

}
