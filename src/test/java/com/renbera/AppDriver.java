package com.renbera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.Main;
import com.renbera.modules.appsearch.AppObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;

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

    /**
     * Controllers in start order: the last is the top activity, the one settle pops when it
     * finishes.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The last page load of each WebView that its client has heard of. */
    private final java.util.Map<View, Object> pageLoads = new java.util.WeakHashMap<>();
    /** Intents for other apps (browser, dialer, store...), which leave this app. */
    public final List<Intent> outside = new ArrayList<>();

    public AppDriver() {
        // Clears the old singletons first, before the server or any test touches them.
        newProcess();
        registerAudioFiles();
        // Set -Ddebug.exceptions=true to see Robolectric's log, with the app's exceptions, on
        // stderr.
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
        // Only static fields typed as their own class (the singleton instance) or as a MediaPlayer
        // are cleared; other statics keep their values.
        for (String name : new String[]{"com.renbera.configuration.ConfigurationManager",
                "com.renbera.helpers.EncryptionUtility", "com.renbera.modules.chat.ChatManager",
                "com.google.firebase.database.FirebaseDatabase", "com.google.firebase.auth.FirebaseAuth",
                "com.renbera.general.ApplicationHandler"}) {
            try {
                Class<?> type = Class.forName(name);
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    // (and the process's shared media player: a new process plays nothing)
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && (field.getType() == type
                            || android.media.MediaPlayer.class.isAssignableFrom(field.getType()))) {
                        field.setAccessible(true);
                        // A null receiver, because the fields are static.
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The device's media player plays what the stand-in server serves: each audio file of the data folder is known to
     * Robolectric's player by its URL, with its real duration.
     */
    private static void registerAudioFiles() {
        java.nio.file.Path www = java.nio.file.Paths.get("stubs/server/data/www");
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(www)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                if (!file.toString().endsWith(".wav")) continue;
                javax.sound.sampled.AudioFileFormat format = javax.sound.sampled.AudioSystem.getAudioFileFormat(file.toFile());
                // Frames over frames per second, in long so the times-1000 cannot overflow: 88200
                // frames at 44100 Hz give 2000 ms.
                int millis = (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
                // Windows separators become slashes, so the URL is the same on every host.
                String url = "https://mobileapp.example/" + www.relativize(file).toString().replace('\\', '/');
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(millis, 0));
            }
        } catch (Exception e) {
            throw new IllegalStateException("audio files of the data folder", e);
        }
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Names Main by class name, which start() resolves with Class.forName.
        intent.setClassName(RuntimeEnvironment.getApplication(), "com.renbera.general.Main");
        return intent;
    }

    /** Chooses an app as the app search does (it stores the choice), then restarts Main with load_app and settles. */
    public Activity loadApp(String id, String key, boolean listingOnly) {
        AppObject chosen = new AppObject();
        chosen.setAppId(id);
        chosen.setApiKey(key);
        chosen.setListingOnly(listingOnly);
        ((ApplicationHandler) RuntimeEnvironment.getApplication()).setCurrentApp(chosen);
        return launch(new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("load_app", true));
    }

    /**
     * The stand-in server answers the URL path with this text, in place of its data file, until the returned file is
     * deleted (the server looks in its state folder's www tree first).
     */
    public static java.nio.file.Path serve(String urlPath, String text) throws java.io.IOException {
        java.nio.file.Path file = java.nio.file.Paths.get("target/server-state/www", urlPath);
        java.nio.file.Files.createDirectories(file.getParent());
        // Written in the platform's default charset.
        java.nio.file.Files.write(file, text.getBytes());
        return file;
    }

    /** Starts the activity of the intent and waits until the app settles. */
    public Activity launch(Intent intent) {
        start(intent);
        return settle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            // Only explicit intents: one with no component fails here with a NullPointerException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The old top is paused and stopped before the new one is set up, the order a device
            // uses.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top. */
    public Activity current() {
        // Null once every activity has finished, such as after Back on the last screen.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and background work until nothing changes for a while; follows started activities. */
    public Activity settle() {
        long quietSince = System.currentTimeMillis();
        // At most 30 s of wall time; after that it returns even if the app is still busy.
        long deadline = quietSince + 30_000;
        while (System.currentTimeMillis() < deadline) {
            syncFocus();
            drawFrame();
            // the device's clock runs on, so animations and delayed work go ahead
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // Busy while the main looper has queued work or a worker thread is running.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || backgroundWorkRunning();
            if (!stack.isEmpty() && finishPageLoads(current().getWindow().getDecorView())) busy = true;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                busy = true;
                // An implicit intent, or one naming another package, leaves the app and is only
                // recorded.
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    start(next);
                } else {
                    outside.add(next);
                }
            }
            // Pops every finishing activity and brings back the one below it; this can empty the
            // stack.
            while (!stack.isEmpty() && current().isFinishing()) {
                busy = true;
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
            // Settled only after more than 1.5 s of wall time with no busy pass.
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

    /** Finishes the screen's new WebView page loads as the browser engine would: each client hears them start and end. */
    private boolean finishPageLoads(View view) {
        boolean finished = false;
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            // These three values identify a load: an unchanged triple has already been reported.
            List<Object> load = java.util.Arrays.asList(web.getLastLoadData(), web.getLastLoadDataWithBaseURL(), web.getLastLoadedUrl());
            // A view without a client is not recorded, so once a client is set, its current load
            // is reported as new.
            if (web.getWebViewClient() != null && !load.equals(pageLoads.put(view, load))) {
                // Data loads have no URL, so they are reported as about:blank.
                String url = web.getLastLoadedUrl() != null ? web.getLastLoadedUrl() : "about:blank";
                web.getWebViewClient().onPageStarted((WebView) view, url, null);
                web.getWebViewClient().onPageFinished((WebView) view, url);
                finished = true;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            finished |= finishPageLoads(((ViewGroup) view).getChildAt(i));
        }
        return finished;
    }

    /** Draws the top window as the device's screen would, which moves scrolls and slides (computeScroll) on. */
    private void drawFrame() {
        if (stack.isEmpty()) return;
        View root = screen();
        // Before layout the root has no size, and Bitmap.createBitmap rejects a zero width or
        // height.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Whether a worker thread of the app (tasks, loaders, image loading, the server's handlers) is running. */
    private static boolean backgroundWorkRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            boolean worker = name.startsWith("AsyncTask") || name.startsWith("ModernAsyncTask") || name.startsWith("pool-") || name.startsWith("uil-")
                    || name.startsWith("stand-in-server") || name.startsWith("Timer") || name.startsWith("Thread-");
            Thread.State state = thread.getState();
            // Waiting or sleeping threads count as idle, so a pool waiting for work never keeps
            // settle busy.
            if (worker && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) return true;
        }
        return false;
    }

    /** The root views the user sees: the top dialog if one shows, else the top activity's window. */
    public View screen() {
        // Only the latest dialog is checked: an older one still showing under a dismissed newer
        // one is not seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        // Needs an activity on the stack; with none, current() is null.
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
        View view = find(label);
        // The failure lists the texts that are visible, to show what was on screen instead.
        if (view == null) throw new AssertionError("no visible '" + label + "' on " + texts());
        syncFocus();
        // a finger on the middle of the label: the window dispatches it as it would on a device
        android.graphics.Rect area = new android.graphics.Rect();
        view.getGlobalVisibleRect(area);
        View root = view.getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        // The up comes 60 ms after the down, well under the long-press timeout, so the view sees a
        // click.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent touch = android.view.MotionEvent.obtain(now, now, action, area.exactCenterX(), area.exactCenterY(), 0);
            root.dispatchTouchEvent(touch);
            touch.recycle();
            now += 60;
        }
        return settle();
    }

    /** The visible view showing the label; lists and pages are scrolled through to find it, as a user would. */
    private View find(String label) {
        List<View> found = new ArrayList<>();
        collect(screen(), new ArrayList<>(), label, found);
        List<View> scrollables = new ArrayList<>();
        scrollables(screen(), scrollables);
        // Searches scrollables in tree order, each through all its positions, and stops at the
        // first hit; the scroll is left where the label was found.
        for (int s = 0; s < scrollables.size() && found.isEmpty(); s++) {
            View scrollable = scrollables.get(s);
            // A ScrollView counts pages of its own height: content 2500 high in a view 1000 high
            // gives 2500/1000 + 1 = 3 positions (0, 1000, 2000). The max avoids dividing by zero
            // for a view of no height.
            int count = scrollable instanceof AdapterView ? ((AdapterView<?>) scrollable).getCount()
                    : scrollable instanceof ViewPager ? ((ViewPager) scrollable).getAdapter().getCount()
                    : ((ScrollView) scrollable).getChildAt(0).getHeight() / Math.max(1, scrollable.getHeight()) + 1;
            if (count > 1000) count = 0; // endless pagers, such as a month calendar's, are left alone
            for (int i = 0; i < count && found.isEmpty(); i++) {
                if (scrollable instanceof AdapterView) ((AdapterView<?>) scrollable).setSelection(i);
                else if (scrollable instanceof ViewPager) ((ViewPager) scrollable).setCurrentItem(i, false);
                else scrollable.scrollTo(0, i * scrollable.getHeight());
                // Lets the scroll or page change lay out and draw before its texts are collected
                // again.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                drawFrame();
                collect(screen(), new ArrayList<>(), label, found);
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether the middle of the view is seen: no view that draws (a leaf, or a group with a background) lies over it. */
    private static boolean onTop(View view) {
        android.graphics.Rect area = new android.graphics.Rect();
        view.getGlobalVisibleRect(area);
        for (View hit = topmostAt(view.getRootView(), area.centerX(), area.centerY()); hit != null;
                hit = hit.getParent() instanceof View ? (View) hit.getParent() : null) {
            // The view is on top when it is the topmost view there or one of its ancestors, so a
            // button counts when its own text child is hit.
            if (hit == view) return true;
        }
        return false;
    }

    private static View topmostAt(View view, int x, int y) {
        if (!(view instanceof ViewGroup)) return view;
        ViewGroup group = (ViewGroup) view;
        // Children are tried last first, as later children draw over earlier ones.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            android.graphics.Rect area = new android.graphics.Rect();
            if (child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(area) && area.contains(x, y)) {
                View hit = topmostAt(child, x, y);
                if (hit != null) return hit;
            }
        }
        // A group that neither draws a background nor has a child hit returns null, so the search
        // goes on to the siblings under it.
        return view.getBackground() != null ? view : null;
    }

    private static void scrollables(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        // A ViewPager needs an adapter and a ScrollView a child, because find reads its count or
        // content height from them.
        if (view instanceof AdapterView || (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null)
                || (view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scrollables(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * The other app (camera, gallery...) that the last outside intent opened returns its result: the top screen, stopped
     * meanwhile, gets it and resumes, as on a device. Then settles.
     */
    public Activity answer(int resultCode, Intent data) {
        // Needs an outside intent; the last one recorded is the one answered.
        Intent asked = outside.remove(outside.size() - 1);
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        // Stopped first, so the result arrives before onRestart and onResume, as on a device.
        top.pause().stop();
        shadowOf(top.get()).receiveResult(asked, resultCode, data);
        top.restart().resume();
        return settle();
    }

    /** Robolectric's Activity.getCurrentFocus() returns only what a test set: here it is the window's focused view, as on a device. */
    private void syncFocus() {
        if (!stack.isEmpty()) shadowOf(current()).setCurrentFocus(current().getWindow().getCurrentFocus());
    }

    /** Turns the device: the top activity is rebuilt from its saved state with its fragments, as on a configuration change. Then settles. */
    public Activity rotate() {
        stack.get(stack.size() - 1).recreate();
        return settle();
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
        // A screen of no size writes nothing, but the path is still returned.
        if (root.getWidth() == 0 || root.getHeight() == 0) return file;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** What a WebView shows: the text of the HTML it was given (its head left out), or the address of its page. */
    private static String webText(WebView web) {
        ShadowWebView shadow = shadowOf(web);
        String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
                : shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : null;
        if (html != null) {
            // Greedy and case-sensitive: it removes everything from the first <head> to the last
            // </head>.
            String body = html.replaceAll("(?s)<head>.*</head>", "");
            // Html.fromHtml puts U+FFFC where an image stands; it is dropped so that only text is
            // left.
            return android.text.Html.fromHtml(body).toString().replace("\uFFFC", "").trim();
        }
        // An empty text leaves a WebView with nothing loaded out of texts().
        return shadow.getLastLoadedUrl() == null ? "" : "(web page " + shadow.getLastLoadedUrl() + ")";
    }

    private static void collect(View view, List<String> texts, String label, List<View> found) {
        // (Robolectric's WebView lays out at no size: it counts as shown where it is visible)
        boolean web = view instanceof WebView;
        // Hidden views and views wholly off screen are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE || (!web && !view.getGlobalVisibleRect(new android.graphics.Rect()))) return;
        CharSequence description = view.getContentDescription();
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()).trim()
                : web ? webText((WebView) view) : "";
        // A label matches the text or the content description, ignoring case.
        boolean named = label != null && (text.equalsIgnoreCase(label)
                || (description != null && description.toString().equalsIgnoreCase(label)));
        // Only views seen on top are listed or found; WebViews are always listed, since they have
        // no size here.
        if ((!text.isEmpty() || named) && (web || onTop(view))) {
            if (!text.isEmpty()) texts.add(text);
            if (named) found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, label, found);
        }
    }
}
