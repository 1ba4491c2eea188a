/*
 * Wraps Aireal service results for the loader: the check-ins from a listing call, or the raw HTTP
 * response from a check-in or delete, with toString for logging.
 */
package com.renbera.modules.ccb.model.messages;

import com.renbera.modules.ccb.model.events.CheckIn;

import java.util.List;

import retrofit.client.Response;

public class AirealRestMessage extends RestMessage {
    public List<String> errors;
    public List<CheckIn> list;
    public Response response;

    @Override
    public String toString() {
        return "AirealRestMessage{" +
                "errors=" + errors +
                ", list=" + list +
                ", response=" + response +
                '}';
    }
}
