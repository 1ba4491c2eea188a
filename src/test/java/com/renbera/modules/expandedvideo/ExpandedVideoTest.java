/*
 * Walks the expanded-video module from its home tile to the series grid, then to one series' video
 * list and the player, and checks that a refresh stops the swipe spinner. Each tap returns the
 * activity now in front, so the tests check its class before reading its texts. The refresh test
 * reuses VideoFeedTest helpers to find and open the module. It runs the refresh once with a
 * refresh URL and once without one.
 */
package com.renbera.modules.expandedvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.general.MyModule;
import com.renbera.general.R;
import com.renbera.modules.videofeed.VideoFeedDisplayActivity;
import com.renbera.modules.videofeed.VideoFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** The expanded video (module type expanded-video): series grid, a series' videos, the player; refreshing. */
@RunWith(AppTestRunner.class)
public class ExpandedVideoTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void theSeriesTileShowsTheSeriesTheirVideosAndPlaysOne() {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        Activity grid = app.tap("Series");
        assertEquals(ExpandedVideoActivity.class, grid.getClass());
        // the series without videos is left out
        assertTrue(app.texts().containsAll(Arrays.asList("Series", "Hope", "Family")));
        assertFalse(app.texts().contains("Coming Soon"));
        // The series thumbnail must hold a loaded drawable, not just an empty view.
        assertNotNull(((ImageView) grid.findViewById(R.id.video_series_thumbnail)).getDrawable());

        Activity series = app.tap("Hope");
        assertEquals(SeriesActivity.class, series.getClass());
        // The series screen receives its banner image through the header extra of its launch
        // intent.
        assertEquals("https://mobileapp.example/api/image/series_hope_banner.png",
                series.getIntent().getStringExtra("com.aware3.module.header"));
        assertTrue(app.texts().containsAll(Arrays.asList("Hope", "Hope in the Storm", "Part 1 - October 5, 2025", "Hope at Home")));

        Activity player = app.tap("Hope at Home");
        assertEquals(VideoFeedDisplayActivity.class, player.getClass());
        assertTrue(app.texts().containsAll(Arrays.asList("Hope at Home", "Part 2 - October 12, 2025",
                "Hope in the everyday of a family.")));
        // The player fills its WebView with HTML through loadDataWithBaseURL; the last such page
        // must reference the series image.
        String html = shadowOf((android.webkit.WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("series_hope.png"));
    }

    @Test
    public void aPullRefreshesTheGridAndWithoutARefreshUrlStillStops() {
        MyModule module = VideoFeedTest.module(app, "expanded-video");
        Activity grid = VideoFeedTest.open(app, module);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) grid.findViewById(R.id.video_swipe_container);
        // Refreshing is switched on and onRefresh is called directly in place of a pull gesture,
        // so the later assertion shows the activity turns it off by itself.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) grid).onRefresh();
        app.settle();
        assertFalse(swipe.isRefreshing());
        // The grid keeps two cells after the refresh, so the series without videos stays out.
        assertEquals(2, ((GridView) grid.findViewById(R.id.video_series_grid)).getAdapter().getCount());

        app.back();
        // With no refresh URL the refresh has nothing to fetch, yet the spinner must still stop.
        module.setExpandedVideoRefreshUrl(null);
        grid = VideoFeedTest.open(app, module);
        swipe = (SwipeRefreshLayout) grid.findViewById(R.id.video_swipe_container);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) grid).onRefresh();
        app.settle();
        assertFalse(swipe.isRefreshing());
    }
}
