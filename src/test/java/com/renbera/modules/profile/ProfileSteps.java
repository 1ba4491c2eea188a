package com.renbera.modules.profile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.renbera.AppDriver;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.MyModule;
import com.renbera.general.R;
import com.renbera.helpers.ActivityMonitor;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** What a user does on the forms of the profile, check-in and chat screens: typing into a labelled field, scrolling to a row. */
public class ProfileSteps {

    /** From the home screen: the user opens the profile form, fills it, creates the profile and goes back. */
    public static void createProfile(AppDriver app, String first, String last, String email, String phone) {
        open(app, "profile");
        type(app, "First name", first);
        type(app, "Last name", last);
        type(app, "Email", email);
        // Only a phone number triggers the verification notice, so OK is tapped only in that case.
        if (phone != null) type(app, "Mobile phone", phone);
        app.tap("Create Profile");
        if (phone != null) app.tap("OK");
        app.back();
    }

    /** Opens the module of that type from the configuration, as its home tile does. */
    public static Activity open(AppDriver app, String type) {
        // The first module of that type in the configuration is the one opened.
        for (MyModule module : ConfigurationManager.getInstance(app.current()).modules) {
            if (type.equals(module.getModuleType())) return app.launch(AppSupport.pairModuleIntent(module, app.current()));
        }
        throw new AssertionError("no " + type + " module");
    }

    /** The gallery returns a small JPEG it holds. */
    public static void pickPicture(AppDriver app) throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        // A 64 by 48 black image is written to the app's cache directory. The answer passes its
        // file URI, so the file has to exist before the answer is given.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        app.answer(Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
    }

    /** Taps into the field of the row labelled so and types the text (the field keeps focus until the next tap). */
    public static void type(AppDriver app, String label, String text) {
        // The field is looked up from the label's parent, so the label and its input must share
        // one row.
        EditText field = (EditText) ((View) show(app, label).getParent()).findViewById(R.id.edit_table_input_field);
        // Focus is taken the way a touch would take it, before the text is set.
        field.requestFocusFromTouch();
        field.setText(text);
    }

    /** Scrolls the screen's list until a view showing the label is visible, and returns it. */
    public static View show(AppDriver app, String label) {
        AbsListView list = find(app.screen(), AbsListView.class, null);
        // The list moves one position per pass and the screen is searched again each time. This
        // fails once the last position is passed, or at once when the screen has no list and no
        // such label.
        for (int position = 0; ; position++) {
            View found = find(app.screen(), TextView.class, label);
            if (found != null) return found;
            if (list == null || position >= list.getCount()) throw new AssertionError("no '" + label + "' on " + app.texts());
            list.setSelection(position);
            app.settle();
        }
    }

    /** The profile the stand-in server stored for this device, as JSON text ("" when it has none). */
    public static String storedProfile() throws Exception {
        String id = new ActivityMonitor(RuntimeEnvironment.getApplication()).getIdentifier();
        // The record is read from the server's saved state. Users marked "deleted" count as no
        // profile.
        String users = new String(Files.readAllBytes(Paths.get("target/server-state/users.json")), "UTF-8");
        org.json.JSONObject all = new org.json.JSONObject(users);
        for (java.util.Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            org.json.JSONObject user = all.getJSONObject(keys.next());
            // The first live record holding this device's identifier is returned.
            if (id.equals(user.optString("identifier")) && !user.has("deleted")) return user.toString();
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String text) {
        // Hidden views and views with no part on screen are skipped together with everything
        // inside them.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) return null;
        // Text is compared after trimming. When text is given, a match of the type is read as a
        // TextView.
        if (type.isInstance(view) && (text == null || text.equals(String.valueOf(((TextView) view).getText()).trim()))) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
