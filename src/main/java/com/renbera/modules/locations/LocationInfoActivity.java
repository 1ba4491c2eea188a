/*
 * Shows a set of locations as markers on a Google map, with a list dialog and a refresh button as
 * other ways to reach them. onCreate starts a background LocationInfoRetriever on the config URL
 * and asks for the map at the same time. Whichever of the two finishes second leads to
 * buildScreen, which draws the markers and fits the camera to them. The retriever parses the
 * result.items array of the fetched JSON into LocationDetails and hands them to locationsReceived
 * on the UI thread, which replaces allLocations. Clicking a marker's info window or a list entry
 * opens LocationDetailActivity for that location.
 */
package com.renbera.modules.locations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main activity for "Locations" modules.
 * This activity retrieves the list of locations from a configurable json source.
 */
public class LocationInfoActivity extends A3BannerNotificationActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Intent extra keys read from the extras bundle in onCreate; the config URL drives the first
     * load and the refresh URL drives every later refresh.
     */
    public static final String LOCATION_CONFIG_URL = "com.renbera.modules.locationinfo.configurl";
    public static final String LOCATION_REFRESH_URL = "com.renbera.modules.locationinfo.refreshurl";

    /**
     * Current locations in JSON order; replaced as a whole by locationsReceived and read by the
     * map, the list dialog and the marker lookup, all on the UI thread.
     */
    private ArrayList<LocationDetails> allLocations;
    private String refreshUrl;
    private MapFragment mapFragment;
    /**
     * Null until onMapReady; buildScreen skips all map work while it is null.
     */
    private GoogleMap map;
    // Specifies if we have timed out during the data retrieval process.
    private boolean timedOut = false;
    /**
     * Replaced on each load; buildScreen or the timeout branch of locationsReceived dismisses the
     * latest one.
     */
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_overview_activity);

        RelativeLayout header = (RelativeLayout) findViewById(R.id.location_overview_header);
        if (header != null) {
            // The header takes the dark accent colour from configuration; Color.parseColor throws
            // if that value is not a colour string it can parse.
            header.setBackgroundColor(Color.parseColor(ConfigurationManager.getInstance(this).getHomeInfo().getDark_accent_color()));
        }
        // Show loading.
        this.dialog = ProgressDialog.show(this, "", "Loading...", true, false);

        allLocations = new ArrayList<LocationDetails>();

        // getExtras returns null when the intent carries no extras, and the getString calls below
        // would then throw, so this activity must be started with its extras set.
        Bundle bundle = getIntent().getExtras();
        // Retrieve the Locations data.
        LocationInfoRetriever retriever = new LocationInfoRetriever(bundle.getString(LOCATION_CONFIG_URL));
        // Kept for refreshData; the first load uses the config URL instead.
        refreshUrl = bundle.getString(LOCATION_REFRESH_URL);

        TextView titleView = (TextView)findViewById(R.id.locations_title);
        titleView.setText(bundle.getString("com.aware3.module.title"));

        // The fetch starts before the map is requested. If the data arrives before onMapReady,
        // buildScreen skips the markers and onMapReady draws them.
        retriever.execute();

        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.location_overview_map));
        mapFragment.getMapAsync(this);
        setupListButton(this);
        setupRefreshButton(this);
    }

    /**
     * Runs on the UI thread from onPostExecute. The list is cleared in both branches, so after a
     * timeout the list dialog offers only Cancel. On success the progress dialog is left for
     * buildScreen to dismiss.
     */
    private void locationsReceived(ArrayList<LocationDetails> retrievedLocations) {
        allLocations.clear();
        if (!timedOut) {
            allLocations.addAll(retrievedLocations);

            buildScreen();
        }
        else {
            // Dismiss progress indicator.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("We're having trouble connecting. Please try again later.");
            builder.setCancelable(true);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Each press starts a new retriever and shows a new progress dialog; a second refresh can
     * start while one is running, and whichever finishes last sets the list.
     */
    public void refreshData() {
        this.dialog = ProgressDialog.show(this, "", "Loading...", true, false);

        LocationInfoRetriever retriever = new LocationInfoRetriever(refreshUrl);
        retriever.execute();
    }

    /**
     * Called from locationsReceived and from onMapReady, so markers appear whichever of the fetch
     * and the map is ready second. map.clear removes old markers before the current list is added,
     * so a refresh does not stack duplicate markers.
     */
    private void buildScreen() {
        // Add all locations to the map.

        if (map != null) {
            map.clear();
            map.setOnInfoWindowClickListener(this);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            for (LocationDetails details : allLocations) {
                map.addMarker(new MarkerOptions().position(new LatLng(details.getAddressLatitude(), details.getAddressLongitude())).title(details.getTitle()));
            }
            // The camera fit waits for a global layout because newLatLngBounds with padding needs
            // the map view to have a size. The listener removes itself after its first run, and
            // dispatchOnGlobalLayout below runs it at once when layout is already done.
            if (mapFragment.getView().getViewTreeObserver().isAlive()) {
                mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        // Ensure that all locations are in view.
                        for (LocationDetails details : allLocations) {
                            LatLng pos = new LatLng(details.getAddressLatitude(), details.getAddressLongitude());
                            builder.include(pos);
                        }
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        // Padding is 30 density-independent pixels converted to pixels; for
                        // example, density 2.0 gives 60 px around the bounds.
                        int padding = (int) (30 * metrics.density);
                        // Bounds cannot be built without at least one point.
                        if (!allLocations.isEmpty()) {
                            LatLngBounds bounds = builder.build();
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                        }
                        mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                mapFragment.getView().getViewTreeObserver().dispatchOnGlobalLayout();
            }
        }
        // Dismiss progress indicator.
        if (dialog.isShowing()) {
            // The dialog is dismissed even when map is still null, because onMapReady will draw
            // the markers later.
            dialog.dismiss();
        }
    }

    private void setupListButton(final Activity activity) {
        ImageView listIcon = (ImageView) findViewById(R.id.location_list_button);

        listIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Create an array of strings to show in the dialog
                String[] options = new String[allLocations.size() + 1];
                // Options hold every title in list order plus a trailing Cancel entry; with 3
                // locations there are 4 options and index 3 is Cancel, which showLocation depends
                // on.
                for (int i = 0; i < allLocations.size(); i++) {
                    options[i] = allLocations.get(i).getTitle();
                }
                options[allLocations.size()] = "Cancel";

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Select a Location")
                        .setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showLocation(dialog, which);
                            }
                        });
                // Create and show dialog
                final AlertDialog listDialog = builder.create();
                listDialog.show();

            }

        });

    }

    private void setupRefreshButton(final Activity activity) {
        ImageView refreshIcon = (ImageView) findViewById(R.id.location_refresh_button);

        refreshIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                refreshData();
            }

        });

    }

    /**
     * Handles the click event when a location name item in the list dialog from the location overview activity is clicked.
     *
     * @param dialog
     * @param which
     */
    private void showLocation(DialogInterface dialog, int which) {
        // which equals allLocations.size() only for the trailing Cancel entry; every other index
        // maps to the same position in allLocations.
        if (which == allLocations.size()) {
            dialog.dismiss();
        }
        else {
            LocationDetails selectedLocation = allLocations.get(which);
            showDetailsScreen(selectedLocation);
        }

    }

    /**
     * Move to the display of details for the specified LocationDetails object.
     *
     * @param details
     */
    private void showDetailsScreen(LocationDetails details) {
        // The application context is used only to name the target class; startActivity is called
        // on this activity.
        Intent intent = new Intent().setClass(getApplicationContext(), LocationDetailActivity.class);
        intent.putExtra(LocationDetailActivity.LOCATION_DETAILS_OBJECT, details);
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // When the locations arrived first, their markers are drawn now.
        map = googleMap;
        // An empty list here means the fetch is still running or returned nothing; in the first
        // case locationsReceived will call buildScreen itself, since map is now set.
        if (!allLocations.isEmpty()) {
            buildScreen();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers carry only a title and a position, so the location is found by exact latitude
        // and longitude equality. The first match wins, and if none matches, an empty
        // LocationDetails is opened.
        LocationDetails selectedLocation = new LocationDetails();
        for (LocationDetails details : allLocations) {
            if (details.getAddressLatitude() == marker.getPosition().latitude && details.getAddressLongitude() == marker.getPosition().longitude) {
                selectedLocation = details;
                break;
            }
        }

        showDetailsScreen(selectedLocation);
    }

    //An asynctask for retrieving Location information in the background
    private class LocationInfoRetriever extends AsyncTask<String, Void, String> {

        /**
         * Null when the given URL string could not be parsed; doInBackground then returns early.
         */
        URL url;
        /**
         * Filled on the background thread and handed to the UI thread in onPostExecute; each task
         * instance runs once, so the list starts empty.
         */
        ArrayList<LocationDetails> retrievedLocations = new ArrayList<LocationDetails>();

        LocationInfoRetriever(String configUrl) {
            try {
                url = new URL(configUrl);
            } catch (MalformedURLException e) {
                CommonUtilities.logException(context, e);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Reset on every run, before the URL check, so an earlier timeout does not carry over
            // to this load.
            timedOut = false;
            String json = null;
            // A missing or malformed URL (logged by the constructor) ends like a failed fetch.
            if (url == null) {
                return null;
            }
            // Milliseconds, used both for connecting and for each read.
            int CONNECTION_TIMEOUT = 10000;
            URLConnection conn;
            
            try {
                conn = url.openConnection();
                // Set connection parameters.
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);
                InputStream in = new BufferedInputStream(conn.getInputStream());
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    // A buffer of 8 chars; lines are rejoined with a newline, so the JSON text
                    // keeps its line breaks.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");

                    }
                    json = sb.toString();
                } catch (IOException e) {
                    CommonUtilities.logException(context, e);
                }
            } catch (SocketTimeoutException ste) {
                // Only a timeout while connecting or opening the stream lands here. A timeout
                // inside readLine is caught by the inner IOException handler and logged, which
                // leaves timedOut false.
                timedOut = true;
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
            }

            if (json != null) {
                JSONObject locationinfo;
                try {
                    // Expects an object holding a result object with an items array. A missing key
                    // throws JSONException, which is logged, and any locations parsed before it
                    // stay in the list.
                    locationinfo = new JSONObject(json).getJSONObject("result");
                    if (locationinfo != null) {
                        JSONArray locations = locationinfo.getJSONArray("items");
                        for (int i = 0; i < locations.length(); ++i) {
                            JSONObject raw = locations.getJSONObject(i);
                            LocationDetails details = new LocationDetails();
                            details.populateFromRaw(raw);

                            retrievedLocations.add(details);

                        }
                    }
                } catch (JSONException e) {
                    CommonUtilities.logException(context, e);
                }

            }

            // The return value is unused; results travel through retrievedLocations and timedOut.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, with whatever was parsed, possibly
            // nothing.
            locationsReceived(retrievedLocations);
        }
    }

}
