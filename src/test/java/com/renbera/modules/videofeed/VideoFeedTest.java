/*
 * Drives the app through AppDriver to check the video feed end to end. The Videos tile opens the
 * list. An album row opens a second list holding only its videos. A video row opens the player,
 * whose HTML, texts and share intent are checked. The static helpers module and open start the app
 * and reopen a module's screen the way the home screen does, returning the activity each test
 * keeps to compare with later screens. The last test calls the parsing classes and the header
 * adapter directly, without navigating.
 */
package com.renbera.modules.videofeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.MyModule;
import com.renbera.general.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The video feed (module type video): list, albums, the player screen; feed parsing and the header rules. */
@RunWith(AppTestRunner.class)
public class VideoFeedTest {

    /**
     * JUnit makes a new instance for each test method, so each test drives its own AppDriver.
     */
    private final AppDriver app = new AppDriver();

    /** Starts the app to its home screen and returns the configured module of the type. */
    public static MyModule module(AppDriver app, String type) {
        // The launch must come before the tap on No, and both before current() is read, so
        // ConfigurationManager gets the home activity as its context.
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        // Returns the first module in configuration order whose type matches exactly; equals is
        // called on the wanted type, so a module with a null type is just skipped.
        for (MyModule module : ConfigurationManager.getInstance(app.current()).modules) {
            if (type.equals(module.getModuleType())) return module;
        }
        // An AssertionError fails the test at once instead of passing null on to open.
        throw new AssertionError("no " + type + " module");
    }

    /** Opens the module's screen as the home screen does. */
    public static Activity open(AppDriver app, MyModule module) {
        // Only builds the intent from the module and the current activity; the screen it starts
        // becomes current, so later taps reach it.
        return app.launch(AppSupport.pairModuleIntent(module, app.current()));
    }

