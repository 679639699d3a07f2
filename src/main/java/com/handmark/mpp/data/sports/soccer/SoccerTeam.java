package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Class holding game information about a soccer team
 */
public class SoccerTeam extends Team {
    /**
     * Used both as the property key and as the XML attribute name read in parseSoccerStats.
     */
    private static final String shots_shootout_scored = "shots-shootout-scored";

    public SoccerTeam()
    {
        super();
    }

    public SoccerTeam(Attributes attributes)
    {
        super(attributes);
    }

    //************************* Properties with values *********************************/
	
	/**
	 * Return the number shots scored in the shootout
	 * 
	 * @return the number shots scored in the shootout
	 */
	public String getShotsShootoutScored() {
		return getPropertyValue(shots_shootout_scored);
	}

    /**
     * Return the number shots scored in the shootout as integer
     * @return the number shots scored in the shootout
     */
    public int getShotsShootoutScoredInt() {
        String shootOutStr = getShotsShootoutScored();
        // Returns whatever Utils.ParseInteger makes of the stored text, which may be missing if
        // the attribute was never parsed.
        return Utils.ParseInteger(shootOutStr);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_SOCCER_TEAM;
    }

    @Override
    protected Player createPlayer()
    {
        return new SoccerPlayer();
    }

    //******************** Parse tags **************************************
    /**
     * Parse the tags specific to soccer
     * @param attributes
     * 		The attributes for the participant XML tag
     */
    public void parseSoccerStats(Attributes attributes)
    {
        // Attributes.getValue returns null when the tag lacks this attribute, so the stored
        // property can be null.
        setProperty(shots_shootout_scored, attributes.getValue(shots_shootout_scored));
    }

    //****************  Soccer specific methods *****************************/
    /**
     * Returns The starting players
     * @return The starting players
     */
    public ArrayList<Player> getStarters() {
        // A player counts as a starter only when getPlayerStatus() is 1. Coaching staff are not
        // excluded here, so a staff entry with status 1 is also returned by getCoaches.
        ArrayList<Player> Starters = new ArrayList<Player>();
        int nplayers = getPlayersCount();
        for(int i=0;i<nplayers;i++) {
            Player curplayer = getPlayerByPosition(i);
            if(curplayer!=null) {
                int status = curplayer.getPlayerStatus();
                if(status == Player.STATUS_STARTER)
                    Starters.add(curplayer);
            }
        }
        return Starters;
    }

    /**
     * Returns The substitutes
     * @return The substitutes
     */
    public ArrayList<Player> getSubstitutes() {
        ArrayList<Player> Substitutes = new ArrayList<Player>();
        int nplayers = getPlayersCount();
        for(int i=0;i<nplayers;i++) {
            // The cast relies on this team's players being SoccerPlayer instances, which
            // createPlayer supplies.
            SoccerPlayer curplayer = (SoccerPlayer)getPlayerByPosition(i);
            if(curplayer!=null) {
                int status = curplayer.getPlayerStatus();
                // Any status other than 1 counts as a substitute, but coaching staff are left out
                // so they appear only in getCoaches.
                if(status != Player.STATUS_STARTER && !curplayer.isCoachingStaff()) {
                    Substitutes.add(curplayer);
                }
            }
        }
        return Substitutes;
    }

    /**
     * Returns The coaching staff
     * @return The coaching staff
     */
    public ArrayList<Player> getCoaches() {
        ArrayList<Player> Coaches = new ArrayList<Player>();
        int nplayers = getPlayersCount();
        for(int i=0;i<nplayers;i++) {
            SoccerPlayer curplayer = (SoccerPlayer)getPlayerByPosition(i);
            if(curplayer!=null) {
                // Status is ignored here: every coaching-staff entry is returned, whatever its
                // status.
                if(curplayer.isCoachingStaff()) {
                    Coaches.add(curplayer);
                }
            }
        }
        return Coaches;
    }
}
