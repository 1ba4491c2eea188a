/*
 * Checks the page of a listing-only organisation: the rows its adapter builds from the listing's
 * fields, and the intents that tapping a row starts. The full path comes from loadApp after the
 * encryption key is set up; the other cases put a listing on the application object and launch the
 * page directly. rows() reads each adapter row after position 0 as text, and opened() taps a label
 * and returns the first intent that the driver caught going to another app.
 */
package com.renbera.general;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.helpers.EncryptionUtility;
import com.renbera.general.model.ListingOnly;
import com.renbera.modules.appsearch.AppSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page of a listing-only organisation. */
@RunWith(AppTestRunner.class)
public class ListingOnlyTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void aListingOnlyAppOpensItsPageWhoseRowsDialMailAndMapAndBackOpensTheSearch() {
        // chosen in the app search, which stores it and restarts Main with load_app
        // the encryption key, as Main fetched it when the app started
        EncryptionUtility.getInstance(RuntimeEnvironment.getApplication());
        app.settle();
        // The page opened for this app id is the listing-only one, with rows for the name, phone,
        // email, two-line address and description.
        Activity page = app.loadApp("2001", "k-2001-listing", true);
        assertEquals(ListingOnlyActivity.class, page.getClass());
        assertEquals(Arrays.asList("Hope Chapel", "+1 555 0199", "hello@hopechapel.example", "12 River Road\nRiverton, IL 62561",
                "A small chapel by the river. Services every Sunday at 9am."), rows(page));
        // The phone row starts a dial intent with a tel: URI of the number as written, spaces
        // kept.
        assertEquals(Intent.ACTION_DIAL, opened("+1 555 0199").getAction());
        assertEquals("tel:+1 555 0199", opened("+1 555 0199").getDataString());
        assertEquals("hello@hopechapel.example", opened("hello@hopechapel.example").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ((ListView) page.findViewById(R.id.listing_table)).setSelection(4);
        app.settle();
        // The map query joins the two address lines with ", " where the newline was.
        assertEquals("http://maps.google.com/maps?q=12 River Road, Riverton, IL 62561", opened("12 River Road\nRiverton, IL 62561").getDataString());
        ((ListView) page.findViewById(R.id.listing_table)).setSelection(0);
        app.settle();
        assertEquals(AppSearchActivity.class, app.tap("Back").getClass());
    }

    /** The intent for another app that a tap on the label starts. */
    private Intent opened(String label) {
        // Clearing first makes index 0 the intent from this tap alone.
        app.outside.clear();
        app.tap(label);
        return app.outside.get(0);
    }

    @Test
    public void theRowsFollowTheFieldsPresent() {
        // A null field removes its row, and the rows that are left keep the order name, phone,
        // email, address, description.
        assertEquals(Arrays.asList("Name", "mail@x", "1 Road", "About"), rows(listing("Name", null, "mail@x", "1 Road", "About")));
        assertEquals(Arrays.asList("Name", "555", "1 Road", "About"), rows(listing("Name", "555", null, "1 Road", "About")));
        assertEquals(Arrays.asList("Name", "555", "mail@x", "About"), rows(listing("Name", "555", "mail@x", null, "About")));
        assertEquals(Arrays.asList("Name", "1 Road", "About"), rows(listing("Name", null, null, "1 Road", "About")));
        // without a name, and with empty fields, as getCount leaves them out
        assertEquals(Arrays.asList("555", "About"), rows(listing(null, "555", null, null, "About")));
        assertEquals(Arrays.asList("555", "mail@x", "About"), rows(listing(null, "555", "mail@x", null, "About")));
        assertEquals(Arrays.asList("555", "About"), rows(listing("", "555", null, null, "About")));
        // An empty phone and an empty address are both left out, just as null ones are.
        assertEquals(Arrays.asList("Name", "mail@x", "About"), rows(listing("Name", "", "mail@x", "", "About")));
    }

    private Activity listing(String name, String phone, String email, String address, String description) {
        ListingOnly listing = new ListingOnly();
        listing.setName(name);
        listing.setPhone(phone);
        listing.setEmail(email);
        listing.setDisplayAddress(address);
        // One value fills both address fields, so each row's text depends on a single input.
        listing.setFormattedAddress(address);
        listing.setDescription(description);
        ((ApplicationHandler) RuntimeEnvironment.getApplication()).setCurrentListing(listing);
        return app.launch(new Intent(RuntimeEnvironment.getApplication(), ListingOnlyActivity.class));
    }

    /** The texts of the rows below the picture, in order. */
    private static List<String> rows(Activity page) {
        ListView list = (ListView) page.findViewById(R.id.listing_table);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Position 0 is the picture and is skipped; each later row is built fresh from the adapter
        // with no view to reuse and read as a TextView.
        for (int i = 1; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(((TextView) adapter.getView(i, null, list)).getText()));
        }
        return rows;
    }
}
