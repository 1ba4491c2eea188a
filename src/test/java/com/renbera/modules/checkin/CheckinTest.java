/*
 * Drives the check-in screen end to end through AppDriver and checks what the server recorded in
 * target/server-state/checkins.json. Each test builds a profile first, because the screen shows
 * and sends the profile's name. It then fills in or skips rows, taps Check In and dismisses the
 * result dialog with OK. The two helpers read that file back: checkins counts the stored entries,
 * and lastCheckin takes the entry keyed by that count. The class-level shadow makes a spinner's
 * selection reach its listener only after layout, and the campus row in the first test depends on
 * this.
 */
package com.renbera.modules.checkin;

import static com.renbera.modules.profile.ProfileSteps.open;
import static com.renbera.modules.profile.ProfileSteps.show;
import static com.renbera.modules.profile.ProfileSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.R;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.modules.profile.ProfileSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Check-in against the stand-in server, and the campus and outcome rules it rests on. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowSpinnerAsOnDevice.class)
public class CheckinTest {

    /**
     * A fresh driver for each test, since JUnit makes a new instance for each test method.
     */
    private final AppDriver app = new AppDriver();

    @Test
    public void aCheckinIsPostedAndStored() throws Exception {
        app.launch(AppDriver.launcherIntent());
        // Answers the launched app's first prompt with No before any profile step.
        app.tap("No");
        ProfileSteps.createProfile(app, "Cam", "Doe", "cam@example.org", null);
        assertEquals(CheckinActivity.class, open(app, "checkin").getClass());
        assertTrue(app.texts().contains("Welcome to Grace Fellowship! Let us know you're here."));
        assertTrue(app.texts().contains("Cam Doe"));
        type(app, "Adults", "2");
        type(app, "Children", "3");
        show(app, "Campus");
        // Lets layout finish so the Campus row and its spinner exist before the selection is set
        // on them.
        app.settle();
        ((Spinner) ((View) show(app, "Campus").getParent()).findViewById(R.id.edit_table_input_spinner)).setSelection(1);
        // With the device-like shadow, the selection listener runs only now, after the spinner has
        // laid out the chosen row; position 1 shows Riverside.
        app.settle();
        assertTrue(app.texts().toString(), app.texts().contains("Riverside"));
        type(app, "Event", "Sunday service");
        type(app, "Comments", "First visit");
        show(app, "Add a photo");
        app.tap("Add a photo");
        app.tap("Select from gallery");
        // Choosing the gallery leaves the app, so the driver records that intent in outside; the
        // newest recorded intent must target the external images URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, app.outside.get(app.outside.size() - 1).getData());
        ProfileSteps.pickPicture(app);
        show(app, "Change photo");
        app.tap("Check In");
        assertTrue(app.texts().contains("You are checked in! We're glad you're here."));
        // Tapping OK returns the activity then in front, which must no longer be the check-in
        // screen.
        assertFalse("the screen closes", app.tap("OK") instanceof CheckinActivity);

        JSONObject stored = lastCheckin();
        assertEquals("Cam", stored.getString("first_name"));
        assertEquals("2", stored.getString("count_adult"));
        assertEquals("3", stored.getString("count_child"));
        // Spinner position 1 (Riverside) is expected to arrive as campus_id "2", not as the
        // position itself.
        assertEquals("2", stored.getString("campus_id"));
        assertEquals("Sunday service", stored.getString("event_name"));
        assertEquals("First visit", stored.getString("comments"));
        assertEquals(new ActivityMonitor(RuntimeEnvironment.getApplication()).getIdentifier(), stored.getString("identifier"));
        // The stored photo field names a file under the server's image folder, and that file must
        // be non-empty, which shows the picked picture was uploaded.
        assertTrue(new File("target/server-state/www/api/image/" + stored.getString("photo")).length() > 0);
    }

    @Test
    public void theOnlyCampusIsSent() throws Exception {
        // app 3001 has a single campus: no campus row, the check-in names it
        app.loadApp("3001", "k-3001-cornerstone", false);
        app.tap("No");
        ProfileSteps.createProfile(app, "Dee", "Fox", "dee@example.org", null);
        // Opens the check-in screen directly, with only its title extra, instead of through a home
        // tile.
        app.launch(new Intent(RuntimeEnvironment.getApplication(), CheckinActivity.class).putExtra("com.aware3.module.title", "Check-in"));
        assertFalse(app.texts().contains("Campus"));
        app.tap("Check In");
        app.tap("OK");
        // No campus was chosen on screen, yet the app's single campus is still sent.
        assertEquals("31", lastCheckin().getString("campus_id"));
        assertEquals("3001", lastCheckin().getString("app_id"));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void aRefusedCheckinIsNoCheckinAndAnotherOrgsCampusIsNotSent() throws Exception {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        ProfileSteps.createProfile(app, "Eve", "Lane", "eve@example.org", null);
        // without a config URL the welcome header is a spacer: on a short screen the list scrolls down and up
        app.launch(new Intent(RuntimeEnvironment.getApplication(), CheckinActivity.class).putExtra("com.aware3.module.title", "Check-in"));
        ListView list = (ListView) app.current().findViewById(R.id.checkin_table);
        // Eight steps of 40 and then five of -80 move 320 down and 400 up, so the list goes past
        // its end and back past its top. Settling after each step lets rows be recycled and
        // rebound.
        for (int step : new int[]{40, 40, 40, 40, 40, 40, 40, 40, -80, -80, -80, -80, -80}) {
            list.scrollListBy(step);
            app.settle();
        }
        assertTrue(app.texts().containsAll(Arrays.asList("Your information", "Attendance")));
        // the check-in goes to an app (2001) that has none of these campuses: the server refuses it
        ((ApplicationHandler) RuntimeEnvironment.getApplication()).getCurrentApp().setAppId("2001");
        // Counting before the tap lets the later assertion prove that nothing new was stored.
        int stored = checkins();
        app.tap("Check In");
        assertFalse(app.texts().contains("You are checked in! We're glad you're here."));
        // After a refusal, OK leaves the check-in screen open.
        assertEquals(CheckinActivity.class, app.tap("OK").getClass());
        assertEquals(stored, checkins());
        // app 2001 has no campuses: the campus saved by this screen is not sent with its check-in
        app.launch(new Intent(RuntimeEnvironment.getApplication(), CheckinActivity.class).putExtra("com.aware3.module.title", "Check-in"));
        app.tap("Check In");
        assertTrue(app.texts().contains("You are checked in! We're glad you're here."));
        assertEquals("2001", lastCheckin().getString("app_id"));
        // The campus this screen saved earlier goes out as an empty campus_id, because the target
        // app has no campuses.
        assertEquals("", lastCheckin().getString("campus_id"));
    }

    /**
     * Returns the number of top-level keys in the stored check-ins, or 0 before the file exists.
     */
    private static int checkins() throws Exception {
        File file = new File("target/server-state/checkins.json");
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).length() : 0;
    }

    /**
     * Entries are expected under keys 1 to n, so the count names the newest one; a missing file or
     * key throws and fails the test.
     */
    private static JSONObject lastCheckin() throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get("target/server-state/checkins.json")), "UTF-8"));
        return all.getJSONObject(String.valueOf(all.length()));
    }
}
