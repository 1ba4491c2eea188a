/*
 * Opens the locations module (module 9) of the launched app and checks what its feed produces. The
 * overview shows markers and a list, and each detail screen shows or hides sections according to
 * what the location has. open launches the home screen and can replace the module's refresh URL.
 * It also clears the recorded outside intents before starting the module, so index 0 of outside is
 * the first intent sent afterwards. One test serves its own feed file for the load and deletes it
 * afterwards.
 */
package com.renbera.modules.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.MyModule;
import com.renbera.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The "Locations" module of the example app (module 9) against the stand-in's locations feed. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationsTest {

    /**
     * The three location names in feed order, as they appear among the first texts found under the
     * map.
     */
    private static final List<String> NAMES = List.of("Main Campus", "North Campus", "Youth Center");
    private final AppDriver app = new AppDriver();

    @Test
    public void locationsShowOnTheMapAndInTheListAndOpenDetails() {
        Activity locations = open(null);
        assertShows("Locations");
        // Each name comes from a marker on the map.
        assertShows(NAMES.toArray(new String[0])); // one marker each on the map
        app.tap("List");
        // The List button opens a chooser with every location and a Cancel entry.
        assertShows("Select a Location", "Main Campus", "North Campus", "Youth Center", "Cancel");
        app.tap("Cancel");
        app.tap("Refresh");
        // After a refresh, the first three texts under the map view, collected depth-first, must
        // still be the names in feed order.
        assertEquals(NAMES, texts(locations.findViewById(R.id.location_overview_map)).subList(0, 3));

        LocationDetailActivity main = (LocationDetailActivity) app.tap("Main Campus");
        assertShows("Main Campus", "217-555-0142", "office@gracefellowship.example");
        ViewPager images = (ViewPager) main.findViewById(R.id.location_image_header);
        // Three header images, so the page indicator is shown.
        assertEquals(3, images.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.location_logo_page_indicator).getVisibility());
        // Visits pages 1, 2 and back to 0, settling after each change; the current item must match
        // each target.
        for (int page : new int[]{1, 2, 0}) {
            images.setCurrentItem(page); // a swipe: pages away from the current one leave the pager
            app.settle();
            assertEquals(page, images.getCurrentItem());
        }

        app.tap("217-555-0142");
        app.tap("office@gracefellowship.example");
        app.tap("Directions");
        assertShows("1200 South Sixth Street", "Suite 100", "Springfield, IL 62703");
        // Each of the three taps leaves the app and is recorded in order: dial, mail and then
        // directions.
        assertEquals("tel:217-555-0142", app.outside.get(0).getDataString());
        Intent mail = app.outside.get(1);
        assertEquals("office@gracefellowship.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Question for Grace Fellowship", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Directions use the location's latitude and longitude as the destination.
        assertEquals("http://maps.google.com/maps?daddr=39.7874,-89.6486", app.outside.get(2).getDataString());
    }

    @Test
    public void detailsShowOnlyTheSectionsALocationHas() {
        open(null);
        app.tap("List");
        LocationDetailActivity north = (LocationDetailActivity) app.tap("North Campus");
        // With one image the pager has a single page and the indicator is gone.
        assertEquals(1, ((ViewPager) north.findViewById(R.id.location_image_header)).getAdapter().getCount());
        assertEquals(View.GONE, north.findViewById(R.id.location_logo_page_indicator).getVisibility());
        app.tap("Directions"); // coordinates given as text
        // Coordinates given as text still produce a destination with both values.
        assertEquals("http://maps.google.com/maps?daddr=39.8312,-89.6445", app.outside.get(0).getDataString());
        // without a second street line the city row moves up and the cell is two and a half rows high
        assertShows("3400 North Grand Avenue", "Springfield, IL 62702");
        assertEquals(View.GONE, north.findViewById(R.id.location_address_3).getVisibility());
        View row = north.findViewById(R.id.location_address_1);
        // The sum uses integer arithmetic: a 40-pixel row gives a cell of 40 * 5 / 2 = 100 pixels.
        assertEquals(row.getHeight() * 5 / 2, north.findViewById(R.id.location_address_cell).getHeight());

        app.back();
        app.tap("List");
        LocationDetailActivity youth = (LocationDetailActivity) app.tap("Youth Center");
        // A location without images, phone or hours hides each of those sections.
        for (int id : new int[]{R.id.location_image_header, R.id.location_logo_page_indicator, R.id.location_phone_cell,
                R.id.location_hours_cell}) {
            assertEquals(View.GONE, youth.findViewById(id).getVisibility());
        }
        // Its e-mail address and street address still show.
        assertShows("Youth Center", "youth@gracefellowship.example", "1210 South Sixth Street");
    }

    @Test
    public void markersAreDrawnWhenTheMapIsReadyAfterTheLocations() {
        LocationInfoActivity locations = (LocationInfoActivity) open(null);
        // the map library may hand over its map only after the feed has arrived
        MapFragment late = new MapFragment();
        locations.getFragmentManager().beginTransaction().add(R.id.location_overview_header, late).commitNow();
        late.getMapAsync(locations);
        app.settle();
        // The markers must appear on this late map in feed order.
        assertEquals(NAMES, texts(late.getView()).subList(0, 3));
    }

    @Test
    public void refreshWithoutARefreshUrlEndsLikeAFailedFetch() {
        // An empty string clears the refresh URL.
        open("");
        app.tap("Refresh");
        // The refresh must end its loading state and stay on the locations screen, as a failed
        // fetch does.
        assertFalse(app.texts().contains("Loading..."));
        assertEquals(LocationInfoActivity.class, app.current().getClass());
    }

    @Test
    public void aLocationWithoutCoordinatesListsAndShowsItsDescriptionAndHoursWhole() throws Exception {
        // The feed served here has one location whose latitude and longitude are empty strings.
        Path feed = AppDriver.serve("content/feeds/locations.json", "{\"result\":{\"items\":[{\"name\":\"Camp Cedar\",\"description\":\"Summer camp grounds.\","
                + "\"serviceTimes\":\"Saturday 9:00 AM\",\"address1\":\"Route 4\",\"latitude\":\"\",\"longitude\":\"\"}]}}");
        try {
            open(null);
        } finally {
            // Deletes the feed right after the load, whether or not it succeeded, so the file does
            // not reach other tests.
            Files.delete(feed);
        }
        app.tap("List");
        // Camp Cedar still appears in the list even though it has no coordinates.
        LocationDetailActivity camp = (LocationDetailActivity) app.tap("Camp Cedar");
        // the page's style holds a colour with '#', which a data: URL would take for the start of a fragment
        for (int id : new int[]{R.id.location_description_text, R.id.location_hours_text}) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) camp.findViewById(id)).getLastLoadDataWithBaseURL();
            // The (?s) flag lets . span newlines; the style colour must come before the location's
            // own text, which shows the whole page reached the WebView.
            assertTrue(page != null && page.data.matches("(?s).*#818181.*(Summer camp grounds\\.|Saturday 9:00 AM).*"));
        }
    }

    /** Opens module 9 as its home tile does; a refresh URL given here replaces the configured one. */
    private Activity open(String refreshUrl) {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        // Cleared so that intents recorded later by the driver start at index 0.
        app.outside.clear();
        MyModule module = ConfigurationManager.getInstance(home).getSingleModule("9");
        // Null keeps the configured URL, an empty string clears it, and any other value replaces
        // it.
        if (refreshUrl != null) module.setLocationInfoRefreshUrl(refreshUrl.isEmpty() ? null : refreshUrl);
        home.startActivity(AppSupport.pairModuleIntent(module, home));
        // Settling lets the start run; the tests cast the returned activity as the module's
        // screen.
        return app.settle();
    }

    private void assertShows(String... texts) {
        // On failure, the message lists every text on screen.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of(texts)));
    }

    /**
     * Collects in pre-order, so a view's own text comes before its children's.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
