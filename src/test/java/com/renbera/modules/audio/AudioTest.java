/*
 * Walks the audio module from the home tiles through a list to AudioDetailActivity and the
 * drawer's media row. Each tap is checked against the one player that
 * ApplicationHandler.getMediaPlayer() returns. Playback time moves only when the test idles the
 * main looper, which is what advances the elapsed labels and the seek bar. Two tests overwrite a
 * served backend file with AppDriver.serve and delete it in finally, so later tests see the usual
 * feed and date formats.
 */
package com.renbera.modules.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renbera.AppDriver;
import com.renbera.AppTestRunner;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** Audio and podcast lists from their home tiles, the player, and the drawer's media row. */
@RunWith(AppTestRunner.class)
public class AudioTest {

    /**
     * This is the file URL of the first sermon; the player's getItemId() returns it while that
     * item plays.
     */
    private static final String HOPE = "https://mobileapp.example/content/audio/sermon_hope.wav";
    private final AppDriver app = new AppDriver();

    /**
     * Every test starts here: it launches the app and declines the push opt-in so the tiles can be
     * tapped.
     */
    private Activity home() {
        Activity home = app.launch(AppDriver.launcherIntent());
        app.tap("No");
        return home;
    }

    @Test
    public void sermonsListOpensThePlayerWhichPlaysPausesAndShowsItsTimes() {
        home();
        assertEquals(AudioActivity.class, app.tap("Sermons").getClass());
        assertTrue(app.texts().containsAll(Arrays.asList("Hope for the Weary", "11/2/2025", "Light in the Valley", "10/26/2025")));

        Activity player = app.tap("Hope for the Weary");
        assertEquals(AudioDetailActivity.class, player.getClass());
        assertEquals("Sermons", ((TextView) player.findViewById(R.id.feature_title)).getText().toString());
        assertTrue(((TextView) player.findViewById(R.id.audio_detail_description)).getText().toString().startsWith("Matthew 11:28-30"));
        // the home background, blurred, and the artwork
        assertNotNull(((ImageView) player.findViewById(R.id.audio_detail_background)).getDrawable());
        assertNotNull(((ImageView) player.findViewById(R.id.audio_detail_image)).getDrawable());

        app.tap("Play / Pause");
        // The player comes from ApplicationHandler rather than the activity, and the next test
        // shows it keeps playing after the screen is closed.
        InternalMediaPlayer media = ApplicationHandler.getMediaPlayer();
        assertTrue(media.isPlaying());
        assertEquals(HOPE, media.getItemId());
        // Two seconds of looper time let the screen's periodic updates run. The duration reads
        // 1:00, and elapsed must land between 0:02 and 0:09.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView elapsed = player.findViewById(R.id.audio_elapsed);
        assertEquals("1:00", ((TextView) player.findViewById(R.id.audio_duration)).getText().toString());
        assertTrue(elapsed.getText().toString().matches("0:0[2-9]"));
        assertTrue(((SeekBar) player.findViewById(R.id.audio_bar_seek)).getProgress() >= 3);

        app.tap("Play / Pause");
        assertFalse(media.isPlaying());
    }

    @Test
    public void theLeftPlayerStopsUpdatingAndADragAfterPauseWaitsForPlay() {
        home();
        app.tap("Sermons");
        Activity left = app.tap("Hope for the Weary");
        app.tap("Play / Pause");
        // Back leaves the sound playing. The closed screen's elapsed label is kept so the test can
        // prove its updates stopped.
        app.back();
        TextView elapsed = left.findViewById(R.id.audio_elapsed);
        String shown = elapsed.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ApplicationHandler.getMediaPlayer().isPlaying());
        // Three seconds later the closed screen's label has not changed, although the media still
        // plays.
        assertEquals(shown, elapsed.getText().toString());

