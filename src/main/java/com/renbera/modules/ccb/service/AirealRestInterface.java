/*
 * Declares the Retrofit calls to the Aireal check-in service: list or fetch check-ins, post a new
 * one as a multipart form, and delete one. Every call authenticates with app_id and api_key, and
 * calls returning Response hand back the raw HTTP reply for the caller to inspect.
 */
package com.renbera.modules.ccb.service;

import com.renbera.modules.ccb.model.events.CheckIn;
import com.renbera.modules.ccb.model.messages.AirealRestMessage;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit runs each method on the calling thread and throws RetrofitError on network or HTTP
 * failure, so callers must stay off the main thread.
 */
public interface AirealRestInterface {

    // GET Calls --------------------------------------------------------------------------

    @GET("/checkin/")
    List<CheckIn> listRegistrations(
            @Query("app_id") String app_id,
            @Query("api_key") String api_key,
            @Query("email") String email
    );

    /**
     * The id is the service's record id, placed in the URL path.
     */
    @GET("/checkin/{id}")
    AirealRestMessage findRegistration(
            @Path("id") String id,
            @Query("app_id") String app_id,
            @Query("api_key") String api_key
        );

    // POST Calls --------------------------------------------------------------------------

    @Multipart
    @POST("/checkin/")
    Response checkIn(
            @Part("app_id") String app_id,
            @Part("api_key") String api_key,
            @Part("name") String name,
            @Part("email") String email,
            @Part("event_name") String event_name,
            @Part("event_timestamp") String event_timestamp,
            @Part("event_id_ccb") String event_id_ccb,
            @Part("count_adult") String count_adult,
            @Part("count_child") String count_child,
            @Part("comments") String comments
    );

    /**
     * Deletes by the service's record id; the reply body is left unparsed.
     */
    @DELETE("/checkin/{id}")
    Response deleteRegistration(
            @Query("app_id") String app_id,
            @Query("api_key") String api_key,
            @Path("id") String id
    );
}
