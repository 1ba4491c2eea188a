/*
 * Shows one audio item's details (square artwork, title and description over a blurred copy of the
 * home background) and controls the player returned by ApplicationHandler.getMediaPlayer(), kept
 * in a static field. playPause copies the Intent extras onto that player, and its item id then
 * marks which playlist it holds. The button icon and the progress display depend on comparing that
 * id with this screen's playlist. setupPlayer and setupPlayPauseButton run in onCreate and again
 * in onResume. While audio plays, updateTimeTask reposts itself every 100 ms; onPause and a
 * seek-bar drag remove it.
 */
package com.renbera.modules.audio;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;

import jp.wasabeef.blurry.Blurry;

public class AudioDetailActivity extends A3BannerNotificationActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Keys of the Intent extras read in onCreate; the playlist value is the audio URL that is
     * played and is also stored as the player's item id.
     */
    public static String CONFIG_ITEM_TITLE = "com.renbera.modules.audio.item.title";
    public static String CONFIG_CONTENT = "com.renbera.modules.audio.item.content";
    public static String CONFIG_PLAYLIST = "com.renbera.modules.audio.item.playlist";
    public static String CONFIG_IMAGE_SQUARE = "com.renbera.modules.audio.item.image_square";
    public static String PARENT_MODULE_ID = "com.renbera.modules.audio.item.parentModuleId";

    /**
     * Reassigned from ApplicationHandler on every setupPlayer call; updateTimeTask reads it
     * through the class name rather than through an instance.
     */
    private static InternalMediaPlayer player;
    /**
     * Static handler shared by all instances; updateTimeTask reads this instance's views, so it is
     * taken off the handler at onPause and posted again by setupPlayer at onResume.
     */
    private static Handler handler = new Handler();
    // UI buttons / components
    private ImageButton playPauseButton;
    private TextView duration;
    private TextView elapsed;
    private SeekBar seek;
    /**
     * itemArtwork and itemTitle become "" rather than null when their extra is missing; playPause
     * copies them onto the player together with playlist and parentModuleId.
     */
    private String itemArtwork;
    private String itemTitle;
    private String playlist;
    private String parentModuleId;
    private AudioUtilities utils = new AudioUtilities();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_item_details);

        // extras is used without a null check, so this screen must be started with extras.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // identify the parent module id
        parentModuleId = extras.getString(PARENT_MODULE_ID);

        // Title
        super.setTitle();

        // Header image
        setHeaderImage();

        // Background image with dark blurry filter over it
        final ImageView backgroundImage = (ImageView) findViewById(R.id.audio_detail_background);

        // The home background is loaded asynchronously and blurred with a translucent black tint
        // (alpha 90 of 255) so text on top stays readable; without one there is nothing to blur.
        String background = ConfigurationManager.getInstance(this).getHomeInfo().getPrefBackgroundHome();

        ImageLoader imageLoader = CommonUtilities.getImageLoader(this);
        // The listener is an anonymous class where this would be the listener, so the activity is
        // captured here as the context Blurry needs.
        final Context activity = this;
        imageLoader.loadImage(background, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) Blurry.with(activity)
                        .color(Color.argb(90, 0, 0, 0))
                        .from(loadedImage).into(backgroundImage);
            }
        });

        // Square image
        String image_square = extras.getString(CONFIG_IMAGE_SQUARE);
        ImageView imageSquare = (ImageView) findViewById(R.id.audio_detail_image);

        if (image_square != null) {
            imageLoader.displayImage(image_square, imageSquare);
            itemArtwork = image_square;
        } else {
            imageSquare.setVisibility(View.GONE);
            itemArtwork = "";
        }

        // Title
        String title = extras.getString(CONFIG_ITEM_TITLE);
        TextView itemTitleTV = (TextView) findViewById(R.id.audio_detail_title);
        if (title != null) {
            itemTitleTV.setText(title);
            itemTitle = title;
        } else {
            itemTitleTV.setVisibility(View.GONE);
            itemTitle = "";
        }

        // Description
        String content = extras.getString(CONFIG_CONTENT);
        TextView contentTV = (TextView) findViewById(R.id.audio_detail_description);
        if (content != null) {
            contentTV.setText(content);
        } else {
            contentTV.setVisibility(View.GONE);
        }

        // Audio player
        String playlistUrl = extras.getString(CONFIG_PLAYLIST);
        // Without this extra, playlist stays null; isCurrentItem then never matches, and the play
        // button with its label is hidden, as there is nothing to play.
        if (playlistUrl != null) {
            this.playlist = playlistUrl;
        } else {
            ((View) findViewById(R.id.play_pause).getParent()).setVisibility(View.GONE);
        }

        // Setup the seek bar
        seek = (SeekBar) findViewById(R.id.audio_bar_seek);
        seek.setOnSeekBarChangeListener(this);

        // Setup elapsed time
        elapsed = (TextView) findViewById(R.id.audio_elapsed);
        // Both time labels start fully transparent and fade in when this item is already loaded
        // (setupPlayer) or when play starts (playPause).
        elapsed.setAlpha(0);

        // Setup total duration
        duration = (TextView) findViewById(R.id.audio_duration);
        duration.setAlpha(0);

        // Setup audio player
        setupPlayer();

        // Setup play/pause button
        setupPlayPauseButton();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have changed the player while this one was paused, so the icon and
        // the progress loop are rebuilt here after onPause removed the loop.
        setupPlayer();
        setupPlayPauseButton();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(updateTimeTask);
        super.onPause();
    }

    private void setupPlayer() {
        // Registering this activity as the prepared listener means whichever screen last ran
        // setupPlayer receives onPrepared.
        player = ApplicationHandler.getMediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);

        if (player != null) {
            // If player is already playing the selected playlist, init the UI
            // otherwise keep everything hidden until it starts
            Boolean isCurrentItem = player.getItemId() != null && player.getItemId().equals(this.playlist);
            if (isCurrentItem) {
                // Restarts the progress loop for this screen's own item only; if that item is
                // loaded but not playing, updateTimeTask finds the player idle and stops without
                // reposting.
                handler.postDelayed(updateTimeTask, 100);
                seek.setEnabled(true);
                seek.animate().alpha(1).setDuration(400);
                duration.animate().alpha(1).setDuration(400);
                elapsed.animate().alpha(1).setDuration(400);
            }
        }

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // No dialog is built while the activity is finishing.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Unable to play the selected audio file. Would you like to use an external player?");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {

                                    // open the audio URL in an external app
                                    Intent i = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(playlist));
                                    try {
                                        startActivity(i);
                                    } catch (ActivityNotFoundException nfe) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                context);
                                        builder.setMessage("No media player found.");
                                        builder.setCancelable(true);
                                        builder.setPositiveButton(
                                                "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id) {

                                                        dialog.dismiss();

                                                    }
                                                });

                                        AlertDialog alert = builder
                                                .create();
                                        alert.show();
                                    }

                                }
                            });
                    builder.setNegativeButton(
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder
                            .create();
                    alert.show();
                }
                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // call the completion listener, which does nothing here.
                return false;
            }
        });
    }

    private void setupPlayPauseButton() {
        playPauseButton = (ImageButton) findViewById(R.id.play_pause);

        // The pause icon shows only when the player is playing and holds this playlist; if another
        // item is playing, the play icon shows and a tap replaces that item.
        Boolean isCurrentItem = player.getItemId() != null && player.getItemId().equals(this.playlist);

        playPauseButton.setImageDrawable(
                player.isPlaying() && isCurrentItem ? ContextCompat.getDrawable(this, R.drawable.ic_pause_circle_outline_white_48dp) : ContextCompat.getDrawable(this, R.drawable.ic_play_circle_outline_white_48dp));
        final Context activity = this;
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause(activity);
            }
        });

    }

    /**
     * Function to play/pause
     */
    private void playPause(Context context) {
        // Both branches call reset, which stops playback and drops the data source, so a stop
        // discards the prepared state and the next play prepares the URL again.
        Boolean isCurrentItem = player.getItemId() != null && player.getItemId().equals(this.playlist);
        if (player.isPlaying() && isCurrentItem) {
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_circle_outline_white_48dp));

            player.reset();
            // setupPlayer runs after reset so the stream type and listeners are set on the idle
            // player before any later prepare.
            setupPlayer();
        } else {
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_circle_outline_white_48dp));

            // Starting this item first resets the player, so whatever it was playing, from this
            // screen or another, stops.
            player.reset();
            setupPlayer();

            try {
                player.setDataSource(this.playlist);
                // The item id and metadata are stored on the player so later isCurrentItem checks
                // on this or another screen can recognise what it holds.
                player.setItemId(this.playlist);
                player.setItemArtwork(this.itemArtwork);
                player.setItemTitle(this.itemTitle);
                player.setAudioModuleId(this.parentModuleId);
                // prepareAsync returns before the audio is ready; onPrepared then starts it, and
                // failures reach the error listener set in setupPlayer.
                player.prepareAsync();

                seek.animate().alpha(1).setDuration(400);
                duration.animate().alpha(1).setDuration(400);
                elapsed.animate().alpha(1).setDuration(400);
                setupDrawer();
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
            }
        }
    }

    /**
     * Update timer on seekBar
     */
    public void updateProgressBar() {
        // Schedules a single run; updateTimeTask then reposts itself for as long as the player is
        // playing.
        handler.postDelayed(updateTimeTask, 100);
    }

    /**
     * Periodically refreshes the time labels and the seek bar while playing
     */
    private Runnable updateTimeTask = new Runnable() {
        public void run() {
            // When the player is not playing the task returns without reposting, so the loop ends
            // by itself after a pause, a reset or the end of the audio.
            if (AudioDetailActivity.player.isPlaying()) {
                long totalDuration = AudioDetailActivity.player.getDuration();
                long currentDuration = AudioDetailActivity.player.getCurrentPosition();

                // Displaying time completed playing
                elapsed.setText(utils.milliSecondsToTimer(currentDuration));
                // Displaying Total Duration time
                duration.setText(utils.milliSecondsToTimer(totalDuration));

                // Updating progress bar
                int progress = utils.getProgressPercentage(currentDuration, totalDuration);
                Log.d("amp-audio", "" + progress);
                seek.setProgress(progress);

                // At exactly 100 the task does not repost; the bar and elapsed label are cleared,
                // and the button is rebuilt from the player's current state.
                if (progress == 100) {
                    // make sure the timer is cleared and the progress is back to 0
                    seek.setProgress(0);
                    elapsed.setText(R.string.audio_time_default);
                    // reset the button design
                    setupPlayPauseButton();
                    // reset the design of the music bar on the bottom
                    setupDrawer();
                } else {
                    // Running this task again after 100 milliseconds
                    handler.postDelayed(this, 100);
                }
            }
        }
    };

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * When user starts moving the progress handler
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        handler.removeCallbacks(updateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removed again in case a run was queued between the start of the drag and its end.
        handler.removeCallbacks(updateTimeTask);

        // A player that is reset or still preparing cannot seek: onPrepared jumps to the bar's
        // position when play starts.
        if (player.isPlaying()) {
            seekToPosition(seekBar);
        }
    }

    /**
     * Set the start time of playback to what the current place in the seekBar
     * is
     */
    private void seekToPosition(SeekBar seekBar) {
        // Converts the bar's progress into a millisecond position, scaled by the total duration
        // through AudioUtilities.
        int totalDuration = player.getDuration();
        int currentPosition = utils.progressToTimer(
                seekBar.getProgress(), totalDuration);

        // Pause, seek and start act on a prepared player; callers reach this only while the player
        // is playing or from onPrepared.
        player.pause();
        player.seekTo(currentPosition);
        player.start();


        // update the progress bar
        updateProgressBar();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts before the seek check, so when the bar is non-zero, seekToPosition's
        // pause, seek and start act on a running player.
        mp.start();
        updateProgressBar();
        // The bar keeps its last position after a stop (playPause does not clear it) or after a
        // drag while stopped, so a bar left at 40 resumes from there; a bar at 0 starts from the
        // beginning.
        if (seek.getProgress() > 0) {
            seekToPosition(seek);
        }
        // The bar stays usable from here on; setupPlayer also enables it when the player already
        // holds this item.
        seek.setEnabled(true);

    }
}
