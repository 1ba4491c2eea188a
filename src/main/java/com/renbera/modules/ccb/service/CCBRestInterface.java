/*
 * Declares the synchronous Retrofit 1 calls the module makes to the remote server. Most methods
 * GET the api.php endpoint, and the fixed srv query parameter in each annotation picks the
 * service. Any extra arguments are appended as further query parameters. Retrofit's converter
 * turns each reply into a message object, except for the three methods that return the raw
 * Response. The last two methods post multipart forms to the public sign-up and password pages
 * instead of the API.
 */
package com.renbera.modules.ccb.service;

import com.renbera.modules.ccb.model.messages.CheckInRestMessage;
import com.renbera.modules.ccb.model.messages.EventsRestMessage;
import com.renbera.modules.ccb.model.messages.GroupsRestMessage;
import com.renbera.modules.ccb.model.messages.UserRestMessage;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;

public interface CCBRestInterface {
    /**
     * Both dates are sent exactly as given, since nothing here formats or checks them.
     */
    @GET("/api.php?srv=public_calendar_listing")
    EventsRestMessage calendarList(@Query("date_start") String date_start, @Query("date_end") String date_end);

    @GET("/api.php?srv=event_profile")
    EventsRestMessage eventProfile(@Query("id") Integer id);

    /**
     * Retrofit 1 drops a query parameter whose value is null, so any of the four filters can be
     * passed as null to leave that criterion out of the search.
     */
    @GET("/api.php?srv=group_search")
    GroupsRestMessage performGroupSearch( @Query("area_id") Integer area_id, @Query("meet_day_id") Integer meet_day_id, @Query("meet_time_id") Integer meet_time_id, @Query("type_id") Integer type_id);

    /**
     * Takes the id as a String, while eventProfile takes an Integer; both end up as plain query
     * text.
     */
    @GET("/api.php?srv=group_profile_from_id")
    GroupsRestMessage groupProfile(@Query("id") String id);

    /**
     * These four list calls send only their srv value and share the same reply wrapper type as the
     * group searches.
     */
    @GET("/api.php?srv=area_list")
    GroupsRestMessage groupSearchWhereList();

    @GET("/api.php?srv=meet_day_list")
    GroupsRestMessage groupSearchDayList();

    @GET("/api.php?srv=meet_time_list")
    GroupsRestMessage groupSearchTimeList();

    @GET("/api.php?srv=group_type_list")
    GroupsRestMessage groupSearchTypeList();

    @Deprecated
    @FormUrlEncoded
    @POST("/api.php?srv=create_individual")
    UserRestMessage createUser(@Field("first_name") String firstName,
                               @Field("last_name") String lastName,
                               @Field("gender") String gender,
                               @Field("birthday") String dob,
                               @Field("anniversary") String annDate,
                               @Field("membership_date") String memDate,
                               @Field("email") String email,
                               @Field("mailing_street_address") String address,
                               @Field("mailing_city") String city,
                               @Field("mailing_state") String state,
                               @Field("mailing_zip") String zip,
                               @Field("contact_phone") String phone);

    @Deprecated
    @GET("/api.php?srv=set_individual_credentials")
    UserRestMessage createCredentials(@Query("id") String id,
                                      @Query("username") String username,
                                      @Query("password") String password);

    /**
     * Whatever is passed as the argument is sent as the email query parameter.
     */
    @GET("/api.php?srv=individual_search")
    UserRestMessage profileSearch(@Query("email") String id);

    @GET("/api.php?srv=individual_profile_from_login_password")
    CheckInRestMessage login(@Query("login") String login,
                             @Query("password") String password);

    /**
     * Returns the raw Response, so the caller has to read and parse the body itself.
     */
    @GET("/api.php?srv=attendance_profile")
    Response profileAttendance(@Query("id") String id, @Query("occurrence") String occurrence);

    /**
     * The third argument is sent under the query name status.
     */
    @GET("/api.php?srv=add_individual_to_event")
    CheckInRestMessage checkIn(@Query("id") String id, @Query("event_id") String event_id, @Query("status") String checked_in);

    @GET("/api.php?srv=individual_attendance")
    CheckInRestMessage eventAttendance(@Query("individual_id") String id);

    /**
     * The ax part chooses the form action; CCBWebRequestInterface posts the same field names to
     * this page as a URL-encoded form, using ax set to request_new.
     */
    @Multipart
    @POST("/w_sign_up.php")
    Response createAccount(@Part("ax") String ax,
                                          @Part("section_row[name_first]") String contact_first_name,
                                          @Part("section_row[name_last]") String contact_last_name,
                                          @Part("section_row[email_primary]") String member_email,
                                          @Part("section_row[phone_contact]") String contact_phone);

    /**
     * The equivalent URL-encoded request in CCBWebRequestInterface sets ax to request_forgotten.
     */
    @Multipart
    @POST("/w_password.php")
    Response passwordReset(@Part("ax") String ax,
                           @Part("section_row[email_primary]") String member_email);
}
