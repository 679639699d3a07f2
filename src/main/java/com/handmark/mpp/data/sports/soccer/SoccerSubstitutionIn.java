/*
 * Substitution action with only the default constructor, so its SoccerAction fields keep their
 * initial values ("" and minute 0) unless they are set directly. It has its own action type but
 * shares its description string with SoccerSubstitution.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;

/**
 * Represents a substitution of a player for another player.
 * This class holds the player who entered the game
 */
public class SoccerSubstitutionIn extends SoccerAction {

    /**
     * Default constructor
     */
    public SoccerSubstitutionIn() {
    }

    /**
     * Return the Action type
     * @return the Action type
     */
    @Override
    public int getActionType() {
        return ACTION_SOCCER_SUBSTITUTION_IN;
    }

    /**
     * Return the Action description
     * @return the Action description
     */
    @Override
    public String getActionDesc() {
        return Configuration.getApplicationContext().getString(R.string.substitution);
    }

}
