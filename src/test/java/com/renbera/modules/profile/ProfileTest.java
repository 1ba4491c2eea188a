/*
 * Exercises the profile screen against a server whose state the tests read back from files under
 * target/server-state. The end-to-end tests create, update and delete a profile, add and remove
 * photos, and check what the screen does after failed requests. Steps come from ProfileSteps: open
 * launches a module by type, type fills a labelled field, show scrolls a row into view, and
 * storedProfile reads this device's record from the server's user file. Plain unit tests check how
 * EndUser and Tag read JSON flags and how EncryptionUtility limits payload size. The post helper
 * sends forms straight to the server to change or query its state behind the app's back.
 */
package com.renbera.modules.profile;

import static com.renbera.modules.profile.ProfileSteps.open;
import static com.renbera.modules.profile.ProfileSteps.show;
import static com.renbera.modules.profile.ProfileSteps.storedProfile;
import static com.renbera.modules.profile.ProfileSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.general.R;
import com.renbera.general.api.model.EndUser;
import com.renbera.general.api.model.Tag;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.helpers.EncryptionUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The profile screen against the stand-in server, and the rules it rests on. */
@RunWith(AppTestRunner.class)
public class ProfileTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void aProfileIsCreatedUpdatedAndDeleted() throws Exception {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        assertEquals(ProfileActivity.class, open(app, "profile").getClass());
        // The button from this screen is kept so its text can be read later, as it switches
        // between create and update.
        Button save = (Button) app.current().findViewById(R.id.profile_save_button);
        app.tap("Create Profile");
        // An empty form is rejected with a message that lists all three required fields.
        assertTrue(app.texts().contains("The following fields are required:\n• First name\n• Last name\n• Email address"));
        app.tap("OK");
        // After the error is dismissed, the button must still be tappable.
        assertTrue("the button can be tapped again", save.isEnabled());
        type(app, "First name", "Pat");
        type(app, "Last name", "Giver");
        type(app, "Email", "pat.giver@example.org");
        // Entering a phone number makes the create ask for phone verification, so an extra OK
        // follows.
        type(app, "Mobile phone", "5551234567");
        app.tap("Create Profile");
        assertTrue(app.texts().toString(), app.texts().contains("A verification text is on its way; touch the link to verify your phone number."));
        app.tap("OK");
        JSONObject stored = new JSONObject(storedProfile());
        assertEquals("Giver", stored.getString("last_name"));
        // The ten digits typed come back from the server in the formatted form.
        assertEquals("(555) 123-4567", stored.getString("phone"));
        assertEquals("Update Profile", save.getText().toString());

        // the next start fetches the stored profile: this email holds a giving passcode
        app.launch(AppDriver.launcherIntent());
        // A fresh launch reopens the screen, so the save button is looked up again.
        save = (Button) open(app, "profile").findViewById(R.id.profile_save_button);
        // show scrolls the list until the reset row is visible, before it is tapped.
        show(app, "Reset giving passcode");
        app.tap("Reset giving passcode");
        assertTrue(app.texts().contains("Check your email to complete the giving passcode reset process."));
        app.tap("OK");
        // The server appends each passcode reset request to a log file, and this email must appear
        // in it.
        assertTrue(new String(Files.readAllBytes(Paths.get("target/server-state/passcode-resets.log")), "UTF-8")
                .contains("pat.giver@example.org"));
        type(app, "Last name", "Giver-Lee");
        app.tap("Update Profile");
        assertEquals("Giver-Lee", new JSONObject(storedProfile()).getString("last_name"));

