/*
 * Runs one CCB or Aireal web request on a background thread and hands its result to the loader
 * framework as a RestMessage. The constructor reads the request type, credentials and CCB base URL
 * from the bundle and builds two Retrofit adapters over one shared OkHttp client: one parses CCB
 * XML with Simple XML, the other talks to the Aireal service through Retrofit's default converter.
 * loadInBackground dispatches on the request type to a helper that reads its own extras from the
 * same bundle, and any exception from a helper turns into a null result.
 */
package com.renbera.modules.ccb.service;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.ccb.model.events.CheckIn;
import com.renbera.modules.ccb.model.events.Event;
import com.renbera.modules.ccb.model.events.User;
import com.renbera.modules.ccb.model.login.BasicPostResponse;
import com.renbera.modules.ccb.model.messages.AirealRestMessage;
import com.renbera.modules.ccb.model.messages.CheckInRestMessage;
import com.renbera.modules.ccb.model.messages.EventsRestMessage;
import com.renbera.modules.ccb.model.messages.RestMessage;
import com.renbera.modules.ccb.model.messages.UserRestMessage;
import com.renbera.modules.ccb.model.smallgroups.SmallGroup;
import com.renbera.modules.ccb.smallgroups.QueryDescriptor;
import com.mobprofs.retrofit.converters.SimpleXmlConverter;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.net.Proxy;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class CCBLoader extends AsyncTaskLoader<RestMessage>{
    public static final String TAG = CCBLoader.class.getName();

    /**
     * Used both as the connect timeout and as the pool's keep-alive time, in milliseconds.
     */
    public static final Integer CONNECTION_TIMEOUT_MILLIS = 10 * 1000; // Cancels connection after 10 seconds

    /**
     * Bundle keys read by the constructor; the two Aireal keys are read by the registration
     * listing and cancel helpers.
     */
    public static final String BUNDLE_REQUEST_TYPE = "RequestType";
    public static final String BUNDLE_PASSWORD = "Password";
    public static final String BUNDLE_USERNAME = "Username";
    public static final String BUNDLE_BASEURL = "BaseUrl";
    public static final String AIREAL_INTERFACE_EVENTIDAIREAL = "AirealEventIdAireal";
    public static final String AIREAL_INTERFACE_EMAIL = "AirealEmail";

    private RequestType requestType;
    private String username;
    private String password;
    private String baseUrl;
    public String AIREAL_BASEURL;

    private CCBRestInterface ccbApi;
    private AirealRestInterface airealApi;
    private CCBWebRequestInterface webRequestInterface;

    private Context context = null;
    private Bundle bundle = null;
    private boolean dataIsReady = false;

    // Possible request types for CCB api calls
    public enum RequestType {
        /**
         * Each value's number equals its ordinal, so getType can index the values array with it;
         * callers store that number under BUNDLE_REQUEST_TYPE.
         */
        GROUP_SEARCH_WHERE_LIST(0),
        GROUP_SEARCH_DAY_LIST(1),
        GROUP_SEARCH_TIME_LIST(2),
        GROUP_SEARCH_TYPE_LIST(3),
        GROUP_SEARCH(4),
        GROUP_PROFILE(5),
        CREATE_USER(6),
        LOGIN(7),
        EVENTS_LIST(8),
        CALENDAR_LIST(9),
        EVENT_CHECKIN(10),
        EVENT_REMOVE_CHECKIN(11),
        EVENT_PROFILE(12),
        PASSWORD_RESET(13),
        SIGNUP(14),
        AIREAL_EVENT_CHECKIN(15),
        AIREAL_EVENT_FINDREGISTRATION(16),
        AIREAL_EVENT_LISTREGISTRATIONS(17),
        AIREAL_EVENT_CANCELREGISTRATION(18);

        /**
         * Cached once, since values() builds a new array on every call.
         */
        private static RequestType[] allValues = values();

        public Integer value = -1;
        RequestType(int i) {
            this.value = i;
        }

        /**
         * An index outside 0 to 18 throws ArrayIndexOutOfBoundsException, and a null Integer
         * throws on unboxing.
         */
        public static RequestType getType(Integer i){
            return allValues[i];
        }
    }

    /**
     * A bundle without BUNDLE_REQUEST_TYPE yields getInt's default of 0, which selects
     * GROUP_SEARCH_WHERE_LIST.
     */
    public CCBLoader(final Context context, final Bundle bundle) {
        super(context);
        this.context = context;
        this.AIREAL_BASEURL = CommonUtilities.getBaseUrl(context);
        this.bundle = bundle;
        this.requestType = RequestType.getType(bundle.getInt(BUNDLE_REQUEST_TYPE));
        this.username = bundle.getString(BUNDLE_USERNAME);
        this.password = bundle.getString(BUNDLE_PASSWORD);
        this.baseUrl = bundle.getString(BUNDLE_BASEURL);

        // The inDev resource flag chooses between the development and production Aireal hosts,
        // replacing the URL read just above.
        if (this.context.getResources().getBoolean(R.bool.inDev)) {
            this.AIREAL_BASEURL = "https://dev.mobileapp.example";
        } else {
            this.AIREAL_BASEURL = "https://mobileapp.example";
        }

        // One client serves both adapters, so its timeout, pool and authenticator apply to CCB and
        // Aireal calls alike.
        OkHttpClient okClient = new OkHttpClient();
        okClient.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        okClient.setFollowRedirects(true);
        // Keeps up to 5 idle connections, each for CONNECTION_TIMEOUT_MILLIS.
        okClient.setConnectionPool(new ConnectionPool(5, CONNECTION_TIMEOUT_MILLIS));
        // When a server or proxy challenges a request, OkHttp calls back here and retries it with
        // an Authorization header built from username and password, whichever host sent the
        // challenge.
        okClient.setAuthenticator(new Authenticator() {
            @Override
            public Request authenticate(Proxy proxy, Response response) throws IOException {
                return response.request().newBuilder()
                        .header("Authorization", Credentials.basic(username, password))
                        .build();
            }

            @Override
            public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                return response.request().newBuilder()
                        .header("Authorization", Credentials.basic(username, password))
                        .build();
            }
        });

        // CCB replies are XML, so this adapter converts them into the model classes with
        // SimpleXmlConverter.
        final RestAdapter ccbRestAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okClient))
                .setEndpoint(baseUrl)
                .setConverter(new SimpleXmlConverter())
                .build();

        // No converter is set, so Retrofit's default JSON converter maps Aireal replies, honouring
        // the @SerializedName keys on CheckIn.
        final RestAdapter airealRestAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okClient))
                .setEndpoint(AIREAL_BASEURL)
                .build();

        ccbApi = ccbRestAdapter.create(CCBRestInterface.class);
        airealApi = airealRestAdapter.create(AirealRestInterface.class);
        // Website form requests for signup and password reset go through this interface against
        // the same CCB base URL.
        webRequestInterface = new CCBWebRequestInterface(baseUrl);
    }

    /**
     * Starts a fresh load unless dataIsReady is set, in which case null is delivered and nothing
     * reloads.
     */
    @Override
    public void onStartLoading() {

        if (dataIsReady) {
            deliverResult(null);
        } else {
            forceLoad();
        }
    }

    /// Performs the call to the selected request type.
    /// Returns null if an exception occurred.
    @Override
    public RestMessage loadInBackground() throws RuntimeException {
        // Each case calls a blocking network method; a request type with no case here leaves
        // response null.
        RestMessage response = null;
        try {
            switch (requestType) {
                case GROUP_SEARCH_WHERE_LIST:
                    response = ccbApi.groupSearchWhereList();
                    break;
                case GROUP_SEARCH_DAY_LIST:
                    response = ccbApi.groupSearchDayList();
                    break;
                case GROUP_SEARCH_TIME_LIST:
                    response = ccbApi.groupSearchTimeList();
                    break;
                case GROUP_SEARCH_TYPE_LIST:
                    response = ccbApi.groupSearchTypeList();
                    break;
                case GROUP_SEARCH:
                    response = groupSearch();
                    break;
                case GROUP_PROFILE:
                    response = groupProfile();
                    break;
                case CREATE_USER:
                    response = createUser();
                    break;
                case LOGIN:
                    response = login();
                    break;
                case PASSWORD_RESET:
                    response = websitePasswordReset();
                    break;
                case SIGNUP:
                    response = websiteSignup();
                    break;
                case EVENTS_LIST:
                    response = todaysEventList();
                    break;
                case CALENDAR_LIST:
                    response = calendarList();
                    break;
                case EVENT_CHECKIN:
                    response = eventCheckIn();
                    break;
                case EVENT_REMOVE_CHECKIN:
                    response = removeCheckIn();
                    break;
                case EVENT_PROFILE:
                    response = eventProfile();
                    break;
                case AIREAL_EVENT_LISTREGISTRATIONS:
                    response = airealListRegistrations();
                    break;
                case AIREAL_EVENT_CHECKIN:
                    response = airealCheckIn();
                    break;
                case AIREAL_EVENT_CANCELREGISTRATION:
                    response = airealCancelRegistration();
                    break;
            }
        } catch (Exception e)
        {
            // Retrofit errors, failed casts, missing bundle extras and number parsing failures all
            // land here, so callers get null for every failure and cannot tell the causes apart.
            response = null;
        }

        return response;
    }

    /**
     * Posts the user's email to the website reset form and keeps the returned page HTML for the
     * caller to check.
     */
    private BasicPostResponse websitePasswordReset() throws IOException {
        User user = (User) bundle.getSerializable("User");
        BasicPostResponse response = new BasicPostResponse();
        response.rawHtml = webRequestInterface.passwordReset(user.email);
        return response;
    }

    /**
     * Looks the email up through the CCB API first; only when that lookup shows an existing active
     * individual is the signup skipped and individualAlreadyExists set, otherwise the website
     * signup form is posted and its HTML kept.
     */
    private BasicPostResponse websiteSignup() throws IOException {
        User user = (User) bundle.getSerializable("User");
        UserRestMessage msg = ccbApi.profileSearch(user.email);
        BasicPostResponse response;
        // validateLogin runs first and needs at least one individual, so get(0) never runs on an
        // empty list.
        if (validateLogin(msg) && msg.response.individuals.get(0).active != null) {
            response = new BasicPostResponse();
            response.individualAlreadyExists = true;
        } else {
            response = new BasicPostResponse();
            response.rawHtml = webRequestInterface.createAccount(user.first_name, user.last_name, user.email, user.contact_phone);
        }
        return response;
    }

    @Deprecated
    private BasicPostResponse websitePasswordResetRetrofit() throws IOException {
        User user = (User) bundle.getSerializable("User");
        BasicPostResponse response = new BasicPostResponse();
        response.rawResponse = ccbApi.passwordReset("request_forgotten", user.email);
        response.rawHtml = null;
        return response;
    }

    @Deprecated
    private BasicPostResponse websiteSignupRetrofit() throws IOException {
        User user = (User) bundle.getSerializable("User");
        UserRestMessage msg = ccbApi.profileSearch(user.email);
        BasicPostResponse response;
        if (validateLogin(msg)) { // fail to sign up
            response = new BasicPostResponse();
            response.individualAlreadyExists = true;
        } else {
            response = new BasicPostResponse();
            response.rawResponse = ccbApi.createAccount("request_new", user.first_name, user.last_name, user.email, user.contact_phone);
            response.rawHtml = null;
        }
        return response;
    }

    /**
     * A loader's getContext() is the application context, so this cast needs the app's Application
     * class to be ApplicationHandler; the current app supplies app_id and api_key.
     */
    private AirealRestMessage airealListRegistrations() {
        AppObject app = ((ApplicationHandler) getContext()).getCurrentApp();
        AirealRestMessage msg = new AirealRestMessage();
        msg.list = airealApi.listRegistrations(app.getAppId(), app.getApiKey(), bundle.getString(AIREAL_INTERFACE_EMAIL));
        return msg;
    }

    /**
     * Reads a CheckIn serialized under CheckInExtra, posts all its fields and returns the raw
     * response so the caller can check the status.
     */
    private AirealRestMessage airealCheckIn() {
        AppObject app = ((ApplicationHandler) getContext()).getCurrentApp();
        CheckIn c = (CheckIn) bundle.getSerializable("CheckInExtra");
        AirealRestMessage msg = new AirealRestMessage();
        msg.response = airealApi.checkIn(app.getAppId(), app.getApiKey(), c.name, c.email, c.event_name,
                c.event_timestamp, c.ccb_id, c.count_adult, c.count_child, c.comments);
        return msg;
    }

    /**
     * Deletes the record whose service id is stored under AIREAL_INTERFACE_EVENTIDAIREAL.
     */
    private AirealRestMessage airealCancelRegistration() {
        AppObject app = ((ApplicationHandler) getContext()).getCurrentApp();
        AirealRestMessage msg = new AirealRestMessage();
        msg.response = airealApi.deleteRegistration(app.getAppId(), app.getApiKey(), bundle.getString(AIREAL_INTERFACE_EVENTIDAIREAL));
        return msg;
    }

    /**
     * Same check-in call as eventCheckIn, with decline in place of add.
     */
    private RestMessage removeCheckIn() {
        Event event = (Event) bundle.getSerializable("Event");
        User user = (User) bundle.getSerializable("User");
        return ccbApi.checkIn(user.id, event.id, "decline");
    }

    /**
     * Both extras must be present; a missing one throws NullPointerException, which
     * loadInBackground turns into null.
     */
    private CheckInRestMessage eventCheckIn() {
        Event event = (Event) bundle.getSerializable("Event");
        User user = (User) bundle.getSerializable("User");
        return ccbApi.checkIn(user.id, event.id, "add");
    }

    /**
     * Uses today in the device's default time zone as both start and end date, so only one day is
     * listed.
     */
    private EventsRestMessage todaysEventList() {
        DateTime todaysDate = DateTime.today(TimeZone.getDefault());
        return ccbApi.calendarList(todaysDate.format("YYYY-MM-DD"), todaysDate.format("YYYY-MM-DD"));
    }

    /**
     * Builds the first day of MonthExtra in YearExtra and requests events from there to the
     * month's last day; a month of 2 asks for the whole of that February, leap day included.
     */
    private EventsRestMessage calendarList() {
        Integer month = bundle.getInt("MonthExtra");
        Integer year = bundle.getInt("YearExtra");
        DateTime todaysDate = DateTime.forDateOnly(year, month, 1);
        DateTime startDay = todaysDate.getStartOfMonth().getStartOfDay();
        DateTime endDay = todaysDate.getEndOfMonth().getStartOfDay();
        return ccbApi.calendarList(startDay.format("YYYY-MM-DD"), endDay.format("YYYY-MM-DD"));
    }

    /**
     * A missing EventId extra reads as 0 and is still sent.
     */
    private RestMessage eventProfile() {
        Integer eventId = bundle.getInt("EventId");
        return ccbApi.eventProfile(eventId);
    }

    /**
     * The group id is read under the BundleId key.
     */
    private RestMessage groupProfile() {
        String groupId = bundle.getString("BundleId");
        return ccbApi.groupProfile(groupId);
    }

    /**
     * Reads the new user's profile from UserExtra, not User as the other helpers do, and passes
     * each field to the CCB create call.
     */
    private UserRestMessage createUser() {
        User user = (User) bundle.getSerializable("UserExtra");
        return ccbApi.createUser(
                user.first_name,
                user.last_name,
                user.gender,
                user.birthday,
                user.anniversary,
                user.membership_date,
                user.email,
                user.mailing_street_address,
                user.mailing_city,
                user.mailing_state,
                user.mailing_zip,
                user.contact_phone);
    }

    /**
     * Skips the network and returns null when the user, email or password is missing;
     * loadInBackground passes that null on like a failure.
     */
    private CheckInRestMessage login() {
        User user = (User) bundle.getSerializable("User");
        return (user == null || user.email == null || user.password == null)
                ? null
                : ccbApi.login(user.email, user.password);
    }

    /**
     * A null message counts as invalid; otherwise its nested response decides.
     */
    private Boolean validateLogin(CheckInRestMessage message) {
        return message != null
                ? validateLogin(message.response)
                : Boolean.valueOf(false);
    }

    private Boolean validateLogin(UserRestMessage message) {
        return message != null
                ? validateLogin(message.response)
                : Boolean.valueOf(false);
    }

    /**
     * Valid means a response with no errors and at least one individual; an empty individuals list
     * or any errors element gives false.
     */
    private Boolean validateLogin(com.renbera.modules.ccb.model.messages.response.Response response) {
        return !(response == null || response.errors != null || response.individuals == null || response.individuals.size() <= 0);
    }

    /**
     * Each of the four pickers is stored in the descriptor's map under its list's RequestType, and
     * an unpicked one sends id 0. item_id must parse as an integer, or NumberFormatException makes
     * the whole load return null.
     */
    private RestMessage groupSearch() {
        QueryDescriptor queryDescriptor = (QueryDescriptor) bundle.getSerializable("QueryDescriptor");
        SmallGroup item = queryDescriptor.map.get(RequestType.GROUP_SEARCH_WHERE_LIST);
        Integer areaId = (item == null) ? 0 : Integer.valueOf(item.item_id);
        item = queryDescriptor.map.get(RequestType.GROUP_SEARCH_DAY_LIST);
        Integer meetDayId = (item == null) ? 0 : Integer.valueOf(item.item_id);
        item = queryDescriptor.map.get(RequestType.GROUP_SEARCH_TIME_LIST);
        Integer meetTimeId = (item == null) ? 0 : Integer.valueOf(item.item_id);
        item = queryDescriptor.map.get(RequestType.GROUP_SEARCH_TYPE_LIST);
        Integer typeId = (item == null) ? 0 : Integer.valueOf(item.item_id);

        return ccbApi.performGroupSearch(areaId, meetDayId, meetTimeId, typeId);
    }

    /**
     * Lets callers see which extras started this load.
     */
    public Bundle getBundle() {
        return bundle;
    }
}
