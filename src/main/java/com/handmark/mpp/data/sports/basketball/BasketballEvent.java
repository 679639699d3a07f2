/*
 * Basketball event type that adds nothing to SportsEvent; attribute construction is passed
 * straight to it.
 */
package com.handmark.mpp.data.sports.basketball;

import com.handmark.mpp.data.sports.SportsEvent;

import org.xml.sax.Attributes;

public class BasketballEvent extends SportsEvent {
    public BasketballEvent() {
    }

    public BasketballEvent(Attributes atts) {
        super(atts);
    }


}
