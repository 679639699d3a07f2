package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;

/**
 * Represents a substitution of a player for another player.
 * This class holds the player who left the game
 */
public class SoccerSubstitutionOut extends SoccerAction {

    /**
     * Default constructor
     */
    public SoccerSubstitutionOut() {
    }

    /**
     * Constructor
     * @param minutes_text - minutes as text
     * @param minutes_int - minutes as integer
     * @param playeridref - player id reference
     * @param teamidref - team id reference
     */
    public SoccerSubstitutionOut(String minutes_text, int minutes_int, String playeridref, String teamidref) {
        // The text form goes to mminutes_elapsed and the integer form to mminutes_elapsed_int, so both
        // must describe the same minute.
        mminutes_elapsed = minutes_text;
        mminutes_elapsed_int = minutes_int;
        mplayer_idref = playeridref;
        mteam_idref = teamidref;
    }

    /**
     * Return the Action type
     * @return the Action type
     */
    @Override
    public int getActionType() {
        return ACTION_SOCCER_SUBSTITUTION_OUT;
    }

    /**
     * Return the Action description
     * @return the Action description
     */
    @Override
    public String getActionDesc() {
        // Needs the application context set in Configuration beforehand. The label is the shared
        // substitution string resource.
        return Configuration.getApplicationContext().getString(R.string.substitution);
    }

}
