package com.renbera.modules.ccb.model.messages.response;

import com.renbera.modules.ccb.model.events.Event;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Response holding the events of a calendar listing in its items element.
 */
@Root(name = "response", strict = false)
public class EventsResponse extends Response {
    private static final long serialVersionUID = -1L;

    /**
     * Each item element becomes an Event; the list is null, not empty, when there is no items
     * element.
     */
    @ElementList(name = "items", entry = "item", required = false)
    public List<Event> items;
}
