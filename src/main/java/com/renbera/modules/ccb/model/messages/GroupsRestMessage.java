package com.renbera.modules.ccb.model.messages;

import com.renbera.modules.ccb.model.messages.response.GroupsResponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * CCB reply listing groups or search lookups (group_search, area_list, meet_day_list, ...).
 */
@Root(name = "ccb_api", strict = false)
public class GroupsRestMessage extends RestMessage {
    private static final long serialVersionUID = -1L;

    /**
     * Typed as GroupsResponse so items are read as groups; null when the reply has no response
     * element.
     */
    @Element(name = "response", required = false)
    public GroupsResponse response;
}
