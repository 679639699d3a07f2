/*
 * Soccer match built on SportsEvent's property store. parseSoccerMetadata copies four attributes
 * into it, possibly from more than one element, and the getters read them back. getMinutesElapsed
 * combines the minute and the added time into one clock string. isLive decides from the event
 * status and, for a pre-event status, from whether the match has started.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

/**
 * A soccer match: adds the match clock (minutes elapsed plus added time) and the competition's
 * round and group to SportsEvent.
 */
public class SoccerEvent extends SportsEvent {

    private static final String minutes_elapsed = "minutes-elapsed";
    private static final String minutes_additional = "minutes-additional";
    private static final String round_name = "round-name";
    private static final String group_name = "group-name";

    public SoccerEvent() {
    }

    public SoccerEvent(Attributes atts) {
        super(atts);
    }

    /**
     * Status 1 counts as live only once the match has started; 2, 8 and 9 are always live.
     */
    @Override
    public boolean isLive() {
        boolean bIsLive = false;
        switch (this.getEventStatus()) {
            // A pre-event status counts as live only when eventHasStarted returns true; any status
            // not listed in this switch stays not live.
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
     * Read from event-metadata-soccer and time-adjustment; absent attributes keep earlier values.
     */
    public void parseSoccerMetadata(Attributes atts) {
        setProperty(minutes_elapsed, atts.getValue(minutes_elapsed));
        setProperty(minutes_additional, atts.getValue(minutes_additional));
        setProperty(round_name, atts.getValue(round_name));
        setProperty(group_name, atts.getValue(group_name));
    }

    /**
     * The match clock, e.g. "67'", or "90' +3" with added time; "" before any minute is known.
     */
    public String getMinutesElapsed() {
        String minutes = getPropertyValue(minutes_elapsed);
        // An empty minute gives "" even when added time is known.
        if (minutes.length() == 0) {
            return "";
        }
        // Added time that is absent, zero or not an integer is left off, e.g. minutes "67" with
        // additional "0" gives "67" followed by MINUTE.
        int additional = Utils.ParseInteger(getPropertyValue(minutes_additional));
        if (additional > 0) {
            return minutes + MINUTE_PLUS + additional;
        }
        return minutes + MINUTE;
    }

    public String getRound() {
        return getPropertyValue(round_name);
    }

    public String getGroup() {
        return getPropertyValue(group_name);
    }
}
