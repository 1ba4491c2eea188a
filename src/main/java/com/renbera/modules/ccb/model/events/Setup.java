/*
 * Maps a setup element's start, end and notes children as raw text. None is required, and start
 * and end are not parsed into times here.
 */
package com.renbera.modules.ccb.model.events;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * The setup period of an event (event_profile).
 */
@Root(name = "setup", strict = false)
public class Setup implements Serializable {
    private static final long serialVersionUID = -1L;

    @Element(required = false)
    public String start;
    @Element(required = false)
    public String end;
    @Element(required = false)
    public String notes;
}
