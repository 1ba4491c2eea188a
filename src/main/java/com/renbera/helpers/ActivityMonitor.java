package com.renbera.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.renbera.general.CommonUtilities;
import com.google.gson.JsonObject;

import hu.javaforum.android.androidsoap.HttpTransport;
import hu.javaforum.android.androidsoap.Transport;
import hu.javaforum.android.androidsoap.soap.Envelope;
import hu.javaforum.android.androidsoap.soap.impl.SimpleBody;
import hu.javaforum.android.androidsoap.soap.impl.SimpleEnvelope;
import hu.javaforum.android.androidsoap.soap.impl.SimpleHeader;

import java.util.HashMap;
import java.util.UUID;

/**
 * Reports what the user does (app setup, opening a module) to the backend over SOAP, in the same
 * form as the home request, and knows the device: a stable identifier of its own and the last
 * known location.
 */
public class ActivityMonitor {

    /**
     * File and key of the stored installation identifier; renaming either gives every installation
     * a new identifier.
     */
    private static final String PREFS = "ActivityMonitor";
    private static final String PREF_IDENTIFIER = "identifier";

    private final Context context;
    private String appId;
    private String apiKey;
    private String mode;
    private String moduleId;
    private String action;
    private String method;
    private String user;

    public ActivityMonitor(Context context) {
        // Only the application context is kept, so a monitor running on the pool does not hold an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * @param mode     "development" or "production"
     * @param moduleId the module opened, or null
     * @param action   what happened, e.g. "setup", or null
     * @param method   the SOAP operation, e.g. "LogAction" or "LogModule"
     * @param user     the end user, or null
     */
    public ActivityMonitor(Context context, String appId, String apiKey, String mode, String moduleId, String action, String method, String user) {
        this(context);
        this.appId = appId;
        this.apiKey = apiKey;
        this.mode = mode;
        this.moduleId = moduleId;
        this.action = action;
        this.method = method;
        this.user = user;
    }

    /** Sends the log in the background (on the pool, so it does not hold up other tasks). */
    public void execute() {
        // Runs on the shared pool, so the caller's thread never waits; a failure is logged and
        // dropped, with no retry.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send();
                } catch (Exception e) {
                    CommonUtilities.logException(context, e);
                }
            }
        });
    }

    private void send() throws Exception {
        String baseURL = CommonUtilities.getBaseUrl(context);
        // "api" is appended directly, so the base URL is expected to end with a slash.
        Envelope envelope = new SimpleEnvelope(baseURL + "api");
        envelope.setHeader(new SimpleHeader());

        HashMap<String, Object> bodyEntries = new HashMap<String, Object>();
        // user, mode, module and action go through orEmpty, so null gives an empty element; appId
        // and apiKey do not, so a null one is written as the text "null".
        bodyEntries.put("request", "<app>" + appId + "</app><user>" + orEmpty(user) + "</user><key>" + apiKey + "</key>"
                + "<mode>" + orEmpty(mode) + "</mode><module>" + orEmpty(moduleId) + "</module><action>" + orEmpty(action) + "</action>"
                + deviceJSONString());
        // Body element and Soapaction header both come from method, so they always name the same
        // operation.
        envelope.setBody(new SimpleBody("urn:" + method, bodyEntries));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Soapaction", "urn:amp#" + method);

        Transport transport = new HttpTransport(baseURL + "api/?v=045");
        // The reply is read as a plain Object and dropped; only an exception marks a failure.
        transport.call(envelope, Object.class, headers);
    }

    private String deviceJSONString() {
        JsonObject dev = new JsonObject();
        dev.addProperty("version", "25.12.0");
        dev.addProperty("platform", "Android");
        dev.addProperty("device", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        dev.addProperty("identifier", getIdentifier());
        return dev.toString();
    }

    /** A random id made on first use and kept, so it stays the same for this installation. */
    public String getIdentifier() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The class lock makes read, check and write one step across all instances, so two threads
        // on first use cannot store two different ids.
        synchronized (ActivityMonitor.class) {
            String identifier = prefs.getString(PREF_IDENTIFIER, null);
            if (identifier == null) {
                identifier = UUID.randomUUID().toString();
                // commit, not apply, so the new id is written before it is returned.
                prefs.edit().putString(PREF_IDENTIFIER, identifier).commit();
            }
            return identifier;
        }
    }

    /** The newest last known fix of the enabled providers; null without one or without permission. */
    public Location getLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager == null) {
            return null;
        }
        // Only enabled providers are asked; with none enabled the result is null.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix by timestamp wins; on a tie the earlier provider's fix stays.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                CommonUtilities.logException(context, e);
            }
        }
        return best;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