    @Test
    public void theVideosTileListsTheFeedAndPlaysAVideo() {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        // tap returns the activity that became current; the list is kept so the end of the test
        // can check that Back returns this very instance.
        Activity list = app.tap("Videos");
        assertEquals(VideoFeedActivity.class, list.getClass());
        assertTrue(app.texts().containsAll(Arrays.asList("Videos", "Sunday Service", "November 2, 2025")));
        // Three rows: later tests scroll to positions 1 and 2 to reach the album and the last
        // video.
        assertEquals(3, feed(list).getAdapter().getCount());
        // No dialog may still be showing once the feed is on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Activity player = app.tap("Sunday Service");
        assertEquals(VideoFeedDisplayActivity.class, player.getClass());
        assertTrue(app.texts().containsAll(Arrays.asList("Sunday Service", "11/02/2025",
                "The whole service of November 2, with the sermon on hope.")));
        // The player fills its WebView through loadDataWithBaseURL; the HTML of the last such load
        // must name the video's image.
        String html = shadowOf((android.webkit.WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("video_sunday.png"));
        // Cleared so the share intent is at index 0, whatever was sent outside before it.
        app.outside.clear();
        app.tap("Share Video");
        Intent share = app.outside.get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the page URL with the video's id, v1, as its query.
        assertEquals("https://mobileapp.example/content/pages/video.html?id=v1", share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(list, app.back());
    }

    @Test
    public void anAlbumOpensIntoItsVideosWhichRefreshWithoutAFetch() {
        Activity list = open(app, module(app, "video"));
        // setSelection only scrolls; settle lets the list lay the row out so its texts can be
        // found.
        feed(list).setSelection(1);
        app.settle();
        // The album row shows title, date and a count of its videos.
        assertTrue(app.texts().containsAll(Arrays.asList("Easter Week", "April 20, 2025", "2 videos")));

        Activity album = app.tap("Easter Week");
        assertEquals(VideoFeedActivity.class, album.getClass());
        // The album is a second instance of the same activity class, not the list reused.
        assertTrue(album != list);
        assertTrue(app.texts().containsAll(Arrays.asList("Easter Week", "Good Friday")));
        assertEquals(2, feed(album).getAdapter().getCount());
        // the album's intent has no URLs: a pull shows the same videos again
        ((SwipeRefreshLayout.OnRefreshListener) album).onRefresh();
        app.settle();
        // After the pull the album still holds its two videos.
        assertEquals(2, feed(album).getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        app.tap("Good Friday");
        // The player writes the date as month/day/year, unlike the list's spelled-out date.
        assertTrue(app.texts().containsAll(Arrays.asList("Good Friday", "04/18/2025", "Evening service of Good Friday.")));
        app.back();
        // The first Back leaves the player for the album, the second leaves the album for the
        // original list.
        assertEquals(list, app.back());
        // the last video has no description: its box is hidden
        feed(list).setSelection(2);
        app.settle();
        Activity player = app.tap("Youth Night");
        // GONE rather than INVISIBLE, so the box takes no space on the screen.
        assertEquals(View.GONE, player.findViewById(R.id.video_display_description_container).getVisibility());
    }

    @Test
    public void aPullWithoutARefreshUrlLeavesNoDialogUp() {
        MyModule module = module(app, "video");
        // Cleared on the configured module before open, so the intent built from it carries no
        // refresh URL.
        module.setVideoFeedRefreshUrl(null);
        Activity list = open(app, module);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container);
        // Turned on by hand as a real pull would, so the test can see onRefresh turn it off again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) list).onRefresh();
        app.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(swipe.isRefreshing());
        // The three rows loaded at start stay after the pull.
        assertEquals(3, feed(list).getAdapter().getCount());
    }

    @Test
    public void aVideoWithoutACreatedDateOpensWithoutADate() throws Exception {
        // serve writes this one-item feed at the feed path and returns the file; the item has no
        // created key.
        Path feed = AppDriver.serve("content/feeds/videos.json", "{\"result\":{\"items\":[{\"id\":\"v3\",\"type\":\"video\",\"provider\":\"html5\","
                + "\"title\":\"Choir Practice\",\"description\":\"Carols for Advent.\"}],\"config\":{\"hide_dates\":0}}}");
        try {
            open(app, module(app, "video"));
        } finally {
            // Deleted in finally even if opening throws, so no later test reads it; the screen has
            // already loaded the feed by then.
            Files.delete(feed);
        }
        Activity player = app.tap("Choir Practice");
        assertEquals(VideoFeedDisplayActivity.class, player.getClass());
        // The player still opens and shows title and description with no date to show.
        assertTrue(app.texts().containsAll(Arrays.asList("Choir Practice", "Carols for Advent.")));
    }

    @Test
    public void aVideoOfTheFeedPlaysItselfAfterASeriesWasOpenedOnTop() {
        Activity list = open(app, module(app, "video"));
        MyModule series = null;
        for (MyModule module : ConfigurationManager.getInstance(list).modules) {
            // Keeps the last module of that type found in the configuration.
            if ("expanded-video".equals(module.getModuleType())) series = module;
        }
        // the drawer opens the series over the feed; a series video is played, then Back to the feed
        open(app, series);
        // Hope is a row of the series screen, and Hope in the Storm is a video inside it.
        app.tap("Hope");
        app.tap("Hope in the Storm");
        app.back();
        app.back();
        // Three Backs unwind the player, the Hope list and the series screen, landing on the
        // original feed.
        assertEquals(list, app.back());
        app.tap("Sunday Service");
        assertTrue(app.texts().contains("Sunday Service"));
        // The player must show the feed's video, not the series video played just before.
        assertFalse(app.texts().contains("Hope in the Storm"));
    }

    @Test
    public void feedParsingAndHeaders() throws Exception {
        // hide_dates: only 1 hides; a missing key shows the dates again
        VideoFeedConfig config = new VideoFeedConfig();
        config.populateFromJson(new JSONObject("{\"hide_dates\":1,\"external_uris\":[\"https://a.example/\"]}"));
        assertTrue(config.isHideDates());
        // external_uris comes back as a list in the array's order.
        assertEquals(Arrays.asList("https://a.example/"), config.getExternalURIArray());
        config.populateFromJson(new JSONObject("{\"hide_dates\":2}"));
        assertFalse(config.isHideDates());
        // Set by hand first, so the {} case shows populateFromJson overwrites the flag instead of
        // leaving the earlier value.
        config.setHideDates(true);
        config.populateFromJson(new JSONObject("{}"));
        assertFalse(config.isHideDates());

        // dates with an offset of either form or a bare date; anything else is no date
        VideoFeedItem video = new VideoFeedItem();
        video.populateFromRaw(new JSONObject("{\"type\":\"video\",\"title\":\"A\",\"created\":\"2025-03-02T10:15:00-05:00\",\"likes\":\"12\",\"embedUri\":null}"));
        // The -05:00 offset is applied: 10:15 local is 15:15 UTC; comparing millis makes the
        // DateTime's zone irrelevant.
        assertEquals(new org.joda.time.DateTime("2025-03-02T15:15:00Z").getMillis(), video.getCreatedDate().getMillis());
        // likes arrives as the string "12" and is read as the int 12.
        assertEquals(12, video.getLikes());
        // A JSON null becomes a Java null, not the text "null".
        assertNull(video.getEmbedUri());
        // The same item is populated again; a bare date keeps its day when formatted back.
        video.populateFromRaw(new JSONObject("{\"created\":\"2025-03-02\"}"));
        assertEquals("2025-03-02", video.getCreatedDate().toString("yyyy-MM-dd"));
        video.populateFromRaw(new JSONObject("{\"created\":\"March 2\"}"));
        assertNull(video.getCreatedDate());

        // an album with no videos key is an empty album; its header counts 0 and, with hide_dates, shows no date
        VideoFeedContainer empty = new VideoFeedContainer();
        empty.populateFromRaw(new JSONObject("{\"type\":\"container\",\"title\":\"Soon\",\"created\":\"2025-05-01\"}"));
        assertTrue(empty.getVideoFeedItems().isEmpty());
        // The activity serves only as the adapter's context for inflating views.
        Activity home = app.launch(AppDriver.launcherIntent());
        VideoFeedArrayAdapter adapter = new VideoFeedArrayAdapter(home, R.layout.video_feed_list_item,
                new ArrayList<Object>(Arrays.asList(empty, video)), true);
        FrameLayout parent = new FrameLayout(home);
        // Position 0 is the empty album, built with the flag true.
        View header = adapter.getHeaderView(0, null, parent);
        assertEquals("0 videos", text(header, R.id.video_feed_video_count));
        assertEquals(View.GONE, header.findViewById(R.id.video_feed_item_date).getVisibility());
        float density = home.getResources().getDisplayMetrics().density;
        // Heights are compared in pixels: 69dp times density, truncated by the cast.
        assertEquals((int) (69 * density), header.getLayoutParams().height);
        // The exact ColorDrawable colour of the header, alpha included, is pinned.
        assertEquals(0xE61B3F6B, ((android.graphics.drawable.ColorDrawable) header.getBackground()).getColor());
        // A second adapter with flag false and layout 0; position 1 is the video item.
        header = new VideoFeedArrayAdapter(home, 0, new ArrayList<Object>(Arrays.asList(empty, video)), false)
                .getHeaderView(1, null, parent);
        assertEquals("", text(header, R.id.video_feed_video_count));
        // The video's header has an empty count and is 65dp, 4dp shorter than the album's.
        assertEquals((int) (65 * density), header.getLayoutParams().height);
    }

    private static StickyListHeadersListView feed(Activity list) {
        // The list view of a video feed screen, whose adapter count and scroll position the tests
        // use.
        return (StickyListHeadersListView) list.findViewById(R.id.video_feed_list_view);
    }

    private static String text(View view, int id) {
        // Reads the visible text of a TextView inside a header or row.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
