/*
 * Opens the app's page modules with the intents the home screen builds. Each test checks the
 * screen's texts, the page its WebView loads, or the intents sent outside the app, which AppDriver
 * records in outside. moduleIntent starts the home screen once per test and finds a module by its
 * configured id, so tests can launch the intent as is or change its extras first. The web view
 * tests call the WebView's client directly to see which links it keeps and which it hands on. One
 * test round-trips a ParcelableUrlList with no screen at all.
 */
package com.renbera.modules.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.ParcelableUrlList;
import com.renbera.general.R;
import com.renbera.general.api.Url;
import com.renbera.modules.contentonly.ContentOnlyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** About us, content-only, URL list and web view modules, opened as the home screen opens them. */
@RunWith(AppTestRunner.class)
public class WebPagesTest {

    /**
     * Base URL that the expected page addresses are built on.
     */
    private static final String PAGES = "https://mobileapp.example/content/pages/";
    private final AppDriver app = new AppDriver();
    /**
     * Null until moduleIntent first runs; after that it holds the home activity for the rest of
     * the test, which also starts the external-link module.
     */
    private Activity home;

    /** The module's intent as the home screen makes it (the home screen is started the first time). */
    private Intent moduleIntent(String moduleId) {
        if (home == null) {
            home = app.launch(AppDriver.launcherIntent());
            app.tap("No");
            // Cleared after the home screen is up, so outside's indexes count only what the module
            // under test sends.
            app.outside.clear();
        }
        // The intent is only built, not started, so callers may launch it, change its extras, or
        // start it from home.
        return AppSupport.pairModuleIntent(ConfigurationManager.getInstance(home).getSingleModule(moduleId), home);
    }

    private String shown() {
        // Joins the visible texts with newlines, so a heading and its paragraph can be matched as
        // one string with a blank line between them.
        return String.join("\n", app.texts());
    }

    @Test
    public void aUrlListKeepsALinkWithoutATitleThroughAParcel() {
        Url untitled = new Url();
        // No title is set, so the round trip must keep a null title here without shifting the next
        // Url's fields.
        untitled.setUrlLink(PAGES + "a.html");
        Url titled = new Url();
        titled.setUrlTitle("Map");
        titled.setUrlLink(PAGES + "map.html");
        Parcel parcel = Parcel.obtain();
        new ParcelableUrlList(Arrays.asList(untitled, titled)).writeToParcel(parcel, 0);
        // Rewinds so the reading constructor starts at what writeToParcel wrote.
        parcel.setDataPosition(0);
        List<Url> back = new ParcelableUrlList(parcel).getUrlList();
        assertEquals(2, back.size());
        assertEquals(null, back.get(0).getUrlTitle());
        assertEquals(PAGES + "a.html", back.get(0).getUrlLink());
        assertEquals("Map", back.get(1).getUrlTitle());
        assertEquals(PAGES + "map.html", back.get(1).getUrlLink());
    }

    @Test
    public void aboutUsShowsTheOrganisationsAboutText() {
        // Only the home screen is started; the About Us tile is then tapped as a user would.
        moduleIntent("1");
        app.tap("About Us");
        assertTrue(shown().contains("About Grace Fellowship\n\nWe are a community church meeting every Sunday at 10am."));
    }

    @Test
    public void contentOnlyShowsTheHtmlOfItsConfigAndNothingWithoutOne() {
        // Module 12 is content-only; the heading and text of its page must show.
        app.launch(moduleIntent("12"));
        assertTrue(shown().contains("Welcome to Grace Fellowship\n\nSunday worship at 10am, with coffee afterwards in the hall."));
        Intent noConfig = moduleIntent("12");
        // The same module's intent without its content URL extra.
        noConfig.removeExtra(ContentOnlyActivity.CONFIG_CONTENT_URL);
        Activity empty = app.launch(noConfig);
        // nothing fetched: the page is filled with nothing, and the screen stays
        assertTrue(shadowOf((WebView) empty.findViewById(R.id.about_us_webview)).getLastLoadDataWithBaseURL() != null);
        // The screen did not finish; it is still the current activity.
        assertEquals(ContentOnlyActivity.class, app.current().getClass());
    }

