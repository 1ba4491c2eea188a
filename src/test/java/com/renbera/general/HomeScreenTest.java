/*
 * Drives the app's home screen through the shared app driver, plus two of the objects it uses: the
 * image XML handler and the stored home settings. Most tests start from home(), which launches the
 * app and taps "No" so that the home activity becomes the current screen. They then act through
 * taps, pager moves, key or touch events and stored preferences, and check the screen that
 * results. The driver's settle() runs pending work and returns the current activity, so
 * assertSame(home, settle()) means that nothing new was started.
 */
package com.renbera.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.api.Home;
import com.renbera.general.api.Image;
import com.renbera.general.api.Info;
import com.renbera.general.api.Module;
import com.renbera.general.api.Modules;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.notifications.NotificationsActivity;
import com.renbera.modules.profile.ProfileActivity;
import com.renbera.modules.rss.RSSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The home screen: tiles and their pages, the profile gates, push messages and options, the screenshot screen. */
@RunWith(AppTestRunner.class)
public class HomeScreenTest {

    private final AppDriver app = new AppDriver();

    /**
     * Launches from the launcher intent and answers "No" to the dialog that the first launch
     * shows; the activity that tap leaves on screen is cast to the horizontal home.
     */
    private HomeHorizontalActivity home() {
        app.launch(AppDriver.launcherIntent());
        return (HomeHorizontalActivity) app.tap("No");
    }

    @Test
    public void aTileOpensItsModuleWithTheModuleExtras() {
        home();
        Activity news = app.tap("News");
        assertEquals(RSSActivity.class, news.getClass());
        Intent intent = news.getIntent();
        assertEquals("https://mobileapp.example/content/feeds/news.rss", intent.getStringExtra("com.renbera.modules.rss.url"));
        assertEquals("News", intent.getStringExtra("com.aware3.module.title"));
        assertEquals("2", intent.getStringExtra("com.aware3.module.module_id"));
    }

