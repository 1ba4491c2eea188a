/*
 * Maps a CCB event_name element to its ccb_id attribute and text content. strict = false lets
 * unexpected XML be skipped instead of failing the parse.
 */
package com.renbera.modules.ccb.model.events;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.io.Serializable;

/**
 * An event's name with its CCB id, e.g. &lt;event_name ccb_id="64"&gt;Bible Study&lt;/event_name&gt;.
 */
@Root(name = "event_name", strict = false)
public class EventName implements Serializable {
    private static final long serialVersionUID = -1L;

    @Attribute(name = "ccb_id", required = false)
    public String ccb_id;

    @Text(required = false)
    public String value;

    @Override
    public String toString() {
        // Null parts print as the word null.
        return "EventName{" +
                "ccb_id='" + ccb_id + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
