/*
 * Football event that keeps game-state details as named properties in the SportsEvent property
 * store and reads them back through typed getters. parseFootballMetadata copies period, clock,
 * possession, down, distance and week attributes into that store, and the getters look them up
 * under the same keys, so they return nothing useful until it has run. Liveness, the TV channel
 * from a video content code, and recap or preview highlights are derived from data held by the
 * base class.
 */
package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.sports.SportsContentCode;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.SportsHighlight;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

public class FootballEvent extends SportsEvent {

    private static final String period_value = "period-value";
    private static final String period_time_remaining = "period-time-remaining";
    private static final String team_in_possession_idref = "team-in-possession-idref";
    private static final String down = "down";
    private static final String distance_for_1st_down = "distance-for-1st-down";
    private static final String week = "week";
    private static final String schedule_of_team = "schedule-of-team";
    private static final String video_ref = "video-ref";

    public FootballEvent() {
    }

    public FootballEvent(Attributes atts) {
        super(atts);
    }

    @Override
    public boolean isLive() {
        boolean bIsLive = false;
        switch (this.getEventStatus()) {
            case STATUS_PRE_EVENT:
                bIsLive = eventHasStarted();
                break;

            case STATUS_MID_EVENT:
            case STATUS_INTERMISSION:
            case STATUS_SHOOTOUT:
                bIsLive = true;
                break;
        }
        return bIsLive;
    }

    /**
     * Values are stored as read, including null for an absent attribute; schedule-of-team is read
     * by getScheduleOfTeamId but not written here.
     */
    public void parseFootballMetadata(Attributes atts) {
        setProperty(period_value, atts.getValue(period_value));
        setProperty(period_time_remaining, atts.getValue(period_time_remaining));
        setProperty(team_in_possession_idref, atts.getValue(team_in_possession_idref));
        setProperty(down, atts.getValue(down));
        setProperty(distance_for_1st_down, atts.getValue(distance_for_1st_down));
        setProperty(week, atts.getValue(week));
    }

    public String getPeriod() {
        return getPropertyValue(period_value);
    }

    public String getTimeRemaining() {
        return getPropertyValue(period_time_remaining);
    }

    /**
     * Returns the value of the video-ref content code, or an empty string when the event has none.
     */
    public String getTVChannel() {
        SportsContentCode scc = getContentCode(video_ref);
        return scc != null ? scc.getValue() : "";
    }

    public String getScheduleOfTeamId() {
        return getPropertyValue(schedule_of_team);
    }

    /**
     * The cast throws ClassCastException if the participant with that id is not a Team.
     */
    public Team getTeamInPossession() {
        return (Team)getParticipantById(getPropertyValue(team_in_possession_idref));
    }

    public int getDown() {
        return Utils.ParseInteger(getPropertyValue(down));
    }

    public String getDistanceFor1stDown() {
        return getPropertyValue(distance_for_1st_down);
    }

    public String getWeek(){
        return getPropertyValue(week);
    }

    public SportsHighlight getRecap() {
        if (highlights != null) {
            for (SportsHighlight h : highlights) {
                if (h.isRecap()) {
                    return h;
                }
            }
        }
        return null;
    }

    public SportsHighlight getPreview() {
        if (highlights != null) {
            for (SportsHighlight h : highlights) {
                if (h.isPreview()) {
                    return h;
                }
            }
        }
        return null;
    }




}
