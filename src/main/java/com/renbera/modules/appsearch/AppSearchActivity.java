/*
 * Searches for apps on a server, either by the text typed into the search field or by the device's
 * current coordinates, and lists the matches in a one-column list. Typing is debounced through a
 * Timer that calls performSearch, and the near-me button calls searchByLocation. Both start an
 * AppSearchRetriever task, which posts an encrypted JSON payload and parses the "results" array
 * into AppObjects. Its onPostExecute sets the shared resultsFound flag and swaps the adapter's
 * list, and the adapter reads that flag to choose between result rows and a single no-results row.
 * Tapping a row stores that app on the application object and starts Main; onCreate first clears
 * any previously selected app, profile and notification state.
 */
package com.renbera.modules.appsearch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.Main;
import com.renbera.general.R;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.helpers.EncryptionUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App Search Screen Activity
 */
public class AppSearchActivity extends Activity {

    /**
     * Holds the pending debounced search; it is replaced on each qualifying text change, so only
     * the last edit within the delay triggers a request.
     */
    Timer searchTimer;
    RecyclerView resultsList;
    EditText searchField;
    TextView nearMeButton;
    private AppSearchResultListAdapter adapter;
    /**
     * The list the adapter starts with; it is replaced, not cleared, when the text becomes shorter
     * than two characters.
     */
    ArrayList<AppObject> appList;
    ActivityMonitor activityMonitor;
    /**
     * Set from ActivityMonitor on each near-me click; searchByLocation reads it directly, so it
     * must be non-null before that call.
     */
    private Location currentLocation;

