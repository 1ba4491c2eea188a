/*
 * Application object holding process-wide state shared by the screens: the selected app, the
 * user's profile, the active module and the unread-notification flag. The selected app is cached
 * in memory and mirrored in a preferences file, so getCurrentApp can rebuild it after a restart.
 * Push registration with GCM runs on background tasks and records the registration id in a second
 * preferences file named after the package. In that file, an absent id means never registered, an
 * empty id means unregistered, and any other id means registered. The constructor installs a crash
 * handler that reports uncaught exceptions before passing them on.
 */
package com.renbera.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.renbera.general.api.model.EndUser;
import com.renbera.general.model.ListingOnly;
import com.renbera.helpers.DotVersion;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.audio.InternalMediaPlayer;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.logentries.logger.AndroidLogger;

import java.io.IOException;

import org.json.JSONObject;

public class ApplicationHandler extends MultiDexApplication {

    /**
     * Keys inside the preferences file used by getCurrentApp and setCurrentApp; that file is
     * itself named by PREF_KEY_APP_ID.
     */
    public static final String PREF_KEY_APP_ID = "app_id";
    public static final String PREF_KEY_PACKAGE_NAME = "app_package_name";
    public static final String PREF_KEY_API_KEY = "api_key";
    public static final String PREF_KEY_LISTING_ONLY = "app_listing_only";

    private static InternalMediaPlayer player;


    // Variables - GCM Registration
    private static String TAG = "ApplicationHandler";
    /**
     * Key for the GCM id in the package-named preferences; the next three values are the results
     * gcmIsRegistered returns.
     */
    public static String GCM_PREFS_ID = "gcm_registration_id";
    public static String GCM_IS_NULL = "gcm_is_null";
    public static String GCM_IS_REGISTERED = "gcm_is_registered";
    public static String GCM_IS_UNREGISTERED = "gcm_is_unregistered";
    public static String NOTIFICATION_SHARED_PREF = "NOTIFICATION_SHARED_PREF";
    public static String NOTIFICATION_DELETED_PREF = "NOTIFICATION_DELETED_PREF";
    public static String NOTIFICATION_READ_MESSAGES = "NOTIFICATION_READ_MESSAGES";
    public static String NOTIFICATION_DELETED_MESSAGES = "NOTIFICATION_DELETED_MESSAGES";

    /**
     * gcm is created on first use by either background task. regId is shared by registration and
     * unregistration, so an id obtained earlier in this process is used without rereading
     * preferences.
     */
    GoogleCloudMessaging gcm;
    String projectNumber;
    String regId;

    /**
     * Created on the first call and then reused, so every caller shares one player for the life of
     * the process.
     */
    public static InternalMediaPlayer getMediaPlayer() {
        if (player == null) {
            player = new InternalMediaPlayer();
        }
        return player;
    }

    private AppObject currentApp;
    private boolean hasUnreadNotifications;
    private EndUser profile;
    private boolean profileRetrieved;
    private String activeModuleId;

    private ListingOnly currentListing;

    public ApplicationHandler() {
        // Installed in the constructor so crashes are reported from process start; the previous
        // default handler is kept and called afterwards.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler logEntriesExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Any exception while building or sending the report is swallowed, so the crash
                // still reaches the previous handler below.
                try {
                    AndroidLogger logger = AndroidLogger.createInstance(getApplicationContext(),
                            false, true, false, null, 0, "LOGENTRIES_TOKEN_PLACEHOLDER", true);
                    // The report is built only when a crash happens, from the current app id, the
                    // version and build values, the OS release and the stack trace.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("app_id",currentApp.getAppId());
                    jsonObject.put("AppVersion",(new DotVersion("25.12.0")).getVersion());
                    jsonObject.put("AppBuild",1512425323);
                    jsonObject.put("OSVersion",Build.VERSION.RELEASE);
                    jsonObject.put("StackTrace", android.util.Log.getStackTraceString(ex));

                    logger.log("Uncaught exception: "+jsonObject.toString());
                } catch (Exception e) {
                    // Failures while reporting the crash are ignored
                }
                // The previous default handler then ends the process as usual.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(logEntriesExceptionHandler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Profile starts as an empty EndUser rather than null, and activeModuleId as an empty
        // string, until screens set them.
        profile = new EndUser();
        // gcmRegistration registers against this sender id from resources, so registration must
        // not run before onCreate.
        projectNumber = getString(R.string.GCM_SENDER_ID);
        activeModuleId = "";
    }


    public void gcmRegistration() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // This is a blocking network call, hence the AsyncTask. If it throws
                    // IOException, the id is neither sent to the server nor stored.
                    regId = gcm.register(projectNumber);
                    msg = "Device registered, registration ID = " + regId;

