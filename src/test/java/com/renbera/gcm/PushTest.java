/*
 * Drives the app's push handling without a device. push() broadcasts a GCM receive intent, and
 * runStartedServices() then runs, on the test thread, every intent service that the handling
 * starts, so any notification is already posted when push() returns. enter() does the same for a
 * reported device location, which is how fences fire. Assertions read what the shadow
 * NotificationManager holds, what the app keeps in its shared preferences, and the server's push
 * state file under target/server-state. The registration tests use the options menu through
 * menuItem() and tapMenu(), which rebuild it before every lookup.
 */
package com.renbera.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationServices;
import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.HomeHorizontalActivity;
import com.renbera.modules.aboutus.AboutUs;
import com.renbera.modules.notifications.NotificationsActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Receiving a push (GCM receiver, message handler, geofences, notification tap) and push registration. */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * A new driver is built for each test, since JUnit makes a new instance per test method. Its
     * constructor clears the app's singletons and starts the server, so each test begins as a
     * fresh process would.
     */
    private final AppDriver app = new AppDriver();
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aPushPostsANotificationWhoseTapShowsTheMessageOnTheRunningHomeScreen() throws Exception {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");

        // This push is still posted after the No tap, which opts out of registration (see the
        // third test). With a module id, the message later offers Open, leading to module 1.
        push("{\"id\":\"9101\",\"message\":\"Read the new welcome in About Us\",\"module_id\":\"1\"}");
        // getNotification(0) fetches the notification posted under id 0 with no tag.
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("Example App", shadowOf(notification).getContentTitle());
        assertEquals("Read the new welcome in About Us", shadowOf(notification).getContentText());
        // the tap starts a new Main, which hands the message to a new home screen
        app.launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(HomeHorizontalActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("Read the new welcome in About Us"));
        // Open moves on to the module that the push named.
        assertEquals(AboutUs.class, app.tap("Open").getClass());

        // Without a module id, the same home screen offers View Inbox, which leads to the
        // notifications list instead.
        push("{\"id\":\"9102\",\"message\":\"Choir practice moves to 7pm\"}");
        app.launch(shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent());
        assertTrue(app.texts().contains("Choir practice moves to 7pm"));
        assertEquals(NotificationsActivity.class, app.tap("View Inbox").getClass());
    }

    @Test
    public void onlyCompleteLiveMessagesArePostedAndAFencePostsItsOwnMessageInsideItsWindow() {
        // Fine location is granted before any fenced push is delivered.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Template for a fence's active window; at() fills in the start and end as hours from now.
        String window = "\"window\":{\"start\":\"%s\",\"end\":\"%s\"}";
        // Each of these four pushes is dropped: no id, no message, ignore_if_active set, and a
        // fence whose window closed two hours ago.
        push("{\"message\":\"no id\"}");
        push("{\"id\":\"9201\"}");
        push("{\"id\":\"9202\",\"message\":\"silent\",\"ignore_if_active\":true}");
        push("{\"id\":\"9203\",\"message\":\"over\",\"location\":{" + String.format(window, at(-3), at(-2))
                + ",\"coords\":[39.78,-89.65],\"radius\":300}}");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // two fences now, one whose window has not begun; none posts until the device enters it
        push("{\"id\":\"9204\",\"message\":\"Welcome to the picnic\",\"module_id\":\"1\",\"location\":{"
                + String.format(window, at(-1), at(2)) + ",\"coords\":[39.78,-89.65],\"radius\":300}}");
        push("{\"id\":\"9205\",\"message\":\"Welcome to the retreat\",\"location\":{"
                + String.format(window, at(-1), at(2)) + ",\"coords\":[39.90,-89.40],\"radius\":300}}");
        push("{\"id\":\"9206\",\"message\":\"Welcome tomorrow\",\"location\":{"
                + String.format(window, at(24), at(26)) + ",\"coords\":[40.10,-89.20],\"radius\":300}}");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // This point is about 20 m from the picnic fence's centre (0.0001° of latitude is about 11
        // m, and 0.0002° of longitude at this latitude about 17 m), well inside its 300 m radius.
        enter(39.7801, -89.6502);
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("Welcome to the picnic", shadowOf(notification).getContentText());
        // The module id travels in the notification's saved intent as a string extra.
        assertEquals("1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notification_module_id"));
        enter(39.90, -89.40);
        // The retreat message now sits under id 0, in place of the picnic one.
        assertEquals("Welcome to the retreat", shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
        // Cleared so that the last check sees only what the next entry posts.
        notifications().cancelAll();
        // The device is at the centre of tomorrow's fence, but that fence's window has not begun,
        // so nothing is posted.
        enter(40.10, -89.20);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void optingOutUnregistersAndStaysOffAcrossLaunchesUntilTheMenuTurnsItOn() throws Exception {
        ApplicationHandler handler = (ApplicationHandler) context;
        app.launch(AppDriver.launcherIntent());
        // The registration id obtained at launch is kept in the preferences file named after the
        // package.
        String first = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(ApplicationHandler.GCM_PREFS_ID, null);
        assertTrue(registeredAtServer(first));

        // Answering No to the launch prompt opts out: the handler reports unregistered, and the id
        // leaves the server's state file.
        app.tap("No");
        assertEquals(ApplicationHandler.GCM_IS_UNREGISTERED, handler.gcmIsRegistered());
        assertFalse(registeredAtServer(first));

        // Launching again does not register again, because the opt-out is remembered.
        Activity home = app.launch(AppDriver.launcherIntent());
        assertEquals(ApplicationHandler.GCM_IS_UNREGISTERED, handler.gcmIsRegistered());
        // Enabling through the menu registers again, and the id read afterwards is the one now
        // stored.
        tapMenu(home, "Enable Push Notifications");
        String second = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(ApplicationHandler.GCM_PREFS_ID, null);
        assertTrue(registeredAtServer(second));
        tapMenu(home, "Disable Push Notifications");
        assertFalse(registeredAtServer(second));
        // Once push is disabled, the rebuilt menu no longer offers Disable.
        assertNull(menuItem(home, "Disable Push Notifications"));
    }

    @Test
    public void afterARestartOptingOutUnregistersTheStoredId() throws Exception {
        Activity home = app.launch(AppDriver.launcherIntent());
        String stored = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(ApplicationHandler.GCM_PREFS_ID, null);
        assertTrue(registeredAtServer(stored));
        // a new process holds the id only in the preferences
        java.lang.reflect.Field regId = ApplicationHandler.class.getDeclaredField("regId");
        regId.setAccessible(true);
        regId.set(context, null);
        tapMenu(home, "Disable Push Notifications");
        assertFalse(registeredAtServer(stored));
    }

    @Test
    @Config(shadows = PushTest.NoPlayServices.class)
    public void withoutPlayServicesAFencedPushSchedulesNothingAndAPlainOneIsStillPosted() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same fence as the picnic one in the second test, active now; with Play services
        // reported missing, entering it posts nothing.
        push("{\"id\":\"9301\",\"message\":\"Welcome to the picnic\",\"location\":{\"window\":{\"start\":\""
                + at(-1) + "\",\"end\":\"" + at(2) + "\"},\"coords\":[39.78,-89.65],\"radius\":300}}");
        enter(39.7801, -89.6502);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // A push without a location still reaches the notification tray.
        push("{\"id\":\"9302\",\"message\":\"Choir practice moves to 7pm\"}");
        assertEquals("Choir practice moves to 7pm", shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
    }

    /** A device without Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class NoPlayServices {
        /**
         * Replaces the library's availability check in tests configured with this shadow, giving
         * the same answer for any context.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return 1; // SERVICE_MISSING
        }
    }

    /** Delivers a push as GCM does and lets the app handle it. */
    private void push(String payload) {
        // Delivered with the package as category and the message JSON under payload. sendBroadcast
        // only queues it, and the next call runs the looper and then the services that handling
        // starts.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context.getPackageName()).putExtra("payload", payload));
        runStartedServices();
    }

    private void enter(double lat, double lng) {
        LocationServices.GeofencingApi.reportLocation(lat, lng);
        runStartedServices();
    }

    /** Runs the intent services the app started, as the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Idling first lets queued broadcasts reach their receivers, which is where services get
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Loops until no started service is left, so services started by other services also run,
        // in the order they were started.
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
                // create, handleIntent and destroy run onHandleIntent synchronously on the test
                // thread rather than on a worker.
                Robolectric.buildIntentService(type, started).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idles again so anything the service posted to the main thread runs before the next
            // service.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String at(int hoursFromNow) {
        // Gives a time the given number of hours from now, with its zone offset; for example,
        // at(-1) read at 10:30 gives 09:30 with the offset.
        return DateTime.now().plusHours(hoursFromNow).toString("yyyy-MM-dd HH:mm:ss Z");
    }

    private boolean registeredAtServer(String registrationId) throws Exception {
        java.nio.file.Path file = Paths.get("target/server-state/push-1034.json");
        // The id is searched for together with its quotes, so only a whole JSON string equal to it
        // matches, not a longer id that contains it. A null id or a missing file counts as not
        // registered.
        return registrationId != null && Files.exists(file) && new String(Files.readAllBytes(file)).contains("\"" + registrationId + "\"");
    }

    private static android.view.MenuItem menuItem(Activity activity, String title) {
        // Invalidating and idling rebuilds the menu from the app's current state, so the Enable
        // and Disable items reflect the last change.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the title's characters whatever CharSequence type it is; null
            // is returned when no item matches.
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    private void tapMenu(Activity activity, String title) {
        // The choice is routed as the framework routes an options-menu selection, and settling
        // lets the registration change and its server call finish.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, title));
        app.settle();
    }
}
