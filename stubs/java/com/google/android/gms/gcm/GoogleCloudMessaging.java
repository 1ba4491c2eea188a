// Stands in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging push). There
// is no push service here, so the registration id is made on the device (a random UUID), kept in
// this app's preferences until unregister forgets it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFS = "com.google.android.gms.gcm";
    private static final String KEY_ID = "registration_id";

    private final SharedPreferences preferences;

    private GoogleCloudMessaging(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The state lives in the app's preferences, so every instance of one app agrees. */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Returns this app's registration id, making one on first use. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String sender : senderIds) {
            if (sender == null || sender.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        synchronized (GoogleCloudMessaging.class) {
            String id = preferences.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }

    public void unregister() throws IOException {
        preferences.edit().remove(KEY_ID).commit();
    }
}