                    // Register with the app server.
                    ServerUtilities.register(getApplicationContext(), regId);
                    // Remember the registration id
                    SharedPreferences preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(GCM_PREFS_ID, regId);
                    // The id goes to the package-named file, not the one holding the current app,
                    // so the clear() in setCurrentApp leaves it intact.
                    editor.apply();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i("GCM", "Finished GCM registration");
            }
        }.execute(null, null, null);
    }

    public void gcmUnregistration(final AppObject appToUnregister) {


        // After a restart the id is only in the preferences. Without an id there, or with the empty
        // id of an earlier unregistration, there is nothing to unregister, so no request is made.
        if (regId == null) {
            regId = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getString(GCM_PREFS_ID, null);
        }
        if ((regId == null) || regId.equals("") || (appToUnregister == null)) {
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }

                    // GCM drops the device first; the server is then told which id and which app
                    // to unregister.
                    gcm.unregister();
                    msg = "Device unregistered";

                    // Unregister with the app server.
                    ServerUtilities.unregister(getApplicationContext(), regId, appToUnregister);
                    // Forget the stored registration id; the empty id is GCM_IS_UNREGISTERED, so
                    // later launches do not register again.
                    SharedPreferences preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(GCM_PREFS_ID, "");
                    editor.apply();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i("GCM", "Finished GCM unregistration");
            }
        }.execute(null, null, null);
    }

    /**
     * Reads only preferences, not the in-memory regId. For example, after gcmUnregistration stores
     * "" this returns GCM_IS_UNREGISTERED, and with no stored key it returns GCM_IS_NULL.
     */
    public String gcmIsRegistered() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        String registrationId = preferences.getString(GCM_PREFS_ID, null);

        if (registrationId == null) {
            return GCM_IS_NULL;
        } else if (registrationId.equals("")) {
            return GCM_IS_UNREGISTERED;
        }
        return GCM_IS_REGISTERED;
    }

    public boolean isProfileRetrieved() {
        return profileRetrieved;
    }

    public void setProfileRetrieved(boolean profileRetrieved) {
        this.profileRetrieved = profileRetrieved;
    }

    public EndUser getProfile() {
        return profile;
    }

    public void setProfile(EndUser profile) {
        this.profile = profile;
    }

    public String getActiveModuleId() {
        return activeModuleId;
    }

    public void setActiveModuleId(String activeModuleId) {
        this.activeModuleId = activeModuleId;
    }

    public boolean hasUnreadNotifications() {
        return hasUnreadNotifications;
    }

    public void setHasUnreadNotifications(boolean hasUnreadNotifications) {
        this.hasUnreadNotifications = hasUnreadNotifications;
    }


    public AppObject getCurrentApp() {
        // Returns the cached app, or else rebuilds it from preferences. All three strings must be
        // present; otherwise null is returned and nothing is cached. A missing listing-only flag
        // reads as false.
        AppObject retObj = null;
        if(this.currentApp != null){
            retObj = this.currentApp;
        } else {
            SharedPreferences sharedPref = getSharedPreferences(PREF_KEY_APP_ID, Context.MODE_PRIVATE);
            String appId = sharedPref.getString(PREF_KEY_APP_ID, null);
            String apiKey = sharedPref.getString(PREF_KEY_API_KEY, null);
            String packageName = sharedPref.getString(PREF_KEY_PACKAGE_NAME, null);
            Boolean listingOnly = sharedPref.getBoolean(PREF_KEY_LISTING_ONLY, false);
            if(appId != null && apiKey != null && packageName != null){
                retObj = new AppObject();
                retObj.setAppId(appId);
                retObj.setApiKey(apiKey);
                retObj.setPackageId(packageName);
                retObj.setListingOnly(listingOnly);

                // Caching through the setter also rewrites the same preferences with the values
                // just read.
                setCurrentApp(retObj);
            }
        }
        return retObj;
    }

    public void setCurrentApp(AppObject currentApp) {
        this.currentApp = currentApp;

        // Save updates to preferences
        SharedPreferences sharedPref = getSharedPreferences(PREF_KEY_APP_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // clear() first empties the whole file, so only the four keys for the new app remain.
        // Passing null leaves the file empty, and getCurrentApp then returns null.
        editor.clear();
        if(currentApp != null) {
            editor.putString(PREF_KEY_APP_ID, currentApp.getAppId());
            editor.putString(PREF_KEY_API_KEY, currentApp.getApiKey());
            editor.putString(PREF_KEY_PACKAGE_NAME, currentApp.getPackageId());
            editor.putBoolean(PREF_KEY_LISTING_ONLY, currentApp.isListingOnly());
        } else {
            editor.remove(PREF_KEY_APP_ID);
            editor.remove(PREF_KEY_API_KEY);
            editor.remove(PREF_KEY_PACKAGE_NAME);
            editor.remove(PREF_KEY_LISTING_ONLY);
        }
        // commit() writes before returning, unlike the apply() used for the GCM id.
        editor.commit();
    }

    public ListingOnly getCurrentListing() {
        return currentListing;
    }

    public void setCurrentListing(ListingOnly currentListing) {
        this.currentListing = currentListing;
    }
}
