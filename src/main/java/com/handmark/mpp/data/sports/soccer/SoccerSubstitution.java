/*
 * Substitution action. After SoccerAction reads the common attributes, the player id is replaced
 * with the incoming player, and the outgoing player is kept separately.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;

import org.xml.sax.Attributes;

/**
 * A substitution: the replacing player (the action's player) comes on for the original one.
 */
public class SoccerSubstitution extends SoccerAction {

    private static final String person_original_idref = "person-original-idref";
    private static final String person_replacing_idref = "person-replacing-idref";

    private String mplayer_out_idref = "";

    public SoccerSubstitution() {
    }

    public SoccerSubstitution(Attributes atts) {
        super(atts);
        // This overwrites the player-idref that the super constructor stored; when
        // person-replacing-idref is absent the player id becomes "" whatever player-idref held.
        mplayer_idref = valueOf(atts.getValue(person_replacing_idref));
        mplayer_out_idref = valueOf(atts.getValue(person_original_idref));
    }

    public String getPlayerOutId() {
        return mplayer_out_idref;
    }

    @Override
    public int getActionType() {
        return ACTION_SOCCER_SUBSTITUTION;
    }

    @Override
    public String getActionDesc() {
        return Configuration.getApplicationContext().getString(R.string.substitution);
    }

}
