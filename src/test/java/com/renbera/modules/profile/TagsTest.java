/*
 * Creates a profile, opens the interests screen from it and checks which interests are listed.
 * Tapping an interest toggles its assignment in the server's tag file. A managed interest explains
 * itself in a dialog and stays unassigned. The help entry opens a web page outside the app. The
 * assigned helper reads the tag file back, keyed by app and user id.
 */
package com.renbera.modules.profile;

import static com.renbera.modules.profile.ProfileSteps.open;
import static com.renbera.modules.profile.ProfileSteps.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The interests (tags) screen opened from the profile, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class TagsTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void interestsAreListedToggledAndExplained() throws Exception {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        ProfileSteps.createProfile(app, "Eve", "Hart", "eve@example.org", null);
        // The server's id for the new user, needed to find its entry in the tag file.
        String userId = new JSONObject(ProfileSteps.storedProfile()).getString("id");
        open(app, "profile");
        show(app, "Interests");
        assertEquals(TagsActivity.class, app.tap("Interests").getClass());
        assertTrue(app.texts().containsAll(Arrays.asList("Interests", "What are interests?", "Youth Group", "Worship Team",
                "Men's Breakfast", "Elders")));

        app.tap("Youth Group");
        assertEquals("[\"21\"]", assigned(userId));
        app.tap("Elders");
        assertTrue(app.texts().contains("This interest is managed by the church office."));
        // The managed-interest dialog is cancelled; the assignments must be unchanged afterwards.
        ShadowDialog.getLatestDialog().cancel();
        app.settle();
        assertEquals("[\"21\"]", assigned(userId));
        // Tapping an assigned interest again removes it, leaving an empty list.
        app.tap("Youth Group");
        assertEquals("[]", assigned(userId));

        app.tap("What are interests?");
        // app.outside collects intents sent outside the app, and the last one is the help link.
        Intent help = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://mobileapp.example/content/static/interests-help.html", help.getDataString());
    }

    /** The tag ids the server holds for the user. */
    private static String assigned(String userId) throws Exception {
        String tags = new String(Files.readAllBytes(Paths.get("target/server-state/tags.json")), "UTF-8");
        // Assignments are keyed by the app id and user id joined with a slash, and hold a JSON
        // array of tag ids.
        return new JSONObject(tags).getJSONArray("1034/" + userId).toString();
    }
}