    /**
     * Request code identifying the location permission request made in onStart.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Shared with the adapter: true shows one row per result, so an empty list shows nothing;
     * false shows a single no-results row. It is set by onPostExecute and reset to true when the
     * text is shortened.
     */
    Boolean resultsFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_search_activity);

        //search field
        this.resultsFound = true;
        searchField = (EditText) findViewById(R.id.app_search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String searchValue = s.toString();
                //search 500ms after the last change, restarting the delay on each change
                if (s.toString().length() >= 2) {
                    // Cancelling discards the earlier scheduled search, so a request is not sent
                    // for text the user has already changed.
                    if (searchTimer != null) {
                        searchTimer.cancel();
                    }
                    // A fresh Timer is needed because a cancelled Timer throws
                    // IllegalStateException on any further schedule call.
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer's background thread, not the UI thread.
                            performSearch(searchValue);
                        }
                    }, 500);
                } else {
                    // Shorter text cancels a pending search and clears the list. resultsFound is
                    // reset to true so the empty list shows no rows, instead of the no-results row.
                    if (searchTimer != null) {
                        searchTimer.cancel();
                    }
                    resultsFound = true;
                    appList = new ArrayList<AppObject>();
                    // The adapter's list reference is swapped directly, so notifyDataSetChanged
                    // must follow for the RecyclerView to redraw.
                    adapter.searchResults = appList;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        //results list
        this.resultsList = (RecyclerView) findViewById(R.id.app_search_results);
        this.resultsList.setClickable(true);

        //app list
        this.appList = new ArrayList<AppObject>();
        // A span count of 1 lays the rows out as a single column.
        resultsList.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new AppSearchResultListAdapter(this, appList);
        resultsList.setAdapter(adapter);

        //hide the keyboard when the results are touched
        resultsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the touch to the RecyclerView, so scrolling and row
                // clicks still work after the keyboard is hidden.
                return false;
            }
        });


        activityMonitor = new ActivityMonitor(this.getApplicationContext());
        //near me button
        nearMeButton = (TextView) findViewById(R.id.app_search_nearby_button);
        nearMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location is read at click time; when it is null the click does nothing, with
                // no search and no message.
                currentLocation = activityMonitor.getLocation();
                if (currentLocation != null) {
                    searchByLocation();
                }
            }
        });


        //nullify all app and user data
        ApplicationHandler appHandler = (ApplicationHandler)getApplicationContext();
        // Notifications are unregistered for the previous app before the current app is set to
        // null, because gcmUnregistration needs that app object.
        appHandler.setActiveModuleId("");
        if (appHandler.getCurrentApp() != null) {
            appHandler.gcmUnregistration(appHandler.getCurrentApp());
            appHandler.setCurrentApp(null);
            appHandler.setProfile(null);
            appHandler.setProfileRetrieved(false);
            appHandler.setHasUnreadNotifications(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        //set video
        final VideoView videoBackground = (VideoView)findViewById(R.id.app_search_video_background);

        // The URI addresses a raw resource of this package by its resource id.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.app_search_background);
        videoBackground.setVideoURI(video);
        videoBackground.start();
        // Restarting on completion makes the background video loop.
        videoBackground.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoBackground.start();
            }
        });

        // The video view is set up again on each resume, so the controls are brought in front of
        // it each time to stay visible and touchable.
        searchField.bringToFront();
        resultsList.bringToFront();
        nearMeButton.bringToFront();

    }

    @Override
    protected void onStart() {
        super.onStart();

        //check for location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //if not granted, request
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_LOCATION);

        }
    }

    /**
     * Peform a search
     * @param searchVal - search field value
     */
    private void performSearch(String searchVal) {
        // Text searches pass null coordinates and false, so doInBackground sends only the query.
        AppSearchRetriever search = new AppSearchRetriever(searchVal, null, null, false, this);
        search.execute();
    }

    /**
     * Location based search
     */
    private void searchByLocation() {
        // Coordinates are sent as their decimal string form, e.g. 51.5 becomes "51.5".
        String latitude = Double.valueOf(currentLocation.getLatitude()).toString();
        String longitude = Double.valueOf(currentLocation.getLongitude()).toString();
        // The null query is not sent; doInBackground puts an empty "query" for location searches.
        AppSearchRetriever search = new AppSearchRetriever(null, latitude, longitude, true, this);
        search.execute();
    }

    /**
     * hide keyboard on click outside
     */
    private void hideKeyboard() {
        // Only when a view has focus:
        View view = this.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so the method
        // does nothing.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // Clearing focus after hiding keeps the field from showing as focused once the
            // keyboard is gone.
            getCurrentFocus().clearFocus();
        }
    }

    /**
     * Adapter for the app search results list
     */
    private class AppSearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list currently displayed; afterTextChanged, onPostExecute and a row tap each replace
         * it.
         */
        ArrayList<AppObject> searchResults;
        Context context;
        /**
         * Set when a row is tapped; every row bound afterwards shows "Loading..." instead of its
         * subtitle and distance.
         */
        Boolean isLoading;

        /**
         * Constructor
         * @param context - view context
         * @param items - search results
         */
        AppSearchResultListAdapter(Context context, ArrayList<AppObject> items) {
            this.searchResults = items;
            this.context = context;
            this.isLoading = false;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on the outer resultsFound flag, not on position: 0 is a result
            // row, 1 is the no-results row.
            return resultsFound ? 0 : 1;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RecyclerView.ViewHolder vh = null;

            switch (viewType) {
                case 0:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_search_result_row, null);
                    vh = new CustomViewHolder(v);
                    break;
                case 1:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_search_no_result_row, null);
                    vh = new NoResultsViewHolder(v);
                    break;
            }
            // Only types 0 and 1 come from getItemViewType; any other value would return null.
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genHolder, final int i) {
            switch (genHolder.getItemViewType()) {
                case 0:
                    final CustomViewHolder holder = (CustomViewHolder) genHolder;
                    // The position indexes searchResults, which is valid because getItemCount
                    // returns that list's size whenever resultsFound is true.
                    final AppObject app = searchResults.get(i);
                    holder.title.setText(app.getAppName());

                    //set the icon
                    if (app.getAppImage() != null) {
                        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                        // Images are cached in memory and on disk, so rebinding a row reuses the
                        // loaded icon, and no placeholder is shown while it loads.
                        imageLoader.displayImage(app.getAppImage(), holder.appIcon, new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisc(true)
                                .showImageOnLoading(null)
                                .build());
                    }

                    // In the loading state the distance view is not updated and keeps whatever it
                    // showed before.
                    if (isLoading) {
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.subtitle.setText("Loading...");
                    } else {

                        //show the subtitle (if any)
                        if (app.getAppSubtitle() != null) {
                            holder.subtitle.setVisibility(View.VISIBLE);
                            holder.subtitle.setText(app.getAppSubtitle());
                        } else {
                            holder.subtitle.setVisibility(View.GONE);
                        }

                        //show the distance (if any)
                        if (app.getDistance() != null) {
                            holder.distance.setVisibility(View.VISIBLE);
                            holder.distance.setText(app.getDistance());
                        } else {
                            holder.distance.setVisibility(View.GONE);
                        }
                    }

                    //listener
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On tap the list collapses to the chosen app with a "Loading..."
                            // subtitle, and input is disabled before switching screens.
                            isLoading = true;
                            searchResults = new ArrayList<AppObject>();
                            searchResults.add(app);
                            adapter.notifyDataSetChanged();

                            resultsList.setClickable(false);
                            searchField.setEnabled(false);

                            hideKeyboard();

                            ApplicationHandler appHandler = (ApplicationHandler)context.getApplicationContext();
                            // The chosen app is stored on the application object, where it stays
                            // as the current app once this screen finishes.
                            appHandler.setCurrentApp(app);

                            Intent initIntent = new Intent(context, Main.class);
                            // CLEAR_TOP with NEW_TASK brings up Main with any activities above it
                            // removed, and the "load_app" extra is set to true; finish then
                            // removes this screen.
                            initIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            initIntent.putExtra("load_app", true);
                            startActivity(initIntent);
                            finish();
                        }
                    });
                    break;
                // The no-results row needs no binding; its texts come from the inflated layout.
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Example: resultsFound false gives a count of 1, one no-results row whatever the list
            // holds; true with three apps gives 3.
            return resultsFound ? searchResults.size() : 1;
        }

        /**
         * No results cell
         */
        class NoResultsViewHolder extends RecyclerView.ViewHolder {

            TextView title;
            TextView subtitle;

            /**
             * Looks up the two texts of the no-results layout once per inflated row.
             */
            NoResultsViewHolder(View itemView) {
                super(itemView);
                title = (TextView)itemView.findViewById(R.id.search_no_results_text);
                subtitle = (TextView)itemView.findViewById(R.id.search_no_results_subtext);
            }
        }

        /**
         * App cell
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            ImageView appIcon;
            TextView title;
            TextView subtitle;
            TextView distance;

            /**
             * Looks up each row's views once at inflation, so binding only sets their values.
             */
            CustomViewHolder(View v) {
                super(v);
                this.appIcon = (ImageView)v.findViewById(R.id.app_search_app_icon);
                this.title = (TextView)v.findViewById(R.id.app_search_title);
                this.subtitle = (TextView)v.findViewById(R.id.app_search_subtitle);
                this.distance = (TextView)v.findViewById(R.id.app_search_distance);
            }
        }
    }

    /**
     * AsyncTask for retrieving app search results
     */
    private class AppSearchRetriever extends AsyncTask<String,Void,String> {

        /**
         * Stays null until a response arrives; onPostExecute treats null as an empty result.
         */
        ArrayList<AppObject> searchResults;
        Context context;
        String url;
        String searchVal;
        Boolean isLocationSearch;
        String latitude;
        String longitude;

        AppSearchRetriever(String searchVal, String latitude, String longitude, boolean isLocationSearch, Context context) {
            this.context = context;
            // The fixed path is appended directly to the base URL, so that URL has to end with a
            // path separator.
            this.url = CommonUtilities.getBaseUrl(context) + "api/v1/system/setup";
            this.searchVal = searchVal;
            this.latitude = latitude;
            this.longitude = longitude;
            this.isLocationSearch = isLocationSearch;
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;

            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost requestMethod = new HttpPost(this.url);

                //use JSON
                JSONObject jsonValues = new JSONObject();
                // Location searches send lat, lng and an empty query, and text searches send only
                // the query; both add the package name below.
                if (isLocationSearch) {
                    jsonValues.put("lat", this.latitude);
                    jsonValues.put("lng", this.longitude);
                    jsonValues.put("query", "");
                } else {
                    jsonValues.put("query", searchVal);
                }
                jsonValues.put("package_name", context.getPackageName());
                EncryptionUtility eu = EncryptionUtility.getInstance(context);
                // The whole JSON text is encrypted and sent as a single multipart text field named
                // "encrypted_payload".
                String encValues = eu.encryptData(jsonValues.toString());

                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntityBuilder.addTextBody("encrypted_payload", encValues);
                HttpEntity httpEntity = multipartEntityBuilder.build();
                requestMethod.setEntity(httpEntity);

                HttpResponse httpResponse = client.execute(requestMethod);
                HttpEntity resEntity = httpResponse.getEntity();

                // Creating the list before reading means any response that arrives, even without
                // "results", yields an empty list rather than null.
                this.searchResults = new ArrayList<AppObject>();

                // The body is read unless the response declares it empty; an unknown length (-1,
                // e.g. chunked) is read too. An empty body leaves searchResults as the empty list
                // created above, which shows as no results.
                if (resEntity != null && resEntity.getContentLength() != 0) {
                    StringBuilder out = new StringBuilder();
                    try {
                        // Lines are joined without separators, which a JSON body tolerates.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent()), 65728);
                        String line;
                        while ((line = reader.readLine()) != null) {
                            out.append(line);
                        }

                        ArrayList<AppObject> resultsArray = new ArrayList<AppObject>();
                        // Each entry must carry app_id, api_key and title; getString throws when
                        // one is absent, and the catch below logs it.
                        JSONObject jsonObject = new JSONObject(out.toString());
                        if (jsonObject.has("results")) {
                            JSONArray resultSet = jsonObject.getJSONArray("results");
                            for (int j = 0; j < resultSet.length(); j++) {
                                JSONObject resObject = (JSONObject)resultSet.get(j);

                                AppObject app = new AppObject();
                                app.setAppId(resObject.getString("app_id"));
                                app.setApiKey(resObject.getString("api_key"));
                                app.setAppName(resObject.getString("title"));

                                // Subtitle and icon are skipped when missing or when they hold the
                                // string "null" in any letter case.
                                if (resObject.has("subtitle") && !resObject.getString("subtitle").equalsIgnoreCase("null")) {
                                    app.setAppSubtitle(resObject.getString("subtitle"));
                                }

                                if (resObject.has("icon") && !resObject.getString("icon").equalsIgnoreCase("null")) {
                                    app.setAppImage(resObject.getString("icon"));
                                }

                                // When present, "standalone" must be an object containing
                                // package_name.
                                if (resObject.has("standalone")) {
                                    JSONObject bundleNode = resObject.getJSONObject("standalone");
                                    app.setPackageId(bundleNode.getString("package_name"));
                                }

                                if (resObject.has("distance") && !resObject.isNull("distance")) {
                                    // getString converts numbers to text, so a distance of 2.5 is
                                    // shown as "2.5".
                                    app.setDistance(resObject.getString("distance"));
                                }

                                // A missing or JSON-null listing_only counts as false.
                                if (resObject.has("listing_only") && !resObject.isNull("listing_only")) {
                                    app.setListingOnly(resObject.getBoolean("listing_only"));
                                } else {
                                    app.setListingOnly(false);
                                }

                                resultsArray.add(app);
                            }

                            // Assigned only after every entry parses, so a failure partway through
                            // leaves the empty list and drops any partial results.
                            this.searchResults = resultsArray;
                        }
                    } catch (Exception e) {
                        // Read and parse errors are handled here, so the entity is still consumed
                        // afterwards.
                        CommonUtilities.logException(this.context, e);
                    }
                    // Consuming the content releases the underlying connection.
                    resEntity.consumeContent();
                }

                // Each task creates its own client, so shutting its connection manager down closes
                // only this request's connections.
                client.getConnectionManager().shutdown();

            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
                CommonUtilities.logException(this.context, e);
            } catch (JSONException e) {
                CommonUtilities.logException(this.context, e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            //request failed before any results were set
            if (searchResults == null) {
                // Example: a failed request leaves null, which becomes an empty list, so
                // resultsFound turns false and the no-results row appears.
                searchResults = new ArrayList<AppObject>();
            }

            // Example: zero apps gives false and one no-results row; four apps gives true and four
            // result rows.
            resultsFound = searchResults.size() > 0;
            adapter.searchResults = searchResults;
            adapter.notifyDataSetChanged();

            //dismiss the keyboard
            if (isLocationSearch) { //location search
                hideKeyboard();
            }
        }
    }

}
