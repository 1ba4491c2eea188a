/*
 * Checks the RSS module in two settings. From its home tile, the feed shows with item images, and
 * an item screen can share and open its link. Inside a group, an Atom feed shows as a plain list
 * with summaries. Two more tests cover the loading dialog: destroying the list while a paused
 * background load is pending must close it, and a missing feed address must leave no dialog
 * showing. Intents sent outside the app are read from app.outside.
 */
package com.renbera.modules.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/** The RSS module from its home tile (RSS 2.0, visual list) and inside a group (Atom, plain list), and an item. */
@RunWith(AppTestRunner.class)
public class RssTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void newsShowsTheVisualFeedAndAnItemThatSharesAndOpensItsLink() {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        // Tapping the tile returns the activity it opened.
        Activity news = app.tap("News");
        // the configuration's use-visual-feed "1": rows with the first image of each item
        assertNotNull(news.findViewById(R.id.rss_visual_item_image));
        assertTrue(app.texts().containsAll(Arrays.asList("Harvest Supper & Thanks", "November 02, 2025")));

        Activity item = app.tap("Harvest Supper & Thanks");
        assertEquals(RSSItemDetail.class, item.getClass());
        // the feed's HTML gets no access to the device's files
        assertFalse(((WebView) item.findViewById(R.id.rss_item_webview)).getSettings().getAllowFileAccess());
        // The item screen drops the leading zero that the list shows in the day.
        assertTrue(app.texts().contains("November 2, 2025"));
        assertTrue(String.join("\n", app.texts()).contains("Join us for the harvest supper in the hall on Saturday at 6pm."));
        // Cleared so the share and open intents land at positions 0 and 1.
        app.outside.clear();
        app.tap("Share");
        // The share intent is wrapped in a chooser. Its inner EXTRA_INTENT carries the title and
        // link joined by " - ".
        Intent share = app.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Harvest Supper & Thanks - https://mobileapp.example/content/pages/welcome.html?news=harvest",
                share.getStringExtra(Intent.EXTRA_TEXT));
        app.tap("Open Link");
        assertEquals(Intent.ACTION_VIEW, app.outside.get(1).getAction());
        assertEquals("https://mobileapp.example/content/pages/welcome.html?news=harvest", app.outside.get(1).getDataString());
    }

    @Test
    public void leavingTheListWhileTheFeedLoadsClosesTheLoadingDialogAndTheLoadStillEnds() {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        PausedExecutorService background = new PausedExecutorService();
        // Background AsyncTasks queue here and run only at runAll, so the feed is still loading
        // when the list is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent news = AppSupport.pairModuleIntent(ConfigurationManager.getInstance(home).getSingleModule("2"), home);
        ActivityController<RSSActivity> list = Robolectric.buildActivity(RSSActivity.class, news).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // turned or closed before the feed arrives
        list.pause().stop().destroy();
        assertFalse(loading.isShowing());
        while (background.runAll() > 0) shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFeedWithoutAnAddressShowsAnEmptyListAndNoLoadingDialog() {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        Intent news = AppSupport.pairModuleIntent(ConfigurationManager.getInstance(home).getSingleModule("2"), home);
        // Without the feed address, the list must open without starting a load.
        news.removeExtra(RSSActivity.FEED_URL);
        assertEquals(RSSActivity.class, app.launch(news).getClass());
        // The latest dialog, whether from this launch or earlier, must not be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theBlogInAGroupShowsTheAtomFeedAsAPlainListWithSummaries() {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        app.launch(AppSupport.pairModuleIntent(ConfigurationManager.getInstance(home).getSingleModule("20"), home));
        Activity blog = app.tap("Blog");
        // The plain list has no image view, unlike the visual list on the home tile.
        assertNull(blog.findViewById(R.id.rss_visual_item_image));
        // a summary is the text after the first paragraph, or all of it when there is one paragraph
        assertTrue(app.texts().containsAll(Arrays.asList("Youth Camp Recap", "October 30, 2025",
                "Forty students spent a weekend by the lake.", "Food Pantry Update", "October 12, 2025",
                "The pantry served 120 families this month.")));
        assertFalse(app.texts().contains("Thank you!"));

        app.tap("Youth Camp Recap");
        // Atom links are attributes: no link to open, still one to share
        assertFalse(app.texts().contains("Open Link"));
        // The item screen still shows the date and the Share action.
        assertTrue(app.texts().containsAll(Arrays.asList("October 30, 2025", "Share")));
    }
}
