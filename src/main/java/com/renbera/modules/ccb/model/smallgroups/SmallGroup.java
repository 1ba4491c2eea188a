/*
 * Maps one item element of a CCB groups or lookup reply into public text fields. Every field is
 * optional, so an entry carrying only item_id and name leaves the rest null. The date and times
 * stay raw text, and nothing here parses them.
 */
package com.renbera.modules.ccb.model.smallgroups;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * A CCB group from group_search, or one entry (item_id and name) of a search lookup list.
 */
@Root(name = "item", strict = false)
public class SmallGroup implements Serializable {
    private static final long serialVersionUID = -1L;

    @Element(required = false)
    public String item_id;
    @Element(required = false)
    public String name;
    @Element(required = false)
    public String grouping_name;
    @Element(required = false)
    public String area_name;
    @Element(required = false)
    public String meet_day_name;
    @Element(required = false)
    public String meet_time_name;
    @Element(required = false)
    public String group_type_name;
    @Element(required = false)
    public String owner_name;
    @Element(required = false)
    public String owner_email_primary;
    @Element(required = false)
    public String description;
    @Element(required = false)
    public String date;
    @Element(required = false)
    public String start_time;
    @Element(required = false)
    public String end_time;
}
