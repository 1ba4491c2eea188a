/*
 * Opens the campaign and polling modules through helpers in the video feed test and checks the
 * pager each one shows. It checks how many pages the pager's adapter holds, whether the page
 * indicator is visible, and which web page each pager child has loaded. The second test reuses the
 * same module object and clears its polling address to check the case where a module has no
 * config.
 */
package com.renbera.modules.modulepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.general.MyModule;
import com.renbera.general.R;
import com.renbera.modules.videofeed.VideoFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** Campaign and polling pages (module types campaign, polling): a pager of web pages with its indicator. */
@RunWith(AppTestRunner.class)
public class ModulePageTest {

    /**
     * A new driver for each test method, because JUnit makes a new instance of the class for each
     * test.
     */
    private final AppDriver app = new AppDriver();

    @Test
    public void theCampaignPagesThroughItsPagesAndBack() {
        Activity pages = VideoFeedTest.open(app, VideoFeedTest.module(app, "campaign"));
        assertTrue(app.texts().contains("Campaign"));
        ViewPager pager = (ViewPager) pages.findViewById(R.id.module_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, pages.findViewById(R.id.module_page_indicator).getVisibility());
        // Steps forward to the last page and then back to the first. The check runs after settle,
        // so the newly selected page is in place.
        for (int page : new int[]{1, 2, 1, 0}) {
            pager.setCurrentItem(page);
            app.settle();
            // Searches all children, not only the current one, because a ViewPager also keeps
            // neighbouring pages as children. This proves the page was loaded, not which page is
            // on screen. For page 1 the expected file is campaign-2, because the file numbers
            // start at one.
            assertTrue(loaded(pager).contains("https://mobileapp.example/content/pages/campaign-" + (page + 1) + ".html"));
        }
    }

    @Test
    public void aSinglePollHidesTheIndicatorAndAMissingConfigShowsNoPages() {
        MyModule polls = VideoFeedTest.module(app, "polling");
        Activity pages = VideoFeedTest.open(app, polls);
        assertTrue(app.texts().contains("Polls"));
        assertEquals(1, ((ViewPager) pages.findViewById(R.id.module_pager)).getAdapter().getCount());
        assertEquals(View.GONE, pages.findViewById(R.id.module_page_indicator).getVisibility());

        app.back();
        // With the polling address cleared, reopening gives a pager with zero pages instead of a
        // failure.
        polls.setPollingInfoUrl(null);
        pages = VideoFeedTest.open(app, polls);
        assertEquals(0, ((ViewPager) pages.findViewById(R.id.module_pager)).getAdapter().getCount());
    }

    /** The pages the pager holds, by the URL each loaded. */
    private static List<String> loaded(ViewPager pager) {
        List<String> urls = new ArrayList<>();
        // Robolectric's WebView shadow records the last URL passed to loadUrl. Each child must be
        // a WebView, or the cast fails.
        for (int i = 0; i < pager.getChildCount(); i++) urls.add(shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl());
        return urls;
    }
}
