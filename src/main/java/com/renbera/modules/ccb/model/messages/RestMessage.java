package com.renbera.modules.ccb.model.messages;

import java.io.Serializable;

/**
 * Common type of every reply a CCBLoader delivers; callers cast it to the reply class of the
 * request they made.
 */
public class RestMessage implements Serializable {
    /**
     * Every reply class uses this same fixed serialVersionUID; changing it stops older serialized
     * replies from reading.
     */
    private static final long serialVersionUID = -1L;
}
