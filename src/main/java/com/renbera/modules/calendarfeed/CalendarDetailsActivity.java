/*
 * Shows one calendar-feed event passed in through intent extras and lets the user act on it.
 * onCreate keeps the launching intent, then layout inflates the screen, requests the map
 * asynchronously and runs a chain of setters. Each setter reads one extra, fills or hides its
 * section, and attaches click handlers that hand off to other apps through intents: calendar,
 * maps, share, browser, mail, dialer and SMS. For a long enough location, an AsyncTask geocodes
 * the address over HTTP; once both its result and the map from onMapReady exist, it drops a marker
 * and zooms, and otherwise the map area is hidden. The description is rendered as styled HTML in a
 * WebView whose links are routed to outside apps by scheme.
 */
package com.renbera.modules.calendarfeed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the map fragment can hand back its GoogleMap, which the
 * geocoder later draws on.
 */
public class CalendarDetailsActivity extends A3BannerNotificationActivity implements OnMapReadyCallback {

    /**
     * Keys of the extras the launching screen fills in. A missing key reads as null for strings
     * and 0 for longs, and each setter hides its section when its string is null.
     */
    public static final String CONFIG_DATE = "com.renbera.modules.calendarfeed.item.date";
    public static final String CONFIG_DATEMILLIS_END = "com.renbera.modules.calendarfeed.item.datemillis.end";
    public static final String CONFIG_DATEMILLIS_START = "com.renbera.modules.calendarfeed.item.datemillis.start";
    public static final String CONFIG_DESCRIPTION = "com.renbera.modules.calendarfeed.item.description";
    public static final String CONFIG_EMAIL = "com.renbera.modules.calendarfeed.item.email";
    public static final String CONFIG_LOCATION = "com.renbera.modules.calendarfeed.item.location";
    public static final String CONFIG_REGISTER = "com.renbera.modules.calendarfeed.item.register";
    public static final String CONFIG_SHARING_STRING = "com.renbera.modules.calendarfeed.item.sharingstring";
    public static final String CONFIG_TIMING = "com.renbera.modules.calendarfeed.item.timing";
    public static final String CONFIG_TITLE = "com.renbera.modules.calendarfeed.item.title";
    public static final String CONFIG_WEBSITE = "com.renbera.modules.calendarfeed.item.website";

