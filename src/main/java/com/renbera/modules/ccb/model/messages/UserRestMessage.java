/*
 * Binds the ccb_api root of an individual reply to a plain Response, so callers read individuals
 * or errors from it. response stays null if absent.
 */
package com.renbera.modules.ccb.model.messages;

import com.renbera.modules.ccb.model.messages.response.Response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * CCB reply to individual search and creation calls.
 */
@Root(name = "ccb_api", strict = false)
public class UserRestMessage extends RestMessage {
    private static final long serialVersionUID = -1L;

    @Element(name = "response", required = false)
    public Response response;
}
