package com.renbera.modules.ccb.model.events;

import com.renbera.modules.ccb.model.smallgroups.SmallGroup;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Unknown child elements in the XML are skipped, so this class binds only the fields listed here.
 */
@Root(strict = false)
public class Attendance {

    @Element(required = false)
    public String occurrence;

    @Element(required = false)
    public SmallGroup group;

    @Element(required = false)
    public Event event;

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Equality holds against the same attendance or an Event, never another Attendance, and
        // compares this attendance's event id with that Event's id.
        if (o == this)
        {
            result = true;
        } else if (o instanceof Event)
        {
            Event e = (Event) o;

            if (e != null) {
                // Two null ids count as equal, but a null event here always gives false.
                if (event != null && (event.id == null ? e.id == null : event.id.equals(e.id))) {
                    result = true;
                }
            }
        }

        return result;
    }
}
