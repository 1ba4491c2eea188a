/*
 * Turns push payloads delivered as intents into notifications, either shown at once through
 * A3Notification or deferred behind an enter-only circular geofence. onHandleIntent parses the
 * JSON payload, queues a geofence in mGeofenceList and copies its details into the instance
 * fields, then scheduleGeofence registers the queue with the location client built in onCreate.
 * getGeofenceTransitionPendingIntent reads those fields, so they must be assigned before
 * scheduling. onConnected retries whatever is still queued, and onConnectionSuspended removes
 * geofences registered through the last PendingIntent.
 */
package com.renbera.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.renbera.general.CommonUtilities;
import com.renbera.general.Log;
import com.renbera.helpers.A3Notification;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles geofence enabled push notifications
 */
public class GcmMessageHandler extends IntentService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    // Internal List of Geofence objects waiting to be scheduled.
    private List<Geofence> mGeofenceList;

    // Active window of the pending geofenced notification
    private DateTime start;
    private DateTime end;

    /**
     * These fields hold only the most recently accepted geofenced payload; each new one overwrites
     * them, and they become the extras of the PendingIntent built when scheduling.
     */
    private String message;
    private String id;
    private String module_id;
    private Context context;

    /**
     * Last PendingIntent passed to addGeofences; it stays null until a geofence is scheduled, and
     * onConnectionSuspended uses it to remove those geofences.
     */
    private PendingIntent mGeofenceRequestIntent;
    private GoogleApiClient mApiClient;

    static public final String TAG = "geofencing";

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this.getApplicationContext();
        // Availability is checked once per service creation; any result other than SUCCESS skips
        // building the client.
        int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        // mApiClient stays null when Play services are unavailable; scheduleGeofence then
        // schedules nothing.
        if (resp == ConnectionResult.SUCCESS && mApiClient == null) {
            mApiClient = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // Instantiate a new geofence storage area
        mGeofenceList = new ArrayList<Geofence>();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a "payload" extra are ignored.
        if (intent.hasExtra("payload")) {
            String payload = intent.getStringExtra("payload");
            try {
                JSONObject jPayload = new JSONObject(payload);

                String notification_id = null;
                String notification_message = null;
                String notification_module_id = null;
                DateTime notification_start = null;
                DateTime notification_end = null;
                Double notification_lat = null;
                Double notification_lng = null;
                // A radius of 0 marks the payload as not geofenced, so a payload without
                // "location" falls through to the plain notification branch below.
                float notification_radius = 0;
                boolean silent_push = false;

                // Keys are read in any order and unknown keys are skipped; a value of the wrong
                // type makes its getter throw JSONException, which drops the whole payload in the
                // outer catch.
                Iterator<String> it = jPayload.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    switch (key) {
                        case ("message"):
                            notification_message = jPayload.getString(key);
                            break;
                        case ("ignore_if_active"):
                            silent_push = jPayload.getBoolean(key);
                            break;
                        case ("id"):
                            notification_id = jPayload.getString(key);
                            break;
                        case ("module_id"):
                            notification_module_id = jPayload.getString(key);
                            break;
                        // A missing "window", "coords" or "radius" throws JSONException and
                        // nothing is shown; coords is read as [latitude, longitude].
                        case ("location"):
                            JSONObject jLocation = jPayload.getJSONObject(key);
                            JSONObject jWindow = jLocation.getJSONObject("window");
                            JSONArray jCoords = jLocation.getJSONArray("coords");

                            notification_radius = (float) jLocation.getDouble("radius");
                            notification_lat = jCoords.getDouble(0);
                            notification_lng = jCoords.getDouble(1);

                            // Times are expected as date and time followed by a numeric offset
                            // such as +0200. A value that fails to parse is logged and leaves
                            // start or end null, which sends the payload to the plain notification
                            // branch instead of a geofence.
                            DateTimeFormatter parser = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
                            try {
                                notification_start = parser.parseDateTime(jWindow.getString("start"));
                                notification_end = parser.parseDateTime(jWindow.getString("end"));
                            } catch (UnsupportedOperationException e) {
                                CommonUtilities.logException(this.context, e);
                            } catch (IllegalArgumentException e) {
                                CommonUtilities.logException(this.context, e);
                            }

                            break;
                    }
                }
                // A payload with ignore_if_active true, or without id or message, produces neither
                // a geofence nor a notification.
                if (notification_id != null && notification_message != null && ! silent_push) {
                    if (notification_lat != null && notification_lng != null && notification_radius != 0 && notification_start != null && notification_end != null) {
                        //This is a geofenced notification payload
                        boolean expired = false;
                        // An end at or before now drops the payload without any notification,
                        // which also keeps the expiration duration below positive; for an end two
                        // hours ahead it is 7,200,000 ms.
                        if (notification_end.getMillis() <= DateTime.now().getMillis()) {
                            expired = true;
                        }

                        if (!expired) {
                            //Not expired, proceed with creating the geofence
                            // Build a geofence list
                            mGeofenceList.add(new Geofence.Builder()
                                    .setRequestId(notification_id)
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                    .setCircularRegion(notification_lat, notification_lng, notification_radius)
                                    .setExpirationDuration(notification_end.getMillis() - DateTime.now().getMillis())
                                    .build());

                            // These assignments must precede scheduleGeofence, because the
                            // PendingIntent built there reads id, message, start, end and
                            // module_id.
                            id = notification_id;
                            message = notification_message;
                            start = notification_start;
                            end = notification_end;
                            module_id = notification_module_id;

                            //schedule the geofence
                            scheduleGeofence();
                        }
                    } else {
                        // module_id, null when its key was absent, decides which A3Notification
                        // constructor is used.
                        if (notification_module_id != null) {
                            //create a normal notification related to a module
                            new A3Notification(this.context, notification_message, notification_id, notification_module_id);
                        } else {
                            //create a normal notification (not geofenced)
                            new A3Notification(this.context, notification_message, notification_id);
                        }
                    }
                }
            } catch (JSONException e) {
                CommonUtilities.logException(this.context, e);
            }
        }
    }

    /**
     * Any geofences still in mGeofenceList, for example ones kept because location permission was
     * not granted, are registered when the client reports a connection.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        //Schedule any pending geofences once connected
        scheduleGeofence();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        //In case the geofence still exists but not connected to the apiClient
        if (mGeofenceRequestIntent != null) {
            // Removal uses the PendingIntent of the latest scheduled message, so the geofences
            // registered with it are withdrawn.
            LocationServices.GeofencingApi.removeGeofences(mApiClient, mGeofenceRequestIntent);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        int errorCode = result.getErrorCode();
        // Log the error
        Log.e(TAG, "Connection to Google Play services failed with error code " + errorCode);
    }

    /**
     * Schedule the geofence, as long as we are connected to Google Play Services
     */
    private void scheduleGeofence() {
        if (mApiClient == null) {
            return;
        }
        if (!mApiClient.isConnected()) {
            // blockingConnect waits up to 30 seconds on the calling thread; onHandleIntent runs on
            // the IntentService worker thread, so that wait does not hold up the main thread.
            mApiClient.blockingConnect(30, TimeUnit.SECONDS);
        }
        // If the client is still not connected after the wait, or the queue is empty, the queue is
        // left as it is.
        if (mApiClient.isConnected() && mGeofenceList.size() != 0) {
            mGeofenceRequestIntent = getGeofenceTransitionPendingIntent();
            // Without fine location permission nothing is registered and the queue is kept for a
            // later call.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.GeofencingApi.addGeofences(mApiClient, mGeofenceList, mGeofenceRequestIntent);
                // The queue is cleared right after addGeofences is called, without waiting for its
                // result, so each geofence is handed over once.
                mGeofenceList.clear();
                Log.d(TAG, "Geofence created");
            }
        }
    }

    /**
     * Create a PendingIntent that triggers GeofenceTransitionsIntentService when a geofence transition occurs.
     */
    private PendingIntent getGeofenceTransitionPendingIntent() {
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        intent.putExtra(A3Notification.NOTIFICATION_ID, id);
        intent.putExtra(A3Notification.NOTIFICATION_MESSAGE, message);
        // start and end travel as DateTime.toString() output, the ISO 8601 form, not the pattern
        // used to parse the payload.
        intent.putExtra(A3Notification.NOTIFICATION_START, start.toString());
        intent.putExtra(A3Notification.NOTIFICATION_END, end.toString());
        if (module_id != null) {
            intent.putExtra(A3Notification.NOTIFICATION_MODULE_ID, module_id);
        }

        // The action is the message id, so each message's geofence has its own PendingIntent and
        // FLAG_UPDATE_CURRENT only replaces the extras of the same message.
        intent.setAction(id);
        // Request code 0 is shared by every message; the per-message action set above is what
        // keeps the PendingIntents apart.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
