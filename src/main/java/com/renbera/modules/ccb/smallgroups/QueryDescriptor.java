package com.renbera.modules.ccb.smallgroups;

import com.renbera.modules.ccb.model.smallgroups.SmallGroup;
import com.renbera.modules.ccb.service.CCBLoader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The chosen group search criteria, keyed by the lookup request type (area, day, time, type) they
 * were picked from; a missing key means any.
 */
public class QueryDescriptor implements Serializable {
    private static final long serialVersionUID = -1L;

    /**
     * At most one choice per lookup type: putting again replaces it, and removing the key returns
     * it to any.
     */
    public Map<CCBLoader.RequestType, SmallGroup> map = new HashMap<CCBLoader.RequestType, SmallGroup>();
}
