/*
 * Base of the soccer match actions (goals, attempts, bookings, substitutions). The attribute
 * constructor reads the minute and the player and team ids from a SAX element and stores "" for
 * any that is absent. Subclasses call it first and then read their own attributes, and may
 * overwrite these fields.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

/**
 * Shared state of soccer actions: the minute of the match as text and as a number, and the player
 * and team the action belongs to.
 */
public abstract class SoccerAction extends SportsAction {

    protected static final String minutes_elapsed = "minutes-elapsed";
    protected static final String player_idref = "player-idref";
    protected static final String team_idref = "team-idref";

    protected String mminutes_elapsed = "";
    protected String mplayer_idref = "";
    protected String mteam_idref = "";
    protected int mminutes_elapsed_int = 0;

    public SoccerAction() {
    }

    public SoccerAction(Attributes atts) {
        mminutes_elapsed = valueOf(atts.getValue(minutes_elapsed));
        // A minute that is absent or not a plain integer, such as "45+2", gives 0 here, while the
        // text field keeps it as given.
        mminutes_elapsed_int = Utils.ParseInteger(mminutes_elapsed);
        mplayer_idref = valueOf(atts.getValue(player_idref));
        mteam_idref = valueOf(atts.getValue(team_idref));
    }

    protected static String valueOf(String value) {
        return (value != null) ? value : "";
    }

    @Override
    public String getPlayerId() {
        return (mplayer_idref != null) ? mplayer_idref : "";
    }

    @Override
    public String getTeamId() {
        return (mteam_idref != null) ? mteam_idref : "";
    }

    public String getMinutesElapsed() {
        return mminutes_elapsed;
    }
}
