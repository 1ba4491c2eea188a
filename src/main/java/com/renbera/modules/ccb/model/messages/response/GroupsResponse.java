package com.renbera.modules.ccb.model.messages.response;

import com.renbera.modules.ccb.model.smallgroups.SmallGroup;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Response holding groups, or lookup entries (id and name), in its items element.
 */
@Root(name = "response", strict = false)
public class GroupsResponse extends Response {
    private static final long serialVersionUID = -1L;

    /**
     * Group search and lookup lists share this type; a lookup item fills only item_id and name.
     */
    @ElementList(name = "items", entry = "item", required = false)
    public List<SmallGroup> items;
}
