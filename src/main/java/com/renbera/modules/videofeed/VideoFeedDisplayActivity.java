/*
 * Shows one video in a VideoEnabledWebView together with its title, optional subtitle, description
 * and a share button. onCreate copies the video's details from VideoFeedSingleton into string
 * fields. The source is the expanded VideoItem when getExpandedVideo is true, otherwise the
 * selected VideoFeedItem. It then inflates the layout, fills the views through
 * configureViewDetails, installs a chrome client that switches the window in and out of
 * fullscreen, and loads the embed HTML. Back presses go first to the chrome client, then to web
 * history, and only then close the activity. onPause pauses YouTube playback through JavaScript.
 */
package com.renbera.modules.videofeed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.R;
import com.renbera.modules.expandedvideo.VideoItem;

import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

public class VideoFeedDisplayActivity extends A3BannerNotificationActivity {

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private String embedHtml;
    /**
     * The empty defaults matter because configureViewDetails hides the subtitle and description
     * views whenever these strings are empty.
     */
    private String videoProvider = "";
    private String videoName = "";
    private String videoSubtitle = "";
    private String videoDescription = "";
    private String shareUrl = "";
    /**
     * Before this activity starts, the singleton must already hold the expanded item or the
     * selected feed item, whichever its flag points to. onCreate reads from it directly.
     */
    private VideoFeedSingleton videoFeedSingleton = VideoFeedSingleton.getInstance();
    private VideoItem expandedVideoItem;
    private VideoFeedItem videoFeedItem;
    
    @Override 
    protected void onPause() { 
       super.onPause(); 
       if (this.videoProvider != null) {
          // The javascript: URL runs pauseVideo on a player object that the YouTube embed HTML is
          // expected to define. Other providers are left as they are.
          if (this.videoProvider.equals("youtube") && webView != null) {
             webView.loadUrl("javascript:player.pauseVideo()"); 
          }
       }        
    }     
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.videoFeedSingleton.getExpandedVideo()) {
            expandedVideoItem = videoFeedSingleton.getExpandedVideoItem();
            embedHtml = expandedVideoItem.getEmbedHtml();
            videoProvider = expandedVideoItem.getVideoProvider();
            videoName = expandedVideoItem.getVideoTitle();
            videoSubtitle = expandedVideoItem.getVideoSubtitle();
            videoDescription = expandedVideoItem.getVideoDescription();
            shareUrl = expandedVideoItem.getShareUrl();
        } else {
            videoFeedItem = videoFeedSingleton.getSelectedVideoFeedItem();
            embedHtml = videoFeedItem.getEmbedHtml();
            videoProvider = videoFeedItem.getProvider();
            videoName = videoFeedItem.getTitle();
            // getCreatedDate() is null when the "created" value is missing or did not parse: no
            // subtitle then, as with hideDates.
            if (!videoFeedSingleton.getVideoFeedConfig().isHideDates() && videoFeedItem.getCreatedDate() != null) {
                // Formats with two-digit month and day followed by the four-digit year, separated
                // by slashes.
                videoSubtitle = videoFeedItem.getCreatedDate().toString("MM/dd/yyyy");
            }
            videoDescription = videoFeedItem.getVideoDescription();
            shareUrl = videoFeedItem.getShareUrl();
        }

        // The layout must be set before any findViewById call, including those in
        // configureViewDetails. Otherwise every lookup returns null.
        setContentView(R.layout.activity_video_feed_display);

        webView = (VideoEnabledWebView) findViewById(R.id.webView);
        configureViewDetails();
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.video_loading_progress, null);
        // The loading view is inflated without a parent because the chrome client places it
        // itself. The empty onProgressChanged means page-load progress has no visible effect.
        this.webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };

        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen video sets FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON, and both
                // flags are cleared again on exit. On API 14 and later, where the constant exists,
                // the system bars are also dimmed with low profile.
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        this.webView.setWebChromeClient(this.webChromeClient);
        // With null embed HTML nothing is loaded and the web view stays blank. The rest of the
        // screen is still shown.
        if (embedHtml != null) {
            this.webView.loadDataWithBaseURL(null, embedHtml, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.webChromeClient != null) {
            // A true result means the chrome client handled the press itself, for example by
            // leaving fullscreen video. In that case the activity neither navigates nor closes.
            if (!this.webChromeClient.onBackPressed()) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Terminates this activity and returns to the previous one.
                    super.onBackPressed();
                    finish();
                }
            }
        } else {
            // Terminates this activity and returns to the previous one.
            super.onBackPressed();
            finish();
        }
    }
    
    /**
     * Must run after setContentView and after onCreate has filled the string fields, because it
     * reads both the views and those fields.
     */
    public void configureViewDetails() {
        
        TextView titleTextView = (TextView)findViewById(R.id.video_display_item_title);
        titleTextView.setText(videoName);
        
        TextView dateTextView = (TextView)findViewById(R.id.video_display_item_subtitle);
        // An empty subtitle, whether from hideDates, a missing date or an expanded item without
        // one, sets the view to GONE so no blank line takes up space.
        if (videoSubtitle != null && !videoSubtitle.equalsIgnoreCase("")) {
            dateTextView.setText(videoSubtitle);
        } else {
            dateTextView.setVisibility(View.GONE);
        }
        
        TextView videoDescriptionTextView = (TextView)findViewById(R.id.video_display_item_description);
        RelativeLayout videoDescriptionContainer = (RelativeLayout)findViewById(R.id.video_display_description_container);
        if (videoDescription != null && !videoDescription.equalsIgnoreCase("")) {
            videoDescriptionContainer.setVisibility(View.VISIBLE);
            videoDescriptionTextView.setText(videoDescription);
        } else {
            videoDescriptionContainer.setVisibility(View.GONE);
        }


        HomeInfo info = ConfigurationManager.getInstance(this).getHomeInfo();

        LinearLayout button = (LinearLayout) findViewById(R.id.video_display_share_video);

        String colorString = "#007AFF";
        // A null accent color and the grey "#9b9b9b" (compared case-insensitively) both fall back
        // to the default blue. Any other configured string is passed to Color.parseColor, which
        // throws IllegalArgumentException if it cannot parse it.
        if (info.getDark_accent_color() == null || info.getDark_accent_color().equalsIgnoreCase("#9b9b9b")) {
            colorString = "#007AFF";
        } else {
            colorString = info.getDark_accent_color();
        }
        int buttonColorValue = Color.parseColor(colorString);
        Drawable drawable = button.getBackground();
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        // mutate() gives this drawable its own state, so the tint does not spread to other views
        // that share the same background resource.
        DrawableCompat.setTint(wrappedDrawable.mutate(), buttonColorValue);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SEND with text/plain lets the user choose an app. The extra text is
                // shareUrl exactly as it was read in onCreate.
                Intent send = new Intent();
                send.setAction(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_TEXT, shareUrl);
                send.setType("text/plain");
                startActivity(send);

            }
        });

    }
    
}
