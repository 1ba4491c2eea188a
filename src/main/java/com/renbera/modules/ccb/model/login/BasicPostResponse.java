/*
 * Carries the outcome of a website form post: the raw HTTP response or page HTML, or a flag that
 * the account already exists.
 */
package com.renbera.modules.ccb.model.login;

import com.renbera.modules.ccb.model.messages.RestMessage;

import org.simpleframework.xml.Root;

import retrofit.client.Response;

@Root(strict = false)
public class BasicPostResponse extends RestMessage {

    public Response rawResponse;

    public String rawHtml;

    public boolean individualAlreadyExists;
}
