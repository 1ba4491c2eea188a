/*
 * Binds the ccb_api root of an events reply to an EventsResponse, whose items hold the events. A
 * reply without a response element leaves response null.
 */
package com.renbera.modules.ccb.model.messages;

import com.renbera.modules.ccb.model.messages.response.EventsResponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * CCB reply listing events (public_calendar_listing, event_profile).
 */
@Root(name = "ccb_api", strict = false)
public class EventsRestMessage extends RestMessage {
    private static final long serialVersionUID = -1L;

    @Element(name = "response", required = false)
    public EventsResponse response;
}
