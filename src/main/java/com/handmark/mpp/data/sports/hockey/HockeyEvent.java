/*
 * Hockey event type, built from an element's attributes or empty; all parsing and state come from
 * SportsEvent.
 */
package com.handmark.mpp.data.sports.hockey;

import com.handmark.mpp.data.sports.SportsEvent;

import org.xml.sax.Attributes;

/**
 * Adds no behaviour to SportsEvent; only the class type differs.
 */
public class HockeyEvent extends SportsEvent {
    public HockeyEvent() {
    }

    public HockeyEvent(Attributes atts) {
        super(atts);
    }
}
