package com.renbera.modules.appsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.helpers.EncryptionUtility;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.HomeHorizontalActivity;
import com.renbera.general.Main;
import com.renbera.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The app search: by text and near the device, and choosing a result loads that app. */
@RunWith(AppTestRunner.class)
public class AppSearchTest {

    private final AppDriver app = new AppDriver();

    /** The search as a user reaches it: Back on the page of a listing-only app. */
    private Activity search(String text) {
        // Already on the search screen: only the text changes, and the app is not loaded again.
        if (!(app.current() instanceof AppSearchActivity)) {
            // the encryption key, as Main fetched it when the app started
            EncryptionUtility.getInstance(RuntimeEnvironment.getApplication());
            // Lets that key fetch finish before loadApp needs it.
            app.settle();
            // App 2001 is listing-only, so Back on its page leads to the app search.
            app.loadApp("2001", "k-2001-listing", true);
            app.tap("Back");
        }
        ((EditText) app.current().findViewById(R.id.app_search_field)).setText(text);
        // Runs pending work and returns the activity now in front.
        return app.settle();
    }

    @Test
    public void aTextSearchFindsAppsAndChoosingOneLoadsIt() {
        // a fresh process: nothing has set the version yet when Main loads the chosen app
        Main.VERSION_NAME = null;
        search("corner");
        assertTrue(app.texts().containsAll(Arrays.asList("Cornerstone Church", "Chicago")));
        Activity home = app.tap("Cornerstone Church");
        assertEquals(HomeHorizontalActivity.class, home.getClass());
        // Choosing a result switches the running app to 3001.
        assertEquals("3001", ((ApplicationHandler) home.getApplication()).getCurrentApp().getAppId());
        app.tap("No");
        assertTrue(app.texts().containsAll(Arrays.asList("About Us", "My Profile")));
        // 3001's modules replace those of the first app, so its News tile is gone.
        assertFalse(app.texts().contains("News"));
    }

    @Test
    public void nearMeFindsAppsWithinReachWithTheirDistanceAndNoMatchShowsTheNoResultsRow() {
        // Granted before the search opens, so Near me can read the device location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location springfield = new Location(LocationManager.GPS_PROVIDER);
        springfield.setLatitude(39.80);
        springfield.setLongitude(-89.64);
        springfield.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Near me reads this fix: a point at 39.80, -89.64.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, springfield);

        // "zz" matches no app and gives the no-results row.
        search("zz");
        assertTrue(app.texts().contains("No results found"));
        app.tap("Near me");
        List<String> texts = app.texts();
        // closest first, each with its distance; Chicago is over 100 km away
        assertEquals(Arrays.asList("Grace Fellowship", "Springfield", "2.2 km", "Hope Chapel", "Riverton", "9.6 km"),
                texts.subList(texts.indexOf("Grace Fellowship"), texts.indexOf("Grace Fellowship") + 6));
        assertFalse(texts.contains("Cornerstone Church"));
        // a text search shows no distance, and one letter clears the list
        search("grace");
        assertFalse(app.texts().contains("2.2 km"));
        // With one letter the list is empty, but it is not a failed search, so no no-results row.
        search("g");
        assertFalse(app.texts().contains("Grace Fellowship"));
        assertFalse(app.texts().contains("No results found"));
        // two letters, then one again before their search starts: the list stays clear
        ((EditText) app.current().findViewById(R.id.app_search_field)).setText("gr");
        // The late search for "gr" must not refill the list after the text has shrunk to one
        // letter.
        search("g");
        assertFalse(app.texts().contains("Grace Fellowship"));
    }
}
