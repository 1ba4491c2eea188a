/*
 * Boot activity that works out which app to load for this install and then opens its home screen,
 * listing screen or a blocking dialog. onCreate stores any notification extras. A "load_app"
 * launch then goes straight to retrieveSetup; any other launch shows the boot screen and calls
 * checkForLoadedApp. That method either reuses the application's current app, runs an IP lookup
 * followed by a graph request, or posts an encrypted setup search for this package name.
 * retrieveSetup sends listing-only apps to OrganizationRetriever and all others to the
 * configuration fetch, whose callback runs checkAppStatus and then checkVersionNumber.
 * setupConfigurationManager must run before fullSetupCall, because it creates the manager and
 * callback that fullSetupCall uses.
 */
package com.renbera.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationFetchCompletion;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.model.ListingOnly;
import com.renbera.helpers.DotVersion;
import com.renbera.helpers.EncryptionUtility;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.appsearch.AppSearchActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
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

public class Main extends Activity {

    /**
     * Dialog ids passed to showDialog and matched by the switch in onCreateDialog; the values only
     * need to differ from one another.
     */
    public static final int DIALOG_INTERNET_ERROR = 561;
    public static final int DIALOG_INTERNET_LOADING = 314;
    public static final int APP_STATUS_TRIGGERED = 1;
    public static final int APP_UPDATE_NEEDED = 2;

    /**
     * Static, so every Main instance shares it; setVersionCodes fills it from the package info,
     * and it stays null if that lookup never succeeds.
     */
    public static Integer VERSION_CODE;
    public static String VERSION_NAME;

    /**
     * Written by IpAddressRetriever on its background thread and read afterwards on the UI thread;
     * it is null when the lookup failed, which sends the boot to app search.
     */
    private String ipAddress;

    /**
     * Both are created by setupConfigurationManager; fullSetupCall hands the callback to this
     * manager's fetchConfiguration.
     */
    private ConfigurationManager configurationManager;
    private ConfigurationFetchCompletion configurationFetchCompletion;

    /**
     * Filled only by setVersionCodes; checkForLoadedApp matches it, and the update dialog builds
     * its store link from it.
     */
    public String packageName;

    /**
     * Push data taken from the launch intent; checkVersionNumber forwards it to the home screen
     * only when both the id and the text are non-null.
     */
    public String push_message_id;
    public String push_message_text;
    public String initial_module_id;

    //
    //region Bootstrap
    //

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        // Get Extras
        Intent launchIntent = getIntent();
        // Each extra is read only when present, so absent extras leave the fields null, which is
        // what checkVersionNumber tests.
        if(launchIntent.hasExtra("notification_id")) {
            push_message_id = launchIntent.getStringExtra("notification_id");
        }

        if(launchIntent.hasExtra("notification_message")) {
            push_message_text = launchIntent.getStringExtra("notification_message");
        }

        if(launchIntent.hasExtra("notification_module_id")) {
            initial_module_id = launchIntent.getStringExtra("notification_module_id");
        }

        // Intent Handler
        if(launchIntent.hasExtra("load_app")){
            // A "load_app" launch skips the boot screen. It relies on the
            // application already holding a current app, because retrieveSetup reads isListingOnly
            // on it without a null check.
            setVersionCodes();
            setupConfigurationManager();
            // The cast requires the application object to be an ApplicationHandler;
            // checkForLoadedApp and the retrievers make the same assumption.
            ApplicationHandler mainApplication = (ApplicationHandler)Main.this.getApplicationContext();
            retrieveSetup(mainApplication.getCurrentApp());
        } else {
            setVersionCodes();
            showLoadingScreen();
        }