    @Test
    public void tilesArePagedByTheGridThatFitsAndPlaceholdersTakeNoTaps() {
        HomeHorizontalActivity home = home();
        // 320x470 screen: 3 columns of 106 px, 0.65 of the height holds 2 rows; 22 top-level modules
        assertEquals(6, home.itemsPerPage);
        ViewPager pager = (ViewPager) home.findViewById(R.id.myviewpager);
        // 22 modules at 6 per page need ceil(22 / 6) = 4 pages, and the last one holds modules 19
        // to 22 in positions 0 to 3.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        app.settle();
        assertTrue(app.texts().containsAll(Arrays.asList("Polls", "Get Involved", "Find a Group", "Church Calendar")));
        assertFalse(app.texts().contains("Campaign"));
        // the two cells after the last module are empty placeholders: choosing one with the keys does nothing
        GridView grid = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) grid = (GridView) pager.getChildAt(i).findViewById(R.id.home_layout_tile_gridview_frag);
        }
        grid.requestFocus();
        // Starting from position 0, down moves to position 3 in the second row, then right moves
        // to 4 and then to 5, an empty cell; centre then presses that cell.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(5, grid.getSelectedItemPosition());
        // The press on the placeholder started no activity, so the home screen is still current.
        assertSame(home, app.settle());
    }

    @Test
    public void aConfigurationRefreshPagesTheNewModulesAndAGridHeightOfZeroTakesTheDefault() {
        HomeHorizontalActivity home = home();
        HomeInfo info = HomeInfo.storedHomeInfo(home);
        // A stored grid height of 0 must fall back to the default, so the grid after the refresh
        // is still 6 per page.
        info.setPrefGridHeight(0);
        info.saveToPreferences(home);
        Modules modules = new Modules();
        modules.setItem(Arrays.asList(module("40", "Welcome"), module("41", "Giving")));
        Home config = new Home();
        config.setModules(modules);
        // The new configuration is stored first, and the completion callback is then called
        // directly, as a finished fetch would call it, so the home screen rebuilds its pages from
        // it.
        ConfigurationManager.getInstance(home).processResponse(config);
        home.configurationFetchCompletion.configurationFetchSuccessful();
        app.settle();
        assertEquals(6, home.itemsPerPage);
        assertTrue(app.texts().containsAll(Arrays.asList("Welcome", "Giving")));
        // The old modules are gone: only the two new ones are paged.
        assertFalse(app.texts().contains("News"));
    }

    /**
     * Builds a minimal about_us module with only an id, a type and a title.
     */
    private static Module module(String id, String title) {
        Module module = new Module();
        module.setModuleId(id);
        module.setModuleType("about_us");
        module.setModuleTitle(title);
        return module;
    }

    @Test
    public void anImageDocumentGivesOneImagePerItem() {
        ImageHandler handler = new ImageHandler();
        // Two item elements give two Image objects, in document order, with img_id parsed as a
        // number.
        handler.parseStream(new ByteArrayInputStream(("<images><item><img_id>1</img_id><caption>Front</caption></item>"
                + "<item><img_id>2</img_id><caption>Hall</caption></item></images>").getBytes(StandardCharsets.UTF_8)));
        List<Image> images = handler.getParsedImageSingle().getItem();
        assertEquals(2, images.size());
        assertEquals(1, images.get(0).getImgId());
        assertEquals("Front", images.get(0).getCaption());
        assertEquals(2, images.get(1).getImgId());
        assertEquals("Hall", images.get(1).getCaption());
    }

    @Test
    public void onlyAOneHidesTileLabelsAndTheAndroidAnalyticsKeyIsKept() {
        Info info = new Info();
        info.setHideTileLabels("0");
        info.setAnalyticsAndroid("UA-android");
        HomeInfo home = new HomeInfo(info);
        // "0" gives false; the same HomeInfo is then refilled by setFromInfo with "1", which gives
        // true, and with null, which gives false again.
        assertFalse(home.getPrefHideTiles());
        assertEquals("UA-android", home.getPrefAnalyticsKey());
        info.setHideTileLabels("1");
        home.setFromInfo(info);
        assertTrue(home.getPrefHideTiles());
        info.setHideTileLabels(null);
        home.setFromInfo(info);
        assertFalse(home.getPrefHideTiles());
    }

    @Test
    public void checkInAndChatAskForAProfileAndChatForAVerifiedPhone() {
        HomeHorizontalActivity home = home();
        ((ViewPager) home.findViewById(R.id.myviewpager)).setCurrentItem(2);
        app.settle();
        app.tap("Check-in");
        assertTrue(app.texts().contains("A profile is required for check-in."));
        assertEquals(ProfileActivity.class, app.tap("OK").getClass());
        app.back();
        app.tap("Chat");
        assertTrue(app.texts().contains("A profile is required for real-time chat."));
        app.tap("OK");
        // With no profile set, Chat shows the same kind of dialog as check-in.
        app.back();
        EndUser profile = new EndUser();
        profile.setEndUserId("77");
        ((ApplicationHandler) home.getApplication()).setProfile(profile);
        app.tap("Chat");
        assertTrue(app.texts().contains(home.getString(R.string.chat_phone_not_verified)));
        assertEquals(ProfileActivity.class, app.tap("OK").getClass());
    }

    @Test
    public void aPushMessageShowsOnHomeWithOpenOrViewInboxAndTheOptInPromptShowsOnce() {
        Activity home = home();
        // A second launch with notification extras while home is open shows the message as a
        // dialog instead of the opt-in prompt, and stores its id in the set of read messages.
        app.launch(AppDriver.launcherIntent().putExtra("notification_id", "n1")
                .putExtra("notification_message", "Service at 11 today").putExtra("notification_module_id", "2"));
        assertTrue(app.texts().containsAll(Arrays.asList("Service at 11 today", "Close", "Open")));
        assertFalse(app.texts().contains("Push Notification Opt In"));
        assertTrue(home.getSharedPreferences(ApplicationHandler.NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE)
                .getStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, null).contains("n1"));
        // Module id "2" is the News module, so Open starts the RSS screen.
        assertEquals(RSSActivity.class, app.tap("Open").getClass());
        // A message with no module id offers View Inbox instead of Open.
        app.launch(AppDriver.launcherIntent().putExtra("notification_id", "n2").putExtra("notification_message", "Hello"));
        assertEquals(NotificationsActivity.class, app.tap("View Inbox").getClass());
    }

    @Test
    public void theOptionsMenuOffersToEnableOrDisablePushByTheRegistrationState() {
        HomeHorizontalActivity home = home();
        String prefs = home.getPackageName();
        // An empty registration id makes the menu offer Enable; any non-empty id gives a single
        // Disable item.
        home.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(ApplicationHandler.GCM_PREFS_ID, "").commit();
        assertEquals("Enable Push Notifications", optionsMenu(home).getItem(0).getTitle());
        home.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(ApplicationHandler.GCM_PREFS_ID, "reg-1").commit();
        Menu menu = optionsMenu(home);
        assertEquals(1, menu.size());
        assertEquals("Disable Push Notifications", menu.getItem(0).getTitle());
        // Choosing Disable is handled by the activity, which returns true.
        assertTrue(home.onOptionsItemSelected(menu.getItem(0)));
    }

    @Test
    public void twentyTouchesOnTheBackgroundOpenTheScreenshotScreen() {
        HomeHorizontalActivity home = home();
        View background = home.findViewById(R.id.home_layout_tile_spacer_horizontal);
        // Nineteen touches are one short of the count, so no screen opens yet.
        for (int i = 0; i < 19; i++) touch(home, background);
        assertSame(home, app.settle());
        touch(home, background);
        assertEquals(ScreenshotActivity.class, app.settle().getClass());
        // The screenshot screen shows the version footer.
        assertTrue(app.texts().contains("Powered by Aware3  \u2022 25.12.0"));
    }

    /**
     * Invalidating makes the activity rebuild its menu from the current preferences; after settle,
     * the Robolectric shadow returns the menu built last.
     */
    private Menu optionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        app.settle();
        return shadowOf(activity).getOptionsMenu();
    }

    /** A finger's tap on the middle of the view, delivered to the window as the touch screen does. */
    private static void touch(Activity activity, View view) {
        // The view's position in the window turns its centre into the window coordinates that
        // dispatchTouchEvent expects.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            activity.dispatchTouchEvent(event);
            // Each obtained event is recycled once it has been dispatched.
            event.recycle();
        }
    }
}