    /**
     * Stays null until onMapReady runs. The geocoder checks for null and draws nothing if the map
     * has not arrived yet.
     */
    private GoogleMap map;
    private MapFragment mapFragment;
    private String title;
    /**
     * Taken from the launching intent in layout and read again by the add-to-calendar click. The
     * setters assume it is non-null.
     */
    private Bundle extras;
    private Intent intent;
    /**
     * Assigned in setLocation before the geocoder starts, because the geocoder's callback may hide
     * it.
     */
    private FrameLayout mapContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before layout runs, because layout and the click handlers read it.
        this.intent = getIntent();
        layout();
    }

    private void layout() {
        this.setContentView(R.layout.calendar_feed_detail);
        setHeaderImage();

        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.calendar_detail_location_map);
        // The map is requested before the setters run, so it can load while geocoding runs. The
        // result arrives in onMapReady.
        mapFragment.getMapAsync(this);

        if (this.intent != null) {
            this.extras = this.intent.getExtras();
            this.title = extras != null ? this.extras.getString(CONFIG_TITLE) : null;

            TextView header = (TextView) findViewById(R.id.feature_title);
            if (header != null && this.extras != null) {
                // The header shows a separate module-title extra, not the event title.
                header.setText(this.extras.getString("com.aware3.module.title"));
            }

            // Every setter below dereferences extras without its own null check, so they must stay
            // inside this guard. setLocation assigns mapContainer before it starts the geocoder
            // whose callback uses it.
            if (this.extras != null) {
                setItemTitle();
                setDateAndTime();
                setShareEvent();
                setLocation();
                setRegister();
                setWebsite();
                setEmail();
                setDescription();
            }
        }
    }

    /**
     * Colors the title band and the add-to-calendar button with the configured dark accent color.
     * Shows the event title, or hides the title view when the title is null.
     */
    private void setItemTitle () {

        HomeInfo homeInfo = ConfigurationManager.getInstance(this).getHomeInfo();

        RelativeLayout titleHeader = (RelativeLayout) findViewById(R.id.calendar_detail_top_background);
        titleHeader.setBackgroundColor(Color.parseColor(homeInfo.getDark_accent_color()));

        TextView view = (TextView) findViewById(R.id.calendarfeed_detail_title);

        if (title != null) {
            view.setText(title);
        } else {
            view.setVisibility(View.GONE);
        }


        ImageButton button = (ImageButton) findViewById(R.id.calendarfeed_detail_add_to_calendar);
        button.setBackgroundColor(Color.parseColor(homeInfo.getDark_accent_color()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Extras are read again at click time from the stored intent.
                CalendarDetailsActivity.this.extras = CalendarDetailsActivity.this.intent.getExtras();
                if(CalendarDetailsActivity.this.extras != null) {
                    // Wrapping the value in a DateTime and reading it back returns the same
                    // millis. For example, a start of 1000 gives a begin time of 1000.
                    DateTime start = new DateTime().withMillis(CalendarDetailsActivity.this.extras.getLong(CONFIG_DATEMILLIS_START));

                    Intent intent = new Intent(Intent.ACTION_EDIT)
                            .setType("vnd.android.cursor.item/event")
                            .putExtra(CalendarContract.Events.TITLE, title)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getMillis());

                    // Only a timing of exactly "All Day" marks the event all-day and leaves out
                    // the end. Any other timing, including null, passes the end millis instead.
                    if ("All Day".equals(CalendarDetailsActivity.this.extras.getString(CONFIG_TIMING))) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                    } else {
                        DateTime end = new DateTime().withMillis(CalendarDetailsActivity.this.extras.getLong(CONFIG_DATEMILLIS_END));
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getMillis());
                    }

                    String location = CalendarDetailsActivity.this.extras.getString(CONFIG_LOCATION);

                    // The location extra is added only when present, so the calendar app's
                    // location field stays empty otherwise.
                    if (location != null) {
                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
                    }

                    startActivity(intent);

                }
            }
        });
    }

    private void setDateAndTime () {
        // Becomes true if either label gets text. The whole row is hidden only when both date and
        // timing are null; for example, a date with no timing keeps the row with just the date
        // label.
        Boolean hasDateTime = false;

        /** Dates and Times **/
        String dateString = this.extras.getString(CONFIG_DATE);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.calendar_detail_datetime_container);
        TextView dateLabel = (TextView) findViewById(R.id.calendarfeed_detail_date);
        if (dateString != null) {
            dateLabel.setText(dateString);
            hasDateTime = true;
        } else {
            dateLabel.setVisibility(View.GONE);
        }

        String timingString = this.extras.getString(CONFIG_TIMING);
        TextView timeLabel = (TextView) findViewById(R.id.calendarfeed_detail_timing);
        if (timingString != null) {
            timeLabel.setText(timingString);
            hasDateTime = true;
        } else {
            timeLabel.setVisibility(View.GONE);
        }

        if (! hasDateTime) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the location row and decides whether the map preview is shown and geocoded.
     */
    private void setLocation () {
        final String location = this.extras.getString(CONFIG_LOCATION);
        TextView view = (TextView) findViewById(R.id.calendarfeed_detail_location);
        RelativeLayout locationContainer = (RelativeLayout) findViewById(R.id.calendarfeed_detail_location_container);
        this.mapContainer = (FrameLayout) findViewById(R.id.calendar_detail_map_container);
        ImageView imageView = (ImageView) findViewById(R.id.calendar_details_map);

        if (location != null) {
            view.setText(location);

            // Only locations longer than 15 characters become tappable and get geocoded. For
            // example, "Main Hall" (9 characters) shows as text, but the map is hidden and the row
            // does nothing on tap.
            if (location.length() > 15) {
                locationContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both the text row and the map image open a geo URI that carries the raw
                        // location as its query, for a maps app to resolve.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0.0?q=" + location));

                        intent.setData(Uri.parse("geo:0.0?q=" + location));
                        startActivity(intent);

                    }
                });

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                        intent.setData(Uri.parse("geo:0.0?q=" + location));
                        startActivity(intent);

                    }
                });

                // Runs the lookup off the main thread. The result comes back on the main thread in
                // onPostExecute, after mapContainer is set and the map was requested.
                AddressGeocoder geocoder = new AddressGeocoder(location);
                geocoder.execute();
            } else {
                this.mapContainer.setVisibility(View.GONE);
            }
        } else {
            locationContainer.setVisibility(View.GONE);
            this.mapContainer.setVisibility(View.GONE);
        }



    }

    private void setShareEvent () {
        HomeInfo homeInfo = ConfigurationManager.getInstance(this).getHomeInfo();
        LinearLayout button = (LinearLayout) findViewById(R.id.calendarfeed_detail_share_event);
        // The default tint is used when the accent color is null or equals "#9b9b9b" in any letter
        // case. For example, an accent of "#9B9B9B" falls back, while "#336699" is used as is.
        String colorString = "#007AFF";
        if (homeInfo.getDark_accent_color() != null && ! homeInfo.getDark_accent_color().equalsIgnoreCase("#9b9b9b")) {
            colorString = homeInfo.getDark_accent_color();
        }

        int buttonColorValue = Color.parseColor(colorString);
        Drawable drawable = button.getBackground();
        // Wrap and mutate make the tint apply to this view's own drawable state, not to the state
        // shared with other views built from the same resource.
        DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), buttonColorValue);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                // The sharing text is read at tap time. A missing extra sends a null EXTRA_TEXT.
                String message = CalendarDetailsActivity.this.extras.getString(CONFIG_SHARING_STRING);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });
    }

    /**
     * Uses the same tint rule as the share button. The tint is applied before visibility is
     * decided, so it also reaches a container that is then hidden.
     */
    private void setRegister () {
        final String register = this.extras.getString(CONFIG_REGISTER);
        HomeInfo homeInfo = ConfigurationManager.getInstance(this).getHomeInfo();
        LinearLayout container = (LinearLayout) findViewById(R.id.calendarfeed_detail_register_container);

        String colorString = "#007AFF";
        if (homeInfo.getDark_accent_color() != null && ! homeInfo.getDark_accent_color().equalsIgnoreCase("#9b9b9b")) {
            colorString = homeInfo.getDark_accent_color();
        }

        int buttonColorValue = Color.parseColor(colorString);
        Drawable drawable = container.getBackground();
        DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), buttonColorValue);

        if (register != null) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(register));
                    PackageManager pm = CalendarDetailsActivity.this.getPackageManager();
                    // When no installed app handles the URI, the tap does nothing, because
                    // startActivity is reached only after resolveActivity finds a handler.
                    if (pm != null) {
                        if (intent.resolveActivity(pm) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the website row and opens the URL in a viewing app on tap, or hides the row when the
     * extra is null.
     */
    private void setWebsite() {
        final String website = this.extras.getString(CONFIG_WEBSITE);
        TextView view = (TextView) findViewById(R.id.calendarfeed_detail_website);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.calendarfeed_detail_website_container);

        if (website != null) {
            view.setText(website);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                    PackageManager pm = CalendarDetailsActivity.this.getPackageManager();
                    if (pm != null) {
                        if (intent.resolveActivity(pm) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            container.setVisibility(View.GONE);
        }
    }

    private void setEmail() {
        final String email = this.extras.getString(CONFIG_EMAIL);

        TextView view = (TextView) findViewById(R.id.calendarfeed_detail_email);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.calendarfeed_detail_email_container);

        if (email != null) {
            view.setText(email);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_SENDTO with a mailto URI limits the choice to mail apps. The event
                    // title becomes the subject and may be null.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    String uriText = "mailto:" + email;

                    intent.setData(Uri.parse(uriText));
                    // The address goes in as a single string, alongside the one already in the
                    // mailto URI.
                    intent.putExtra(Intent.EXTRA_EMAIL, email);
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    PackageManager pm = CalendarDetailsActivity.this.getPackageManager();
                    if (pm != null) {
                        if (intent.resolveActivity(pm) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the description as HTML in the WebView with a loading dialog, or hides the container
     * when the extra is null.
     */
    private void setDescription() {
        String content = this.extras.getString(CONFIG_DESCRIPTION);
        LinearLayout container = (LinearLayout) findViewById(R.id.calendar_details_description_container);

        if (content != null) {

            WebView viewer = (WebView) findViewById(R.id.calendarfeed_detail_description);

            WebSettings webSettings = viewer.getSettings();
            // Turns on the WebView's built-in pinch-zoom controls.
            webSettings.setBuiltInZoomControls(true);

            // An indeterminate dialog is shown at once and closed in onPageFinished.
            final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading...", true);

            // The description is inserted into the body as is, so any HTML it contains renders.
            // The styles scale images to the page width and set the fonts for the title and date
            // classes.
            content = "<html><head><style>" +
                    "   img {" +
                    "       max-width: 100%;" +
                    "       height: auto;" +
                    "       padding: 5px;" +
                    "   }" +
                    "   body, html {" +
                    "       margin: 10px;" +
                    "       padding: 0;" +
                    "       font-family: 'Avenir Light', 'Helvetica Neue', sans-serif;" +
                    "       font-size: 14px;" +
                    "   }" +
                    "   .title {" +
                    "       font-size: 18px;" +
                    "       font-weight: 700;" +
                    "       padding-bottom: 4px;" +
                    "   }" +
                    "   .date {" +
                    "       color: gray;" +
                    "       font-size: 14px;" +
                    "       padding-bottom: 4px;" +
                    "   }" +
                    "</style>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale:1.0, maximum-scale=1.0, user-scalable=0\" />" +
                    "</head><body>" +
                    content +
                    "</body></html>";

            // Loaded with a base URL so '#' and '%' in the description are shown as text, not
            // read as a URL's fragment or escapes.
            viewer.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

            viewer.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Stays null for schemes not listed here, which leaves those links for the
                    // WebView to load itself.
                    Intent intent = null;

                    if (url.startsWith("tel:")) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    } else if (url.startsWith("sms:")) {
                        String address;
                        String body = "";

                        // The number follows "sms://" or, in the plain form, "sms:".
                        address = url.substring(url.startsWith("sms://") ? 6 : 4);
                        if (address.indexOf('/') > -1) {
                            address = address.substring(0,address.indexOf('/'));
                        }

                        if (url.contains("body=")) {
                            // The body is everything after the first "body=", passed on without
                            // URL decoding. In the example above it is "Hi".
                            body = url.substring(url.indexOf("body=") + 5);
                        }

                        intent = new Intent(Intent.ACTION_SENDTO);
                        intent.putExtra ("address", address);
                        intent.putExtra ("sms_body", body);
                        intent.setData(Uri.parse("smsto:" + address));

                    } else if (url.startsWith("market:")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    } else if (url.startsWith("http") || url.startsWith("https")) {
                        // The "http" prefix also matches "https", so both kinds of link open in an
                        // outside viewer.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    } else if (url.startsWith("mailto:")) {
                        // MailTo splits the link into recipient and subject. ACTION_SEND with
                        // text/plain is not limited to mail apps, unlike setEmail.
                        MailTo mailTo = MailTo.parse(url);

                        intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        if (mailTo.getTo() != null) {
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                        }

                        if (mailTo.getSubject() != null) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                        }
                    }

                    // Returning true tells the WebView the link was handled. It returns false for
                    // unknown schemes and also when no app resolves the intent, leaving the
                    // WebView to load the link.
                    if (intent != null) {
                        PackageManager pm = CalendarDetailsActivity.this.getPackageManager();
                        if (pm != null) {
                            if (intent.resolveActivity(pm) != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                    }
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The isShowing check keeps a dialog that is already closed from being
                    // dismissed again.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The dialog shows again on every page start. For example, a link followed
                    // inside the WebView shows the dialog until that page finishes.
                    dialog.show();
                }
            });

        } else {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only stores the map. Setting up the marker and camera waits for the geocoder, which
        // checks this field.
        map = googleMap;
    }

    /**
     * Takes the address through its constructor, not through execute's parameters. doInBackground
     * returns the raw response text for onPostExecute to parse.
     */
    private class AddressGeocoder extends AsyncTask<String, Void, String> {

        private String addressString;

        public AddressGeocoder(String addressString) {
            this.addressString = addressString;
        }

        @Override
        protected String doInBackground(String... params) {
            int byteData;
            HttpClient httpClient;
            HttpResponse httpResponse;
            HttpPost httppost;
            HttpEntity httpEntity;
            InputStream inputStream;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                // The address is appended as typed and encoded in the next step.
                String apiUrl = "http://maps.google.com/maps/api/geocode/json?address=" + this.addressString + "&sensor=false";
                URL url = new URL(apiUrl);

                String u = "";
                try {
                    // The multi-argument URI constructor quotes characters that are not legal in
                    // each part. For example, a query containing "12 Main St" comes out as
                    // "12%20Main%20St". If this throws, u stays empty and no request is made.
                    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                    url = uri.toURL();
                    u = url.toString();
                } catch (Exception e) {
                    CommonUtilities.logException(context, e);
                }

                if (!u.equalsIgnoreCase("")) {
                    httppost = new HttpPost(u);
                    httpClient = new DefaultHttpClient();
                    httpResponse = httpClient.execute(httppost);
                    httpEntity = httpResponse.getEntity();
                    //get inputstream from httpEntity
                    inputStream = httpEntity.getContent();

                    // Reads the response one byte at a time, appending each byte as a char, until
                    // read returns -1 at the end of the stream.
                    while (((byteData = inputStream.read()) != -1)) {
                        stringBuilder.append((char) byteData);
                    }
                }

            } catch (IOException e1) {
                // On an I/O error the exception is logged and whatever text was read so far is
                // returned.
                CommonUtilities.logException(context, e1);
            }

            // Never returns null. A skipped or failed request returns an empty string.
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute (String data) {
            // The data is never null here. Empty or malformed text makes the JSONObject
            // constructor throw, and the catch block then hides the map.
            if (data != null) {
                JSONObject jsonObject = new JSONObject();
                Double longitude;
                Double latitude;

                try {
                    jsonObject = new JSONObject(data);
                    // Uses the first geocoding result's geometry location. An empty results array
                    // throws JSONException and also hides the map.
                    longitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                            .getJSONObject("geometry").getJSONObject("location")
                            .getDouble("lng");

                    latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                            .getJSONObject("geometry").getJSONObject("location")
                            .getDouble("lat");

                    // A latitude or longitude of exactly 0 counts as a failed lookup and hides the
                    // map. For example, lat 51.5 with lng 0.0 hides it.
                    if (latitude != 0 && longitude != 0 && CalendarDetailsActivity.this.mapFragment != null
                            && CalendarDetailsActivity.this.mapFragment.getView() != null) {
                        // If the observer is no longer alive or the map has not arrived yet,
                        // nothing is drawn and the map container stays visible without a marker.
                        if (CalendarDetailsActivity.this.mapFragment.getView().getViewTreeObserver().isAlive() && CalendarDetailsActivity.this.map != null) {
                            // Turns off zoom, toolbar and gestures so the map acts as a static
                            // preview, and taps reach the image's click handler instead.
                            CalendarDetailsActivity.this.map.getUiSettings().setZoomControlsEnabled(false);
                            CalendarDetailsActivity.this.map.getUiSettings().setMapToolbarEnabled(false);
                            CalendarDetailsActivity.this.map.getUiSettings().setScrollGesturesEnabled(false);
                            CalendarDetailsActivity.this.map.getUiSettings().setAllGesturesEnabled(false);

                            final LatLng pos = new LatLng(latitude, longitude);

                            CalendarDetailsActivity.this.map.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .title("")
                            );

                            // A one-shot layout listener zooms the camera to level 15 at the
                            // marker once the view has its size. It then removes itself so later
                            // layouts do not animate again.
                            CalendarDetailsActivity.this.mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            CalendarDetailsActivity.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
                                            CalendarDetailsActivity.this.mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    });
                            // Fires the listener right away instead of waiting for the next layout
                            // pass.
                            CalendarDetailsActivity.this.mapFragment.getView().getViewTreeObserver().dispatchOnGlobalLayout();
                        }
                    } else {
                        // Hides the map for a zero coordinate or a missing fragment or view.
                        CalendarDetailsActivity.this.mapContainer.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    // JSON errors, including empty data and no results, hide the map before the
                    // exception is logged.
                    CalendarDetailsActivity.this.mapContainer.setVisibility(View.GONE);
                    CommonUtilities.logException(context, e);
                }

            }
        }
    }
}
