package com.renbera.modules.ccb.model.messages.response;

import com.renbera.modules.ccb.model.events.User;
import com.renbera.modules.ccb.model.messages.request.Error;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The response element of a CCB reply. errors stays null when the reply has no errors element.
 */
@Root(name = "response", strict = false)
public class Response implements Serializable {
    private static final long serialVersionUID = -1L;

    @ElementList(name = "errors", entry = "error", required = false)
    public List<Error> errors;

    /**
     * Like errors, individuals is null when the reply has no such element, so check both before
     * iterating.
     */
    @ElementList(name = "individuals", entry = "individual", required = false)
    public List<User> individuals;
}
