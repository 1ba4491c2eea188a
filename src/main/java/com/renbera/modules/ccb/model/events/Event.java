/*
 * Describes one calendar event parsed from CCB XML by Simple XML, where every @Element is optional
 * and an absent element leaves its field null. It is also passed between components as a
 * Serializable bundle extra, which is how the loader receives the event to check in or decline.
 * Two events are equal only when their event_name ids and names and their start and end times all
 * match, and toString lists every field for logging.
 */
package com.renbera.modules.ccb.model.events;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;

public class Event implements Serializable {
    private static final long serialVersionUID = -1L;

    /**
     * Fully qualified class name, usable as a log tag.
     */
    public static final String TAG = Event.class.getName();

    /**
     * Nested element carrying ccb_id and value; equals refuses a match when it or either part is
     * null on either side.
     */
    @Element(name = "event_name", required = false)
    public EventName event_name;
    public Boolean isRegistered = false;

    /**
     * CCB event id; the loader sends it as the event to add or decline.
     */
    @Element(required = false)
    public String id;
    /**
     * Also unannotated, so it is null after parsing.
     */
    public String aireal_id;
    @Element(required = false)
    public String name;
    @Element(required = false)
    public String description;
    @Element(required = false)
    public String leader_notes;
    @Element(required = false)
    public String start_datetime;
    @Element(required = false)
    public String start_date;
    @Element(required = false)
    public String start_time;
    @Element(required = false)
    public String end_datetime;
    @Element(required = false)
    public String end_date;
    @Element(required = false)
    public String end_time;
    @Element(required = false)
    public String timezone;
    @Element(required = false)
    public String recurrence_description;
    /**
     * When the element is missing, the list stays null rather than empty.
     */
    @Element(required = false)
    public List<String> exceptions;
    @Element(required = false)
    public String group;
    @Element(required = false)
    public String organizer;
    @Element(required = false)
    public String phone;
    @Element(required = false)
    public List<Registration> registrations;
    @Element(required = false)
    public List<Resource> resources;
    @Element(required = false)
    public Setup setup;
    @Element(required = false)
    public String event_grouping;
    @Element(required = false)
    public String creator;
    @Element(required = false)
    public String modifier;
    @Element(required = false)
    public String created;
    @Element(required = false)
    public String modified;
    @Element(required = false)
    public String date;
    @Element(required = false)
    public String event_description;
    @Element(required = false)
    public String event_duration;
    @Element(required = false)
    public String event_type;
    @Element(required = false)
    public String location;
    @Element(required = false)
    public String group_name;
    @Element(required = false)
    public String group_type;
    @Element(required = false)
    public String grouping_name;
    @Element(required = false)
    public String leader_name;
    @Element(required = false)
    public String leader_phone;
    @Element(required = false)
    public String leader_email;

    /**
     * Only another Event can compare equal, so passing a CheckIn returns false even though
     * CheckIn.equals accepts an Event.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Event)
        {
            Event e = (Event) o;

            // The same object is always equal; otherwise either side missing event_name, its
            // ccb_id or its value makes the two unequal.
            if (e == this)
                return true;
            if (event_name == null || event_name.ccb_id == null || event_name.value == null)
                return false;
            if (e.event_name == null || e.event_name.ccb_id == null || e.event_name.value == null)
                return false;

            // The same occurrence: same ccb_id and name, and the same start and end time.
            if (event_name.ccb_id.equals(e.event_name.ccb_id) &&
                    event_name.value.equals(e.event_name.value) &&
                    start_time != null &&
                    start_time.equals(e.start_time) &&
                    end_time != null &&
                    end_time.equals(e.end_time))
                result = true;
        }

        // Any mismatch leaves result false; for example two events with the same ccb_id and name
        // but a null start_time on this side are unequal unless they are the same object.
        return result;
    }

    /**
     * Nested event_name, lists and setup print through their own toString.
     */
    @Override
    public String toString() {
        return "Event{" +
                "event_name=" + event_name +
                ", isRegistered=" + isRegistered +
                ", id='" + id + '\'' +
                ", aireal_id='" + aireal_id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", leader_notes='" + leader_notes + '\'' +
                ", start_datetime='" + start_datetime + '\'' +
                ", start_date='" + start_date + '\'' +
                ", start_time='" + start_time + '\'' +
                ", end_datetime='" + end_datetime + '\'' +
                ", end_date='" + end_date + '\'' +
                ", end_time='" + end_time + '\'' +
                ", timezone='" + timezone + '\'' +
                ", recurrence_description='" + recurrence_description + '\'' +
                ", exceptions=" + exceptions +
                ", group='" + group + '\'' +
                ", organizer='" + organizer + '\'' +
                ", phone='" + phone + '\'' +
                ", registrations=" + registrations +
                ", resources=" + resources +
                ", setup=" + setup +
                ", event_grouping='" + event_grouping + '\'' +
                ", creator='" + creator + '\'' +
                ", modifier='" + modifier + '\'' +
                ", created='" + created + '\'' +
                ", modified='" + modified + '\'' +
                ", date='" + date + '\'' +
                ", event_description='" + event_description + '\'' +
                ", event_duration='" + event_duration + '\'' +
                ", event_type='" + event_type + '\'' +
                ", location='" + location + '\'' +
                ", group_name='" + group_name + '\'' +
                ", group_type='" + group_type + '\'' +
                ", grouping_name='" + grouping_name + '\'' +
                ", leader_name='" + leader_name + '\'' +
                ", leader_phone='" + leader_phone + '\'' +
                ", leader_email='" + leader_email + '\'' +
                '}';
    }
}
