/*
 * Drives the app's start-up through AppDriver and checks where it ends. A normal launch reaches
 * the horizontal home screen once the push prompt is declined. App ids whose configuration is
 * disabled, needs a newer version or fails to fetch leave Main current with a dialog. One test
 * reads the ConfigurationManager singleton before and after a second app loads. The last wraps
 * ApplicationHandler's crash handling around a recording default handler.
 */
package com.renbera.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Start-up through Main against the stand-in backend: the home screen, the two gates before it, a failed fetch, a
 * change of app, and the crash handler.
 */
@RunWith(AppTestRunner.class)
public class StartupTest {

    /**
     * JUnit builds a new StartupTest for each test method, so every test gets its own driver and
     * no driver state carries over.
     */
    private final AppDriver app = new AppDriver();

    @Test
    public void launchReachesTheHomeScreenWithTheConfiguredTiles() {
        Activity home = app.launch(AppDriver.launcherIntent());
        // launch returns the activity that start-up settles on, so this class proves Main handed
        // off past both gates.
        assertEquals(HomeHorizontalActivity.class, home.getClass());
        // first start: the push opt-in prompt shows once over the home screen
        assertTrue(app.texts().contains("Push Notification Opt In"));
        // Declining dismisses the opt-in dialog, so the tiles beneath it show up in texts().
        app.tap("No");
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("About Us", "News", "Sermons")));
        // the boot screen has handed over and is gone
        assertTrue(Main.class.getName(), app.current() == home);
    }

    @Test
    public void aDisabledAppStopsAtTheDisabledDialog() {
        app.loadApp("4001", "k-4001-closed", false);
        assertTrue(app.texts().contains("App Disabled"));
        // Main stays current because the gate shows its dialog instead of starting the home
        // screen.
        assertEquals(Main.class, app.current().getClass());
    }

    @Test
    public void anAppNeedingANewerVersionAsksForTheUpdate() {
        app.loadApp("4002", "k-4002-newer", false);
        assertTrue(app.texts().contains("Update Needed"));
    }

    @Test
    public void aFailedConfigurationFetchShowsTheConnectionError() {
        // A key that does not match makes the configuration fetch fail, and Main shows the network
        // message without moving on.
        app.loadApp("1034", "k-1034-wrong", false);
        assertTrue(app.texts().contains("Please check your network connection and try again."));
        assertEquals(Main.class, app.current().getClass());
    }

    @Test
    public void anotherAppsConfigurationReplacesTheModulesLookedUpAndItsTabletColumns() {
        app.launch(AppDriver.launcherIntent());
        // The same singleton instance is read before and after the switch, so the checks see
        // loadApp replace its content in place.
        ConfigurationManager configuration = ConfigurationManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("News", configuration.getSingleModule("2").getModuleTitle());
        // app 3001 gives one tablet column count, "4", for both orientations
        assertEquals(HomeHorizontalActivity.class, app.loadApp("3001", "k-3001-cornerstone", false).getClass());
        // Module id 2 changes from News to My Profile and id 3 no longer resolves, so the module
        // set is replaced rather than merged.
        assertEquals("My Profile", configuration.getSingleModule("2").getModuleTitle());
        assertEquals(null, configuration.getSingleModule("3"));
        // Landscape takes the single column value 4 that app 3001 gives.
        assertEquals(4, configuration.getHomeInfo().getPrefGridColumnsTabletLandscape());
    }

    @Test
    public void anUncaughtExceptionIsHandedOnToThePreviousHandler() throws Exception {
        // The current default handler is saved so the finally block can restore it; without that,
        // later tests in the JVM would inherit the recorder.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            // Building ApplicationHandler must install its own handler and keep the recorder set
            // just before as the one it forwards to.
            new ApplicationHandler();
            final RuntimeException crash = new RuntimeException("crash");
            Thread crashing = new Thread(() -> { throw crash; }, "crashing");
            crashing.start();
            // join returns only after the thread has died, by which point its uncaught exception
            // has passed through the handler chain, so handedOn is complete.
            crashing.join();
            // Exactly one element arrives, and it is the thrown instance itself, not a wrapper.
            assertEquals(Arrays.asList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