        show(app, "Delete Profile");
        app.tap("Delete Profile");
        app.tap("OK");
        // storedProfile returns an empty string once the server has marked the user deleted. The
        // screen goes back to create mode.
        assertEquals("", storedProfile());
        assertEquals("Create Profile", save.getText().toString());
        // a profile made again on this device is found by the device, and deleted by it
        type(app, "First name", "Pat");
        type(app, "Last name", "Giver");
        type(app, "Email", "pat@example.org");
        app.tap("Create Profile");
        assertEquals("pat@example.org", new JSONObject(storedProfile()).getString("email"));
        show(app, "Delete Profile");
        app.tap("Delete Profile");
        app.tap("OK");
        assertEquals("", storedProfile());
    }

    @Test
    public void photosGoWithTheNextSaveAndStoredOnesCanBeRemoved() throws Exception {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        open(app, "profile");
        type(app, "First name", "Ben");
        type(app, "Last name", "Ray");
        type(app, "Email", "ben@example.org");
        // The photo is picked before the first save, so it goes up with the create.
        pick(app, "Select from gallery");
        app.tap("Create Profile");
        String photo = new JSONObject(storedProfile()).getJSONObject("pictures").getString("profile");
        // The stored picture name must point to a non-empty file the server saved.
        assertTrue(new File("target/server-state/www/api/image/" + photo).length() > 0);

        // the next start fetches the profile with its stored photo, which can be removed
        app.launch(AppDriver.launcherIntent());
        open(app, "profile");
        // Removing the stored photo takes effect only at the next save.
        pick(app, "Remove Picture");
        app.tap("Update Profile");
        assertFalse(new JSONObject(storedProfile()).getJSONObject("pictures").has("profile"));
        // a photo picked for the existing profile is a change to save
        pick(app, "Select from gallery");
        app.back();
        // A newly picked photo alone counts as an unsaved change, so leaving the screen prompts.
        assertTrue(app.texts().contains("You have unsaved changes to your profile. Would you like to apply the changes?"));
        // Answering Yes saves while leaving, which stores the photo.
        app.tap("Yes");
        assertTrue(new JSONObject(storedProfile()).getJSONObject("pictures").has("profile"));
    }

    @Test
    public void failedRequestsAreNotShownAsDone() throws Exception {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        // No phone is given, so createProfile skips the verification OK.
        ProfileSteps.createProfile(app, "Pat", "Giver", "pat.giver@example.org", null);
        // the next start fetches the profile, whose email holds a giving passcode; the new email holds none
        app.launch(AppDriver.launcherIntent());
        Button save = (Button) open(app, "profile").findViewById(R.id.profile_save_button);
        type(app, "Email", "pat@example.org");
        app.tap("Update Profile");
        show(app, "Reset giving passcode");
        app.tap("Reset giving passcode");
        // A passcode reset for an email that holds no passcode shows the connection error text.
        assertTrue(app.texts().toString(), app.texts().contains("We're having trouble connecting. Please try again later."));
        // The error dialog is cancelled instead of tapped, then settle lets the screen handle the
        // cancel.
        ShadowDialog.getLatestDialog().cancel();
        app.settle();
        // the profile is gone from the server: an update and a delete fail, and nothing is taken as done
        String id = new ActivityMonitor(RuntimeEnvironment.getApplication()).getIdentifier();
        // Deletes the user directly on the server by its device identifier, so the app still
        // believes the profile exists.
        post("api/users/1034/identifier/" + id + "/delete", "");
        type(app, "Last name", "Giver-Lee");
        app.tap("Update Profile");
        String failed = "We were unable to complete your request. Please check your network status and try again.";
        assertTrue(app.texts().toString(), app.texts().contains(failed));
        app.tap("OK");
        show(app, "Delete Profile");
        app.tap("Delete Profile");
        app.tap("OK");
        assertTrue(app.texts().contains(failed));
        app.tap("OK");
        // After both failures the button still reads Update Profile: the failed delete did not
        // switch the screen to create mode.
        assertEquals("Update Profile", save.getText().toString());
        app.back();
        // The failed update leaves the edit pending, so leaving the screen still prompts.
        assertTrue(app.texts().contains("You have unsaved changes to your profile. Would you like to apply the changes?"));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void aRecycledPhoneOrZipFieldTakesLongText() throws Exception {
        app.launch(AppDriver.launcherIntent());
        app.tap("No");
        open(app, "profile");
        // on a short screen the list scrolls down to the ZIP code and back: its rows' fields are reused
        android.widget.ListView list = (android.widget.ListView) app.current().findViewById(R.id.profile_table);
        // Eight steps of 40px down, then five of 80px up: 320px down and 400px up, which brings
        // the list back to the top.
        for (int step : new int[]{40, 40, 40, 40, 40, 40, 40, 40, -80, -80, -80, -80, -80}) {
            list.scrollListBy(step);
            app.settle();
        }
        // Long values typed into fields whose views were reused must still be stored in full.
        type(app, "First name", "Christopher");
        type(app, "Last name", "Montgomery");
        type(app, "Email", "chris.montgomery@example.org");
        type(app, "Street", "1200 Riverside Avenue");
        app.tap("Create Profile");
        JSONObject stored = new JSONObject(storedProfile());
        assertEquals("Christopher Montgomery", stored.getString("first_name") + " " + stored.getString("last_name"));
        assertEquals("chris.montgomery@example.org", stored.getString("email"));
        assertEquals("1200 Riverside Avenue", stored.getString("street_one"));
    }

    /** Taps the profile picture and chooses the option; the gallery returns a photo. */
    private void pick(AppDriver app, String option) throws Exception {
        ((android.widget.ListView) app.current().findViewById(R.id.profile_table)).setSelection(0);
        app.settle();
        // Clicking the picture opens its option list; settle lets the list appear before an option
        // is tapped.
        app.current().findViewById(R.id.profile_picture).performClick();
        app.settle();
        app.tap(option);
        // Only the gallery option needs a picture returned; Remove Picture needs no result.
        if (option.equals("Select from gallery")) ProfileSteps.pickPicture(app);
    }

    @Test
    public void endUserParsingAndValidation() {
        EndUser user = new EndUser();
        // A new EndUser has none of the required fields, so all three are listed.
        assertEquals("The following fields are required:\n• First name\n• Last name\n• Email address", user.validateEndUser());
        // A last name of a single space still counts as complete here. phone_verified as 1 and
        // has_passcode as the string "true" both read as true.
        user.populateFromJson("{\"id\":\"7\",\"first_name\":\"Ann\",\"last_name\":\" \",\"email\":\"a@b.c\",\"phone_verified\":1,"
                + "\"has_passcode\":\"true\",\"pictures\":{\"profile\":\"p.jpg\"},\"firebase_token\":\"tok\"}");
        assertTrue(user.profileIsComplete());
        assertEquals("", user.validateEndUser());
        // With no phone key, the number reads as an empty string, not null.
        assertEquals("", user.getPhoneNumber());
        assertTrue(user.isPhoneVerified() && user.isHasPasscode() && user.isHasProfilePhoto() && !user.isHasCoverPhoto());
        assertEquals("p.jpg", user.getProfilePhotoUrl());
        // without pictures the photos stay; a boolean phone_verified ends the parse there
        user.populateFromJson("{\"id\":\"7\",\"email\":\"\",\"phone_verified\":true,\"has_passcode\":true}");
        assertEquals("p.jpg", user.getProfilePhotoUrl());
        assertEquals("The following fields are required:\n• First name\n• Last name\n• Email address", user.validateEndUser());
        assertTrue(user.isHasPasscode());
        // The firebase token from the first parse is kept, because this JSON has no token.
        assertEquals("tok", user.getFirebaseToken());
        // A JSON with only an id clears the token and both flags. This differs from the second
        // parse, which kept them.
        user.populateFromJson("{\"id\":\"7\"}");
        assertEquals(null, user.getFirebaseToken());
        assertFalse(user.isHasPasscode() || user.isPhoneVerified());
    }

    @Test
    public void tagFlagsAreTrueOnlyForOne() throws Exception {
        Tag tag = new Tag();
        // Only the integer 1 or the string "1" count as true, so a JSON boolean true for
        // chat_enabled reads as false.
        tag.populateFromJSON(new JSONObject("{\"id\":\"5\",\"title\":\"Choir\",\"is_public\":\"1\",\"is_assigned\":1,\"chat_enabled\":true}"));
        assertTrue(tag.getPublic() && tag.getAssigned());
        assertFalse(tag.getChatEnabled());
        // A second parse without id or title keeps the old values. is_public as "true" and
        // is_assigned as null both read as false.
        tag.populateFromJSON(new JSONObject("{\"is_public\":\"true\",\"is_assigned\":null}"));
        assertEquals("5", tag.getTagId());
        assertEquals("Choir", tag.getTagTitle());
        assertFalse(tag.getPublic() || tag.getAssigned() || tag.getChatEnabled());
    }

    @Test
    public void payloadsAreEncryptedWithTheServersKey() throws Exception {
        EncryptionUtility encryption = EncryptionUtility.getInstance(RuntimeEnvironment.getApplication());
        // Until the server's public key has arrived, encryptData returns an empty string. After
        // settle the key is expected to be in place.
        assertEquals("before the key has come", "", encryption.encryptData("{}"));
        app.settle();
        // the server decrypts the payload: the app search finds the app named in it
        String payload = encryption.encryptData("{\"query\":\"grace\"}");
        // The server decrypts the form field and answers the search with the app's id, which
        // proves the round trip works.
        assertTrue(post("api/v1/system/setup", "encrypted_payload=" + URLEncoder.encode(payload, "UTF-8")).contains("\"app_id\":\"1034\""));
        // PKCS#1 holds at most the key size less 11 bytes (501 for the server's 4096-bit key)
        assertEquals("", encryption.encryptData(new String(new char[502]).replace('\0', 'x')));
        assertTrue(encryption.encryptData(new String(new char[501]).replace('\0', 'x')).length() > 0);
    }

    private static String post(String path, String form) throws Exception {
        // Sends form bytes straight to the server. setDoOutput turns the HttpURLConnection request
        // into a POST.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL("https://mobileapp.example/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The try block closes the request body before the response is read.
            out.write(form.getBytes("UTF-8"));
        }
        // HttpURLConnection throws on an error status when the response is read, so a rejected
        // request fails the test.
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }
}
