/*
 * Maps a resource element: id comes from an attribute, name and notes from child elements. Every
 * part is optional and kept as text, so a missing one stays null.
 */
package com.renbera.modules.ccb.model.events;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * A resource booked for an event (event_profile).
 */
@Root(name = "resource", strict = false)
public class Resource implements Serializable {
    private static final long serialVersionUID = -1L;

    @Attribute(required = false)
    public String id;
    @Element(required = false)
    public String name;
    @Element(required = false)
    public String notes;
}
