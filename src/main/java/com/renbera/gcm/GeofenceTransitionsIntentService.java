package com.renbera.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.renbera.general.CommonUtilities;
import com.renbera.general.Log;
import com.renbera.helpers.A3Notification;

import org.joda.time.DateTime;

/**
 * Started through the PendingIntent GcmMessageHandler registers with its geofence (enter
 * transitions only); posts the push message it carries when the fence is entered inside the
 * message's active window.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    static public final String TAG = "geofencing";

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra(A3Notification.NOTIFICATION_ID);
        String message = intent.getStringExtra(A3Notification.NOTIFICATION_MESSAGE);
        String startString = intent.getStringExtra(A3Notification.NOTIFICATION_START);
        String endString = intent.getStringExtra(A3Notification.NOTIFICATION_END);
        String module_id = intent.getStringExtra(A3Notification.NOTIFICATION_MODULE_ID);

        // Without an id, a message or both window ends no notification is built. The module id is
        // optional.
        if (id == null || message == null || startString == null || endString == null) {
            return;
        }

        // Start and end were written with DateTime.toString(), i.e. ISO-8601 with offset
        DateTime start;
        DateTime end;
        try {
            start = DateTime.parse(startString);
            end = DateTime.parse(endString);
        } catch (IllegalArgumentException e) {
            // An unparsable window is reported and the entry is dropped, so nothing is posted.
            CommonUtilities.logException(this.getApplicationContext(), e);
            return;
        }

        DateTime now = DateTime.now();
        // The window is half-open. Example: entering exactly at start posts the message, and
        // entering exactly at end does not.
        if (now.isBefore(start) || !now.isBefore(end)) {
            Log.d(TAG, "Geofence entered outside the notification window");
            return;
        }

        if (module_id != null) {
            new A3Notification(this.getApplicationContext(), message, id, module_id);
        } else {
            new A3Notification(this.getApplicationContext(), message, id);
        }
    }
}
