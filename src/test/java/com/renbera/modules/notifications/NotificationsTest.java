/*
 * Drives the notification inbox end to end. The first test launches the app, taps No on the first
 * prompt, sets an end user id on the profile and opens the inbox module. It then checks which
 * messages are listed, follows one to another screen, swipes a row away, marks all read, deletes
 * all and pulls to refresh. The second test holds background AsyncTask work on a paused executor,
 * so it can destroy the inbox while the load is still pending. The helpers walk the view tree:
 * count adds up visible unread marks recursively, row finds a list row by its message text, and
 * drag sends touch events to a view.
 */
package com.renbera.modules.notifications;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.R;
import com.renbera.modules.aboutus.AboutUs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/** The notification inbox: the messages the organisation sent, read and deleted on the device. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NotificationsTest {

    /**
     * Message texts used both to find rows and to check whether they appear or vanish.
     */
    private static final String ADVENT = "Advent starts today: read our pastor's welcome in About Us.";
    private static final String FOOD_DRIVE = "Thank you to everyone who helped with the food drive!";

    private final AppDriver app = new AppDriver();

    @Test
    public void theInboxListsTheMessagesToTheAppAndUserAndReadsAndDeletesThem() {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        ((ApplicationHandler) home.getApplication()).getProfile().setEndUserId("501");
        Activity inbox = app.launch(AppSupport.pairModuleIntent(ConfigurationManager.getInstance(home).getSingleModule("14"), home));
        List<String> texts = app.texts();
        // sent at once (no time: no date shown), to this user, and to the app; not the one scheduled for later
        assertTrue(texts.toString(), texts.containsAll(asList("Inbox", "Tonight's evening service is cancelled because of the snow.",
                "Thanks for checking in, Sam! Your group leader will be in touch.", "12/05/25, 9:15 AM",
                ADVENT, "11/30/25, 12:30 PM", FOOD_DRIVE, "11/23/25, 3:05 PM", "Welcome to the Grace Fellowship app!")));
        assertFalse(texts.contains("Merry Christmas from Grace Fellowship!"));
        // Five unread marks, one for each listed message: the cancellation, the check-in reply,
        // advent, the food drive and the welcome.
        assertEquals(5, unread(inbox));

        app.tap(ADVENT);
        assertEquals(AboutUs.class, app.tap("View").getClass());
        app.back();
        // Opening the advent message and coming back marks it read, so the count drops from 5 to
        // 4.
        assertEquals(4, unread(inbox));

        // Drags the food-drive row right by 0.7 of its width with no vertical move, a horizontal
        // swipe that must remove it.
        drag(inbox.findViewById(R.id.notifications_table), row(inbox, FOOD_DRIVE), 0.7f, 0);
        app.settle();
        assertFalse(app.texts().contains(FOOD_DRIVE));
        app.tap("Mark all read");
        assertEquals(0, unread(inbox));
        app.tap("Delete all");
        app.tap("Delete");
        assertFalse(app.texts().contains(ADVENT));

        // pull to refresh: the deleted messages stay deleted, and the spinner stops
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) inbox.findViewById(R.id.notification_refresh);
        // Pulls the list down by 1.5 times its height, starting 5px below its top.
        drag(refresher, refresher.getChildAt(0), 0, 1.5f);
        assertTrue(refresher.isRefreshing());
        app.settle();
        assertFalse(refresher.isRefreshing());
        assertFalse(app.texts().contains("Welcome to the Grace Fellowship app!"));
    }

    @Test
    public void leavingTheInboxWhileItLoadsClosesTheLoadingDialogAndTheLoadStillEnds() {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        PausedExecutorService background = new PausedExecutorService();
        // Background AsyncTasks now queue on this executor and run only at runAll, so the load is
        // still pending when the activity is torn down.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<NotificationsActivity> inbox = Robolectric.buildActivity(NotificationsActivity.class,
                AppSupport.pairModuleIntent(ConfigurationManager.getInstance(home).getSingleModule("14"), home)).setup();
        // The loading dialog that setup opened, kept so its state can be read after destroy.
        Dialog loading = ShadowDialog.getLatestDialog();
        // turned or closed before the messages arrive
        inbox.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // Runs the queued load after destroy, then idles the main looper to deliver its result.
        // The test passes only if neither step throws.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows showing the unread mark. */
    private static int unread(Activity inbox) {
        return count(inbox.findViewById(R.id.notifications_table));
    }

    private static int count(View view) {
        // Counts this view if it is a visible unread mark, then recurses into its children. For a
        // view that is not a ViewGroup, the loop condition ends the loop at once.
        int n = view.getId() == R.id.notification_item_unread && view.getVisibility() == View.VISIBLE ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    /** The list row showing the message. */
    private static View row(Activity inbox, String message) {
        // Rows are the children of the table's first child, not of the table itself.
        ViewGroup rows = (ViewGroup) ((ViewGroup) inbox.findViewById(R.id.notifications_table)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.notification_item_text);
            // contentEquals compares directly with the CharSequence the TextView holds, whatever
            // its span type.
            if (message.contentEquals(text.getText())) return rows.getChildAt(i);
        }
        // Failing with the message text makes a missing row easy to read in the test output.
        throw new AssertionError("no row " + message);
    }

    /** A finger put down in the middle of the view inside the target, moved by the view's size times dx, dy, lifted. */
    private static void drag(View target, View view, float dx, float dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        target.getLocationInWindow(origin);
        // Starts a quarter of the way across the view, in the target's coordinates: the target's
        // window position is subtracted from the view's.
        float x = at[0] - origin[0] + view.getWidth() / 4f;
        // A downward pull (dy > 0) starts 5px below the view's top; any other drag starts at its
        // vertical centre.
        float y = at[1] - origin[1] + (dy > 0 ? 5 : view.getHeight() / 2f);
        long time = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 20 ms apart cover the distance in equal quarters. For example, dx 0.7 on a
        // 400px-wide row moves 70px per step, 280px in all.
        for (int step = 1; step <= 4; step++) {
            target.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    x + view.getWidth() * dx * step / 4, y + view.getHeight() * dy * step / 4, 0));
        }
        // The finger lifts at the full offset, 100 ms after it went down.
        target.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP,
                x + view.getWidth() * dx, y + view.getHeight() * dy, 0));
    }
}