        super.onCreate(savedInstanceState);
	}

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }



    //
    //endregion
    //

    //
    //region Version Code
    //

    private void setVersionCodes() {
        // A NameNotFoundException is only logged, so VERSION_CODE, VERSION_NAME and packageName
        // keep their earlier values, or null on a first run.
        try {
            PackageManager pm = getPackageManager();

            if (pm != null) {
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);

                // The int version code is autoboxed into the static Integer.
                VERSION_CODE = packageInfo.versionCode;
                VERSION_NAME = packageInfo.versionName;

                packageName = getPackageName();
            }
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtilities.logException(this, e);
        }
    }

    //
    //endregion
    //

    //
    //region Loading Certain Elements
    //

    private void showLoadingScreen() {
        // The layout has to be set first, because setVersionFooter and showDevelopmentBannerIfDev
        // find their views by id in it.
        setContentView(R.layout.bootscreen_layout);

        setVersionFooter();
        showDevelopmentBannerIfDev();

        checkForLoadedApp();
    }

    private void setVersionFooter() {
        try {

            // The same literal is the current version in checkVersionNumber, so the footer and the
            // update check both use it.
            DotVersion currentVersion = new DotVersion("25.12.0");

            TextView versionField = (TextView)findViewById(R.id.poweredByVersion);

            // If getVersion yields "25.12.0", the footer reads the powered-by text, two spaces, a
            // bullet and then "25.12.0"; an empty version leaves only the powered-by text.
            if(!currentVersion.getVersion().equals("")) {
                versionField.setText(getString(R.string.poweredByAware3NoVersion) + "  \u2022 " + currentVersion.getVersion());
            } else {
                versionField.setText(getString(R.string.poweredByAware3NoVersion));
            }
        } catch (Exception e) {
            // Any failure while building the footer is logged and the boot continues without it.
            CommonUtilities.logException(this, e);
        }
    }

    private void showDevelopmentBannerIfDev() {
        // The banner views are made visible only when the inDev boolean resource is true;
        // otherwise they keep the visibility set in the layout.
        boolean isDevelopment = getResources().getBoolean(R.bool.inDev);
        if (isDevelopment) {
            View developmentBannerBG = findViewById(R.id.developmentBannerBG);
            TextView developmentBannerTop = (TextView) findViewById(R.id.developmentBannerTop);
            TextView developmentBannerBottom = (TextView) findViewById(R.id.developmentBannerBottom);

            // Enable the development banner
            developmentBannerBG.setVisibility(View.VISIBLE);
            developmentBannerTop.setVisibility(View.VISIBLE);
            developmentBannerBottom.setVisibility(View.VISIBLE);
        }
    }

    private void checkForLoadedApp() {
        setupConfigurationManager();

        ApplicationHandler mainApplication = (ApplicationHandler)getApplication();

        // This uses contains rather than equals, so any package name holding that substring takes
        // the path that reuses the current app or starts the IP lookup. Every other package
        // searches the setup API by its own name.
        if ((packageName.contains("com.aware3.universal"))) {
            if (mainApplication.getCurrentApp() != null) {
                retrieveSetup(mainApplication.getCurrentApp());
            } else {
                retrieveIpAddress();
            }
        } else {
            // Call App Retriever
            AppSearchRetriever appSearchRetriever = new AppSearchRetriever(packageName, Main.this);
            appSearchRetriever.execute();
        }
    }

    //
    //endregion
    //

    //
    //region Configuration Manager
    //
    private void setupConfigurationManager() {
        // The returned instance is not kept; the retriever tasks obtain it again through the same
        // getInstance call with a context.
        EncryptionUtility.getInstance(getApplicationContext());
        // A new manager is built on each call, while the fetch callbacks read home info through
        // ConfigurationManager.getInstance instead of this field.
        configurationManager = new ConfigurationManager(getApplicationContext());

        // Add Configuration Fetch Completion listener
        final Activity main = this;
        // Success goes on to checkAppStatus, and so does a failed fetch while home info from an
        // earlier start is stored; with none, it shows the connection error, whose OK closes this
        // screen.
        configurationFetchCompletion = new ConfigurationFetchCompletion() {
            @Override
            public void configurationFetchSuccessful() {
                checkAppStatus();
            }

            @Override
            public void configurationFetchFailed() {
                if (ConfigurationManager.getInstance(main).getHomeInfo() != null) {
                    checkAppStatus();
                } else {
                    showDialog(DIALOG_INTERNET_ERROR);
                }
            }

            @Override
            public void configurationFetchPresentDialog(int dialogId) {
                try {
                    // dismissDialog throws IllegalArgumentException for an id that showDialog
                    // never created; catching it lets the fetch ask for a dismissal whether or not
                    // that dialog was shown.
                    dismissDialog(dialogId);
                } catch (IllegalArgumentException e) {
                    CommonUtilities.logException(main, e);
                }
            }
        };
    }

    //
    //endregion
    //

    //
    //region App Search
    //
    private void showAppSearch() {
        // The Timer fires once after 3000 ms, which is 3 seconds, and runs the task on its own
        // thread, so the boot screen stays up until the search screen starts.
        final Timer startTimer = new Timer();
        final Main currentActivity = this;
        startTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent appSearchIntent = new Intent(currentActivity, AppSearchActivity.class);
                // CLEAR_TOP together with NEW_TASK lets the search activity start from the timer
                // task's context and clears any copy of it already in the task.
                appSearchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appSearchIntent);
            }
        }, 3000);
    }
    
    //
    //endregion
    //

    //
    //region Setup Call and Methods
    //
    private void retrieveSetup(AppObject mainApp) {
        // The listing-only flag picks the route: such apps load only organization details, and all
        // others load the full configuration.
        if (mainApp.isListingOnly()) {
            listingOnlySetup(mainApp);
        } else {
            fullSetupCall(mainApp);
        }
    }

    private void listingOnlySetup(AppObject mainApp) {
        OrganizationRetriever organizationRetriever = new OrganizationRetriever(mainApp.getAppId(), this);
        organizationRetriever.execute();
    }

    private void fullSetupCall(AppObject mainApp) {
        // The loading dialog appears before the fetch starts; the callback's
        // configurationFetchPresentDialog can dismiss it by id.
        showDialog(DIALOG_INTERNET_LOADING);

        // Fetch the configuration
        configurationManager.fetchConfiguration(configurationFetchCompletion);

        // After 15000 ms the timer thread calls setupTimedOut, whatever state the fetch is in.
        final Timer startTimer = new Timer();
        startTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setupTimedOut();
            }
        }, 15000);
    }

    private Runnable retryRunnable = new Runnable() {
        public void run() {
        }
    };

    private void setupTimedOut() {
        // Timer tasks run off the main thread, so the runnable is posted to the UI thread rather
        // than run in place.
        runOnUiThread(retryRunnable);
    }

    private void gcmRegistration() {
        ApplicationHandler applicationHandler = (ApplicationHandler)getApplication();
        // The returned status string is compared with the handler's constants. Registration is
        // requested when the status equals GCM_IS_NULL or GCM_IS_REGISTERED, and skipped for any
        // other value.
        String gcmIsRegistered = applicationHandler.gcmIsRegistered();

        if(gcmIsRegistered.equals(ApplicationHandler.GCM_IS_NULL)|| gcmIsRegistered.equals(ApplicationHandler.GCM_IS_REGISTERED)) {
            // Register for GCM
            applicationHandler.gcmRegistration();
        }
    }
    
    //
    //endregion
    //

    //
    //region App Status
    //
    private void checkAppStatus() {
        HomeInfo homeInfo = ConfigurationManager.getInstance(this).getHomeInfo();
        String prefAppStatus = null;

        // The home info and its status may both be absent, for example when the configuration
        // carried no info. The null stays in place so the check below treats a missing status the
        // same as an empty one.
        if (homeInfo != null && homeInfo.getPrefAppStatus() != null) {
            prefAppStatus = homeInfo.getPrefAppStatus();
        }

        // Check for enable status returned from call
        if (prefAppStatus == null || prefAppStatus.isEmpty() || prefAppStatus.contentEquals("Empty")) {
            checkVersionNumber();
        } else {
            showDialog(APP_STATUS_TRIGGERED);
        }
    }
    
    //
    //endregion
    //

    //
    //region Check Version Number
    //
    private void checkVersionNumber() {
        Class<?> activityClass = null;
        Intent mainIntent = null;

        // Without home info the method returns without navigating or showing a dialog, so the boot
        // screen stays up.
        if (ConfigurationManager.getInstance(this).getHomeInfo() != null) {
            DotVersion supportedVersion = new DotVersion(ConfigurationManager.getInstance(this).getHomeInfo().getPrefSupportedVersion());
            DotVersion currentVersion = new DotVersion("25.12.0");

            // Only a compareTo result of exactly 1 blocks the app with the update dialog; 0, -1 or
            // any other value goes on to the home screen.
            if (supportedVersion.compareTo(currentVersion) == 1) {
                // The dialog is skipped while the activity is already closing, because its window
                // may no longer be able to host one.
                if (!isFinishing()) {
                    showDialog(APP_UPDATE_NEEDED, null);
                }
            } else {
                // Establish home intent with previous elements
                HomeInfo homeInfo = ConfigurationManager.getInstance(this).getHomeInfo();
                String layoutStyle = homeInfo.getPrefLayoutStyle();

                // "tile" and "tile-full" open HomeActivity; every other style string opens
                // HomeHorizontalActivity.
                if (layoutStyle.equals("tile") || layoutStyle.equals("tile-full")) {
                    activityClass = HomeActivity.class;
                } else {
                    activityClass = HomeHorizontalActivity.class;
                }

                mainIntent = new Intent(this, activityClass);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                // The module id is forwarded only together with the push id and text, so a module
                // id that arrives without them is dropped.
                if(push_message_id != null && push_message_text != null) {
                    // The extras are renamed with a package prefix on the way to the home screen;
                    // the home activities must read these keys.
                    mainIntent.putExtra("com.renbera.push_message_id", push_message_id);
                    mainIntent.putExtra("com.renbera.push_message_text", push_message_text);

                    if(initial_module_id != null) {
                        mainIntent.putExtra("moduleID", initial_module_id);
                    }
                }

                startActivity(mainIntent);
                // The boot screen is done: a later notification tap starts a new Main that passes
                // its message on, and Back from the home screen does not return here.
                finish();

                // Register for GCM
                gcmRegistration();
            }
        }
    }
    
    //
    //endregion
    //

    //
    //region Deep Linking
    //

    // Deep Linking and IP Address
    private void retrieveIpAddress() {
        // The task runs doInBackground on a worker thread and onPostExecute on the UI thread,
        // where it continues to deep linking or app search.
        IpAddressRetriever ipAddressRetriever = new IpAddressRetriever(this);
        ipAddressRetriever.execute();
    }

    private class IpAddressRetriever extends AsyncTask<String, Void, String> {

        Context mContext;
        String url;

        IpAddressRetriever(Context context) {
            mContext = context;
            url = "https://addr-lookup.example/ip/?json";
        }

        @Override
        protected String doInBackground(String... strings) {

            String result = null;

            // The same 10000 ms, or 10 seconds, caps both the connect and the read phase.
            int mTimeoutConnection = 10000;

            try {
                URL retrieveURL = new URL(url);

                URLConnection connection = retrieveURL.openConnection();

                connection.setConnectTimeout(mTimeoutConnection);
                connection.setReadTimeout(mTimeoutConnection);

                InputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with newlines to rebuild the body, which the JSON
                        // parser accepts as whitespace.
                        sb.append(line).append("\n");
                    }
                    result = sb.toString();
                } catch (IOException e) {
                    CommonUtilities.logException(mContext, e);
                }
            } catch (IOException e) {
                CommonUtilities.logException(mContext, e);
            }

            // result is still null after any I/O failure, so parsing is skipped. ipAddress is set
            // only for a non-null "ip" key: {"ip":null} or a body without the key leaves it null.
            if (result != null) {
                try {
                    JSONObject jsonData = new JSONObject(result);

                    if (jsonData.has("ip") && !jsonData.isNull("ip")) {
                        // This writes the outer activity's field from the worker thread; AsyncTask
                        // runs onPostExecute only after doInBackground returns, so the UI thread
                        // sees the value there.
                        ipAddress = jsonData.getString("ip");
                    }
                } catch (JSONException e) {
                    CommonUtilities.logException(mContext, e);
                }
            }

            // The outcome reaches onPostExecute through the ipAddress field, not through this
            // return value.
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (ipAddress != null) {
                // A found address moves on to the graph request; without one, the app search
                // screen opens after its 3-second delay.
                checkDeepLinking();
            } else {
                showAppSearch();
            }

        }
    }

    //
    //endregion
    //

    //
    //region Graph Retriever
    //

    // Deep Linking and IP Address
    private void checkDeepLinking() {
        GraphRetriever graphRetriever = new GraphRetriever(this);
        graphRetriever.execute();
    }

    private class GraphRetriever extends AsyncTask<String, Void, String> {

        Context mContext;
        String url;
        AppObject linkedApp;

        GraphRetriever(Context context) {
            this.mContext = context;

            Calendar mCalendar = new GregorianCalendar();
            TimeZone mTimeZone = mCalendar.getTimeZone();
            // getRawOffset gives milliseconds without daylight saving, converted here to minutes.
            // For example, a zone at UTC-5 gives -18000000 ms, then -18000 s, then -300.
            int mGMTOffset = mTimeZone.getRawOffset() / 1000 / 60;

            // The URL is built in the constructor, on the UI thread, after IpAddressRetriever has
            // set ipAddress; it carries that address, the OS release and the minute offset.
            url = CommonUtilities.getBaseUrl(context) + "api/v1/system/graph?ip=" + ipAddress + "&os=Android&osv=" + Build.VERSION.RELEASE + "&offset=" + mGMTOffset;

        }

        @Override
        protected String doInBackground(String... strings) {

            String result = null;

            int mTimeoutConnection = 10000;

            try {
                URL retrieveURL = new URL(url);

                URLConnection connection = retrieveURL.openConnection();

                connection.setConnectTimeout(mTimeoutConnection);
                connection.setReadTimeout(mTimeoutConnection);

                InputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    result = sb.toString();
                } catch (IOException e) {
                    CommonUtilities.logException(mContext, e);
                }
            } catch (IOException e) {
                CommonUtilities.logException(mContext, e);
            }

            if (result != null) {
                try {
                    JSONObject jsonData = new JSONObject(result);

                    // app_id, api_key and title are read with getString, so a payload missing any
                    // of them throws JSONException, which is logged, and no app is linked.
                    if (jsonData.has("payload") && !jsonData.isNull("payload")) {

                        JSONObject payload = jsonData.getJSONObject("payload");

                        AppObject app = new AppObject();

                        app.setAppId(payload.getString("app_id"));
                        app.setApiKey(payload.getString("api_key"));
                        app.setAppName(payload.getString("title"));

                        if (payload.has("subtitle") && !payload.isNull("subtitle")) {
                            app.setAppSubtitle(payload.getString("subtitle"));
                        }

                        if (payload.has("icon") && !payload.isNull("icon")) {
                            app.setAppImage(payload.getString("icon"));
                        }

                        // This checks only has(), so a null "standalone" makes getJSONObject
                        // throw, and the same catch leaves linkedApp unset.
                        if (payload.has("standalone")) {
                            JSONObject standalone = payload.getJSONObject("standalone");
                            app.setPackageId(standalone.getString("package_name"));
                        }

                        // The app is assigned only after every read succeeds, so a parse failure
                        // part way through never exposes a half-filled app.
                        linkedApp = app;

                    }

                } catch (JSONException e) {
                    CommonUtilities.logException(mContext, e);
                }
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (linkedApp != null) {
                // Stored as the application's current app, which later universal boots and
                // "load_app" launches read instead of repeating the lookup.
                ApplicationHandler applicationHandler = (ApplicationHandler) getApplicationContext();
                applicationHandler.setCurrentApp(linkedApp);

                retrieveSetup(linkedApp);
            } else {
                showAppSearch();
            }
        }

    }

    //
    //endregion
    //

    //
    //region Dialogs
    //

    @Override
	public Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time an id is shown; the activity keeps the
		// returned dialog and reuses it for later showDialog and dismissDialog calls with that id.
		Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		    case DIALOG_INTERNET_ERROR:
	            builder.setTitle("Connection Error");
	            builder.setMessage("Please check your network connection and try again.");
	            // The OK button and cancelling with Back both close the dialog and finish Main,
	            // since the boot cannot continue without configuration.
	            builder.setNegativeButton(R.string.error_ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                     dialog.dismiss();
                         finish();
	                }
	            });
	            builder.setCancelable(true);
	            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                     dialog.dismiss();
                        finish();
	                }
	            });
	            dialog = builder.create();
			    break;
            case DIALOG_INTERNET_LOADING:
                // Created through the same cache as the other dialogs, so the fetch callback's
                // dismissDialog with this id finds it.
                dialog = MyProgressDialog.show(this, "", "", false, false);
                break;
            case APP_STATUS_TRIGGERED:
                builder.setMessage("This app has been disabled. Please check back soon!");
                builder.setTitle("App Disabled");
                // The dialog cannot be cancelled, so Back does not get past it; its only button
                // ends the process with System.exit(0).
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
                dialog = builder.create();
                break;
            case APP_UPDATE_NEEDED:
                builder.setMessage("This app is out of date. Please update it in the Marketplace.");
                builder.setTitle("Update Needed");
                builder.setCancelable(false);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The market URI opens the store page for this package; the process then
                        // exits, so the app never runs past an unsupported version.
                        i.setData(Uri.parse("market://details?id=" + packageName));
                        startActivity(i);
                        dialog.dismiss();
                        System.exit(0);
                    }
                });
                dialog = builder.create();
                break;
			default:
				// Unknown ids return null, and no dialog is shown for them.
				dialog = null;
		}
		return dialog;
	}

    //
    //endregion
    //

    //
    //region App Retriever
    //

    /**
     *  Calls the setup API for the apps this package is associated with
     */
    private class AppSearchRetriever extends AsyncTask<String, Void, String> {

        String url;
        Context mContext;
        /**
         * The constructor sets it to an empty list and doInBackground replaces it, so
         * onPostExecute sees an empty list after any failure.
         */
        ArrayList<AppObject> searchResults;
        /**
         * This shadows the activity's packageName and holds the value passed to the constructor.
         */
        String packageName;

        AppSearchRetriever(String pkgName, Context context) {
            mContext = context;
            url = CommonUtilities.getBaseUrl(context) + "api/v1/system/setup";
            packageName = pkgName;
            searchResults = new ArrayList<AppObject>();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Each run builds its own client; the connection manager is shut down after the
            // response has been handled.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            try {

                /**
                 * Build Encrypted Payload
                 */
                JSONObject jsonObject = new JSONObject();
                // The plain request is {"query":"","package_name":<this package>}; it is encrypted
                // as one string and sent as the multipart text field encrypted_payload.
                jsonObject.put("query", "");
                jsonObject.put("package_name", packageName);

                /**
                 * Encryption Utility
                 */
                String encryptedPayload = EncryptionUtility.getInstance(mContext).encryptData(jsonObject.toString());

                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                // Browser-compatible mode writes the multipart body in the form an HTML form
                // submission would use.
                entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                entityBuilder.addTextBody("encrypted_payload", encryptedPayload);

                HttpEntity httpEntity = entityBuilder.build();
                httpPost.setEntity(httpEntity);

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();

                // The list is reset before parsing, so a failed parse cannot leave older results
                // behind.
                searchResults = new ArrayList<AppObject>();

                if (entity != null) {

                    // A response with no declared length reports -1, as does a chunked response;
                    // it is read too. Only an empty one is skipped.
                    if (entity.getContentLength() != 0) {

                        StringBuilder sb = new StringBuilder();
                        BufferedReader reader;

                        try {
                            reader = new BufferedReader(new InputStreamReader(entity.getContent()), 65728);
                            String sResponse;
                            while ((sResponse = reader.readLine()) != null) {
                                sb = sb.append(sResponse);
                            }

                            ArrayList<AppObject> appObjects;
                            appObjects = new ArrayList<AppObject>();

                            JSONObject jObject = new JSONObject(sb.toString());

                            // A body without "results" leaves the empty list, and onPostExecute
                            // then does nothing.
                            if (jObject.has("results")) {
                                JSONArray json = jObject.getJSONArray("results");

                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject appJson = (JSONObject) json.get(i);

                                    // App ID
                                    AppObject app = new AppObject();
                                    app.setAppId(appJson.getString("app_id"));
                                    app.setApiKey(appJson.getString("api_key"));

                                    app.setAppName(appJson.getString("title"));

                                    // On this JSON library getString turns a JSON null into the
                                    // text "null", so this test skips both a JSON null and the
                                    // literal string.
                                    if (appJson.has("subtitle") && !appJson.getString("subtitle").equalsIgnoreCase("null")) {
                                        app.setAppSubtitle(appJson.getString("subtitle"));
                                    }

                                    if (appJson.has("icon") && !appJson.getString("icon").equalsIgnoreCase("null")) {
                                        app.setAppImage(appJson.getString("icon"));
                                    }
                                    if (appJson.has("standalone")) {

                                        JSONObject bundleValues = appJson.getJSONObject("standalone");
                                        app.setPackageId(bundleValues.getString("package_name"));
                                    }
                                    // listing_only is set only when present and non-null;
                                    // otherwise the AppObject keeps its default.
                                    if (appJson.has("listing_only") && !appJson.isNull("listing_only")) {
                                        app.setListingOnly(appJson.getBoolean("listing_only"));
                                    }
                                    appObjects.add(app);
                                }

                                // The list is published only after the whole loop; a bad entry
                                // throws into the catch below, and the results stay empty.
                                searchResults = appObjects;

                            }
                        } catch (Exception e) {
                            CommonUtilities.logException(mContext, e);
                        }

                        // consumeContent runs after a parse failure too, because that catch is
                        // inside this block; it releases the response body.
                        entity.consumeContent();
                    }
                }
                httpClient.getConnectionManager().shutdown();

            } catch (SocketTimeoutException e) {
                // Don't do anything

            } catch (IOException e) {
                CommonUtilities.logException(mContext, e);
            } catch (JSONException e) {
                CommonUtilities.logException(mContext, e);
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The first result whose package id equals this package, ignoring case, becomes the
            // current app. When nothing matches, no screen follows and the boot screen stays up.
            if (searchResults != null && searchResults.size() > 0) {

                ApplicationHandler applicationHandler = (ApplicationHandler) getApplication();

                // Find Match
                AppObject mainApp = null;

                for (AppObject app : searchResults) {
                    if (app.getPackageId().equalsIgnoreCase(packageName)) {
                        mainApp = app;
                        break;
                    }
                }

                if (mainApp != null) {
                    applicationHandler.setCurrentApp(mainApp);
                    retrieveSetup(mainApp);
                }
            }
        }
    }

    //
    //endregion
    //

    //
    //region Generic Retriever
    //

    /**
     *  Organization Only Retriever
     */

    private class OrganizationRetriever extends AsyncTask<String, Void, String> {
        String url;
        Context context;
        String searchAppId;
        /**
         * Stays null unless the response holds a non-null "organization"; onPostExecute navigates
         * only when it is set.
         */
        ListingOnly listing = null;

        OrganizationRetriever(String appId, Context con) {
            context = con;
            url = CommonUtilities.getBaseUrl(context) + "api/v1/organization";

            searchAppId = appId;
        }

        protected String doInBackground(String... search) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpEntity entity;
            HttpPost httppost = new HttpPost(url);

            try {

            /**
             * Build Encrypted Payload
             */
                JSONObject jsonObject = new JSONObject();
                // The plain request is {"id":<app id>}, encrypted and sent in the same multipart
                // field as the setup search.
                jsonObject.put("id", searchAppId);

                /**
                 * Encryption Utility
                 */
                String encryptedPayload = EncryptionUtility.getInstance(context).encryptData(jsonObject.toString());

                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                entityBuilder.addTextBody("encrypted_payload", encryptedPayload);

                HttpEntity httpEntity = entityBuilder.build();
                httppost.setEntity(httpEntity);

                HttpResponse response = httpclient.execute(httppost);

                entity = response.getEntity();

                if (entity != null) {
                    if (entity.getContentLength() != 0) {

                        StringBuilder sb = new StringBuilder();
                        BufferedReader reader;
                        try {
                            reader = new BufferedReader(new InputStreamReader(entity.getContent()), 65728);
                            String sResponse;
                            while ((sResponse = reader.readLine()) != null) {
                                sb = sb.append(sResponse);
                            }

                            JSONObject jsonData = new JSONObject(sb.toString());

                            // The listing is created as soon as an organization exists, so any of
                            // its optional fields can stay unset when the key is missing or null.
                            if (jsonData.has("organization") && !jsonData.isNull("organization")) {

                                listing = new ListingOnly();

                                JSONObject organization = jsonData.getJSONObject("organization");

                                if (organization.has("name") && !organization.isNull("name")) {
                                    listing.setName(organization.getString("name"));
                                }

                                if (organization.has("description") && !organization.isNull("description")) {
                                    listing.setDescription(organization.getString("description"));
                                }

                                if (organization.has("contact") && !organization.isNull("contact")) {

                                    JSONObject contact = organization.getJSONObject("contact");

                                    if (contact.has("phone") && !contact.isNull("phone")) {
                                        listing.setPhone(contact.getString("phone"));
                                    }

                                    if (contact.has("email") && !contact.isNull("email")) {
                                        listing.setEmail(contact.getString("email"));
                                    }

                                }

                                if (organization.has("images") && !organization.isNull("images")) {

                                    JSONObject images = organization.getJSONObject("images");

                                    // These two image keys supply the logo and the header
                                    // background; other image keys are ignored.
                                    if (images.has("icon-x1024") && !images.isNull("icon-x1024")) {
                                        listing.setLogo(images.getString("icon-x1024"));
                                    }

                                    if (images.has("listing-header") && !images.isNull("listing-header")) {
                                        listing.setBackground(images.getString("listing-header"));
                                    }

                                }


                                if (organization.has("address") && !organization.isNull("address")) {

                                    JSONObject mAddress = organization.getJSONObject("address");

                                    if (mAddress.has("display") && !mAddress.isNull("display")) {

                                        JSONArray addressArray = mAddress.getJSONArray("display");

                                        // first keeps a separator from going before the first
                                        // line. For ["A","B","C"] the formatted address becomes
                                        // "A, B, C" and the display address "A\nB\nC"; an empty
                                        // array gives empty strings for both.
                                        boolean first = true;

                                        String formattedAddress = "";
                                        String displayable = "";

                                        for (int i = 0; i < addressArray.length(); i++) {

                                            String line = addressArray.getString(i);

                                            if (first) {
                                                first = false;
                                            } else {
                                                formattedAddress += ", ";
                                                displayable += "\n";
                                            }

                                            formattedAddress += line;
                                            displayable += line;

                                        }

                                        listing.setDisplayAddress(displayable);
                                        listing.setFormattedAddress(formattedAddress);

                                    }
                                }
                            }

                        } catch (Exception e) {
                            CommonUtilities.logException(context, e);
                        }

                        entity.consumeContent();
                    }
                }
                httpclient.getConnectionManager().shutdown();
            } catch (SocketTimeoutException e) {
                // Do Nothing
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
            } catch (JSONException e) {
                CommonUtilities.logException(context, e);
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A missing listing leaves the boot screen in place. Otherwise the listing is stored
            // in the application, the listing screen opens, Main finishes and push registration is
            // requested.
            if(listing != null) {
                ApplicationHandler applicationHandler = (ApplicationHandler) getApplicationContext();
                applicationHandler.setCurrentListing(listing);
                // The activity itself, held as context, is used to build the intent.
                Intent listingIntent = new Intent(context, ListingOnlyActivity.class);
                listingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(listingIntent);
                finish();
                gcmRegistration();
            }
        }

    }

    //
    //endregion
    //

}