    @Test
    public void urlListOpensPagesAndDialsTextsAndMails() {
        // Module 11 is the URL list.
        app.launch(moduleIntent("11"));
        assertTrue(app.texts().containsAll(Arrays.asList("Links", "Our website", "Call the office", "Text us", "Write to us")));
        // Each tap sends one intent outside, so indexes 0 to 4 follow this tap order.
        for (String row : new String[]{"Our website", "Call the office", "Text us", "Write to us", "Text the youth desk"}) app.tap(row);
        assertEquals(Intent.ACTION_VIEW, app.outside.get(0).getAction());
        assertEquals(PAGES + "welcome.html", app.outside.get(0).getDataString());
        // A tel: link opens the dialer with the number; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, app.outside.get(1).getAction());
        assertEquals("tel:+15550100", app.outside.get(1).getDataString());
        assertEquals(Intent.ACTION_SENDTO, app.outside.get(2).getAction());
        assertEquals("smsto:+15550100", app.outside.get(2).getDataString());
        // Texting uses SENDTO with an smsto: URI and repeats the number in the address extra.
        assertEquals("+15550100", app.outside.get(2).getStringExtra("address"));
        assertEquals(Intent.ACTION_SEND, app.outside.get(3).getAction());
        // Mail uses SEND with the address in EXTRA_EMAIL as a one-element array.
        assertArrayEquals(new String[]{"office@example.org"}, app.outside.get(3).getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The youth desk's number, without a plus sign, keeps all its digits.
        assertEquals("smsto:5550101", app.outside.get(4).getDataString());
    }

    @Test
    public void theWebViewLoadsTheModulePage() {
        Activity web = app.launch(moduleIntent("10"));
        assertEquals(InternalWebview.class, web.getClass());
        // The title and the text the driver shows for a page the WebView loaded.
        assertTrue(app.texts().containsAll(Arrays.asList("Website", "(web page " + PAGES + "welcome.html)")));
        // The loading text is gone once the page is in.
        assertFalse(app.texts().contains("Loading..."));
    }

    @Test
    public void aPlainSmsUriKeepsTheWholeNumberAndLinksNoAppTakesLeaveNoCrash() {
        // CONFIG_URI replaces the module's page with an sms: URI, which the screen sends on as
        // smsto: with the number also in the address extra.
        app.launch(moduleIntent("10").putExtra(InternalWebview.CONFIG_URI, "sms:5550100"));
        assertEquals("smsto:5550100", app.outside.get(0).getDataString());
        assertEquals("5550100", app.outside.get(0).getStringExtra("address"));

        // a device without a dialer: the screen handing the number on just closes, a page's link does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity start = app.current();
        app.launch(moduleIntent("10").putExtra(InternalWebview.CONFIG_URI, "tel:5550100"));
        // Current is still the earlier activity, so the screen given the tel: URI finished without
        // a crash.
        assertEquals(start, app.current());
        Activity web = app.launch(moduleIntent("10"));
        WebView view = web.findViewById(R.id.main_webview);
        // The client still claims the tel: link by returning true, so the WebView does not try to
        // load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:5550100"));
        // settle returning the same screen shows nothing replaced it.
        assertEquals(web, app.settle());
    }

    @Test
    public void linksLeaveTheAppWithExternalLinkOrAfterTheFirstPageWithExternalNav() {
        // external_link: the home screen hands the page to the browser
        Intent give = moduleIntent("30");
        // Started from the home activity as its tile would be, not through app.launch.
        home.startActivity(give);
        app.settle();
        // The external-link module sends its page straight out as ACTION_VIEW, recorded first in
        // outside.
        assertEquals(PAGES + "give.html", app.outside.get(0).getDataString());
        assertEquals(Intent.ACTION_VIEW, app.outside.get(0).getAction());

        // external_nav: after the first page, its web links open outside; tel: links always do
        Activity web = app.launch(moduleIntent("10"));
        WebView view = web.findViewById(R.id.main_webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Module 10's first page is already loaded, so this web link goes outside; true means the
        // WebView will not load it.
        assertTrue(client.shouldOverrideUrlLoading(view, PAGES + "give.html"));
        app.settle();
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550100"));
        app.settle();
        assertEquals(PAGES + "give.html", app.outside.get(1).getDataString());
        // Indexes 1 and 2 hold the two links, since index 0 went to the external-link module.
        assertEquals("tel:+15550100", app.outside.get(2).getDataString());

        // without it they load in the app
        Intent inside = moduleIntent("10").putExtra(InternalWebview.CONFIG_EXT_NAV, false);
        web = app.launch(inside);
        view = web.findViewById(R.id.main_webview);
        // false from the client means the WebView loads the link itself.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAGES + "give.html"));
    }
}
