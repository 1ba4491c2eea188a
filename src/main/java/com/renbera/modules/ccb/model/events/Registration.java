/*
 * Maps a registration element to its optional limit child, kept as text. Unknown children are
 * ignored because strict is false.
 */
package com.renbera.modules.ccb.model.events;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * Registration settings of an event (event_profile).
 */
@Root(name = "registration", strict = false)
public class Registration implements Serializable {
    private static final long serialVersionUID = -1L;

    @Element(required = false)
    public String limit;
}
