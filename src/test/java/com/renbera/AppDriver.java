package com.renbera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part for the app under Robolectric: starts the stand-in server, launches an activity as the
 * launcher does, lets the main looper and background work run until the screen settles, starts the activities the
 * app asks for, and taps visible labels as a user would.
 */
public class AppDriver {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (browser, dialer, store...), which leave this app. */
    public final List<Intent> outside = new ArrayList<>();

    public AppDriver() {
        newProcess();
        if (Boolean.getBoolean("debug.exceptions")) org.robolectric.shadows.ShadowLog.stream = System.err;
        try {
            server.Server.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /**
     * Robolectric gives each test a new Application but keeps static fields: the singletons that hold on to the old
     * one (a static field of its own class's type) are cleared, as a new process would have them.
     */
    private static void newProcess() {
        for (String name : new String[]{"com.renbera.configuration.ConfigurationManager",
                "com.renbera.helpers.EncryptionUtility", "com.renbera.modules.chat.ChatManager",
                "com.google.firebase.database.FirebaseDatabase", "com.google.firebase.auth.FirebaseAuth"}) {
            try {
                Class<?> type = Class.forName(name);
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), "com.renbera.general.Main");
        return intent;
    }

    /** Starts the activity of the intent and waits until the app settles. */
    public Activity launch(Intent intent) {
        start(intent);
        return settle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and background work until nothing changes for a while; follows started activities. */
    public Activity settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30_000;
        while (System.currentTimeMillis() < deadline) {
            syncFocus();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || backgroundWorkRunning();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                busy = true;
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    start(next);
                } else {
                    outside.add(next);
                }
            }
            while (!stack.isEmpty() && current().isFinishing()) {
                busy = true;
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
            if (busy) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 1500) break;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return current();
    }

    /** Whether a worker thread of the app (tasks, loaders, image loading, the server's handlers) is running. */
    private static boolean backgroundWorkRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            boolean worker = name.startsWith("AsyncTask") || name.startsWith("pool-") || name.startsWith("uil-")
                    || name.startsWith("stand-in-server") || name.startsWith("Timer") || name.startsWith("Thread-");
            Thread.State state = thread.getState();
            if (worker && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) return true;
        }
        return false;
    }

    /** The root views the user sees: the top dialog if one shows, else the top activity's window. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return current().getWindow().getDecorView();
    }

    /** The visible texts of the screen, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen(), texts, null, null);
        return texts;
    }

    /** Taps the visible view showing the label (its text or its description), as a finger would, then settles. */
    public Activity tap(String label) {
        List<View> found = new ArrayList<>();
        collect(screen(), new ArrayList<>(), label, found);
        if (found.isEmpty()) throw new AssertionError("no visible '" + label + "' on " + texts());
        View view = found.get(0);
        syncFocus();
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            ViewParent parent = v.getParent();
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        return settle();
    }

    /**
     * The other app (camera, gallery...) that the last outside intent opened returns its result: the top screen, stopped
     * meanwhile, gets it and resumes, as on a device. Then settles.
     */
    public Activity answer(int resultCode, Intent data) {
        Intent asked = outside.remove(outside.size() - 1);
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        shadowOf(top.get()).receiveResult(asked, resultCode, data);
        top.restart().resume();
        return settle();
    }

    /** Robolectric's Activity.getCurrentFocus() returns only what a test set: here it is the window's focused view, as on a device. */
    private void syncFocus() {
        if (!stack.isEmpty()) shadowOf(current()).setCurrentFocus(current().getWindow().getCurrentFocus());
    }

    /** Presses Back on the top activity, then settles. */
    public Activity back() {
        syncFocus();
        current().onBackPressed();
        return settle();
    }

    /** Saves a picture of the screen as a PNG (needs @GraphicsMode(NATIVE)). */
    public File snapshot(String name) throws Exception {
        View root = screen();
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        if (root.getWidth() == 0 || root.getHeight() == 0) return file;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void collect(View view, List<String> texts, String label, List<View> found) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        CharSequence description = view.getContentDescription();
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()).trim() : "";
        if (!text.isEmpty()) texts.add(text);
        if (label != null && (text.equalsIgnoreCase(label)
                || (description != null && description.toString().equalsIgnoreCase(label)))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, label, found);
        }
    }
}
