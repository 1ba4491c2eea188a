/*
 * Holds one check-in record exchanged with the Aireal check-in service as JSON, with
 * @SerializedName mapping two fields to other JSON keys. Its equals compares ccb_id either with
 * the ccb_id inside an Event's event_name or with another CheckIn's ccb_id, so a check-in can be
 * matched against an event directly.
 */
package com.renbera.modules.ccb.model.events;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckIn implements Serializable {
    private static final long serialVersionUID = -1L;

    public String app_id;

    public String event_name;

    public String email;
    public String name;

    /**
     * Head counts are kept as strings and sent unchanged as multipart form parts.
     */
    public String count_adult;
    public String count_child;

    /**
     * Written and read as event_id_ccb in JSON; it is the key both equals branches compare.
     */
    @SerializedName("event_id_ccb")
    public String ccb_id;

    public String created;
    public String comments;
    public String event_timestamp;

    /**
     * The service's own record id, mapped from the JSON key id.
     */
    @SerializedName("id")
    public String aireal_id;

    public CheckIn() {

    }

    @Override
    public String toString() {
        return "CheckIn{" +
                "aireal_id='" + aireal_id + '\'' +
                ", app_id='" + app_id + '\'' +
                ", event_name='" + event_name + '\'' +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", count_adult='" + count_adult + '\'' +
                ", count_child='" + count_child + '\'' +
                ", ccb_id='" + ccb_id + '\'' +
                ", created='" + created + '\'' +
                ", comments='" + comments + '\'' +
                ", event_timestamp='" + event_timestamp + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Event)
        {
            Event e = (Event) o;

            // An event_name without a ccb_id matches no check-in.
            if (e.event_name != null && e.event_name.ccb_id != null && e.event_name.ccb_id.equals(ccb_id))
                return true;
        } else if (o instanceof CheckIn)
        {
            CheckIn c = (CheckIn) o;

            // Two null ccb_ids count as equal, so a check-in always equals itself.
            if (c.ccb_id == null ? ccb_id == null : c.ccb_id.equals(ccb_id))
                return true;
        }

        return result;
    }
}