        // pause resets the player; the bar dragged meanwhile is where play starts again
        AudioDetailActivity player = (AudioDetailActivity) app.tap("Hope for the Weary");
        app.tap("Play / Pause");
        InternalMediaPlayer media = ApplicationHandler.getMediaPlayer();
        // With EMULATE, the shadow reacts to calls made in a wrong state as a real MediaPlayer
        // does. A seek against the reset player would therefore reach the error path, whose dialog
        // is ruled out below.
        shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        SeekBar seek = player.findViewById(R.id.audio_bar_seek);
        // The tracking callbacks are called directly around setProgress, in the order a finger
        // drag produces them.
        player.onStartTrackingTouch(seek);
        // 50 is half the bar, and play must then resume at or past 30000 ms, half of the
        // one-minute item.
        seek.setProgress(50);
        player.onStopTrackingTouch(seek);
        app.settle();
        assertFalse(app.texts().toString(), app.texts().contains(
                "Unable to play the selected audio file. Would you like to use an external player?"));
        app.tap("Play / Pause");
        assertTrue(media.isPlaying());
        assertTrue(media.getCurrentPosition() >= 30000);
    }

    @Test
    public void anItemWithoutAFileHasNoPlayButtonAndTheDrawerStillOpensThePlayingItem() throws Exception {
        // The usual sermons feed is read from the served data folder so that an item with no audio
        // file can be added to it.
        String sermons = new String(Files.readAllBytes(Paths.get("stubs/server/data/www/content/feeds/sermons.json")));
        // replaceFirst on the first bracket puts the new object first in the item array. serve
        // writes the text at the served path and returns the file, which finally deletes.
        Path feed = AppDriver.serve("content/feeds/sermons.json",
                sermons.replaceFirst("\\[", "[{\"title\": \"Advent Series\", \"description\": \"Coming in December.\"},"));
        try {
            home();
            app.tap("Sermons");
            Activity soon = app.tap("Advent Series");
            // The play button's parent is what gets hidden, so the whole control row disappears
            // for an item without a file.
            assertEquals(View.GONE, ((View) soon.findViewById(R.id.play_pause).getParent()).getVisibility());
            app.back();
            app.tap("Hope for the Weary");
            app.tap("Play / Pause");
            app.back();
            // The two backs leave the player and then the list, returning to home, where Menu
            // opens the drawer.
            app.back();
            openDrawer();
            Activity details = app.tap("Hope for the Weary");
            assertEquals(AudioDetailActivity.class, details.getClass());
            // Opening the row shows the item already playing; the player's item stays the same.
            assertEquals(HOPE, ApplicationHandler.getMediaPlayer().getItemId());
        } finally {
            Files.delete(feed);
        }
    }

    @Test
    public void podcastListShowsDayAndMonthAndOpensAnEpisode() {
        home();
        app.tap("Podcast");
        // Podcast rows split the date into a day number and an upper-case month abbreviation, so 1
        // and NOV appear as separate texts.
        assertTrue(app.texts().containsAll(Arrays.asList("1", "NOV", "Episode 12: Serving Together", "18", "OCT")));
        app.tap("Episode 11: Prayer in Daily Life");
        app.tap("Play / Pause");
        assertEquals("https://mobileapp.example/content/audio/episode_11.wav", ApplicationHandler.getMediaPlayer().getItemId());
    }

    @Test
    public void theDrawerMediaRowShowsThePlayingItemPausesItAndOpensIt() {
        home();
        app.tap("Sermons");
        app.tap("Hope for the Weary");
        app.tap("Play / Pause");
        app.back();
        app.back();
        openDrawer();
        assertTrue(app.texts().contains("Hope for the Weary"));
        InternalMediaPlayer media = ApplicationHandler.getMediaPlayer();
        // The drawer's toggle flips the same shared player both ways.
        app.tap("Play or pause");
        assertFalse(media.isPlaying());
        app.tap("Play or pause");
        assertTrue(media.isPlaying());
        // the row itself opens the audio module at the playing item
        Activity details = app.tap("Hope for the Weary");
        assertEquals(AudioDetailActivity.class, details.getClass());
        assertEquals("Hope for the Weary", ((TextView) details.findViewById(R.id.audio_detail_title)).getText().toString());
    }

    /** Taps Menu, then lets the drawer's slide-in run its frames (time passes and the window draws). */
    private void openDrawer() {
        app.tap("Menu");
        // Idling moves the slide animation's clock forward in one-second steps of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = app.current().getWindow().getDecorView();
        // The bitmap is only a canvas the size of the window; its pixels are thrown away once the
        // drawer has drawn.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        app.settle();
    }

    @Test
    public void withoutDateFormatsTheRowsShowNoDateAndWithoutAHomeBackgroundThePlayerStillOpens() throws Exception {
        // the backend answers the date formats with something that is not a list
        Path formats = AppDriver.serve("content/static/java-date-formats.php", "<html>Service unavailable</html>");
        try {
            home();
            app.tap("Sermons");
        } finally {
            Files.delete(formats);
        }
        assertTrue(app.texts().containsAll(Arrays.asList("Hope for the Weary", "Light in the Valley")));
        // The rows keep their titles but lose their dates.
        assertFalse(app.texts().contains("11/2/2025"));

        com.renbera.configuration.HomeInfo info = ConfigurationManager.getInstance(app.current()).getHomeInfo();
        // The cleared background is saved to preferences, where the player looks when it opens, so
        // the player must open with an empty background view.
        info.setPrefBackgroundHome(null);
        info.saveToPreferences(app.current());
        Activity player = app.tap("Light in the Valley");
        assertEquals(AudioDetailActivity.class, player.getClass());
        assertEquals(null, ((ImageView) player.findViewById(R.id.audio_detail_background)).getDrawable());
    }
}
