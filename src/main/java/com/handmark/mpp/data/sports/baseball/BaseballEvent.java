/*
 * Baseball event type that adds nothing to SportsEvent; attribute construction is passed straight
 * to it.
 */
package com.handmark.mpp.data.sports.baseball;

import com.handmark.mpp.data.sports.SportsEvent;

import org.xml.sax.Attributes;

public class BaseballEvent extends SportsEvent {
    public BaseballEvent() {
    }

    public BaseballEvent(Attributes atts) {
        super(atts);
    }
}
