package com.renbera.connectivity_monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.renbera.general.CommonUtilities;
import com.renbera.general.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent handler class for the connection change broadcast.
 * Used to determine status of connection after the initial notification is received.
 */
public class ConnectivityMonitor extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";
    /**
     * Set by a speed test that took 10 seconds or more or could not download its file; cleared
     * when the CONNECTION_LOST broadcast for it is sent.
     */
    protected boolean wifiQualityTimedOut;

    /**
     * Entry points: called when connectivity changes
     *
     * @param context The application's context
     * @param intent  The received broadcast Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every connectivity broadcast asks for the wifi speed test; the result is broadcast later
        // from the async chain instead of here.
        checkInternetConnection(context, true);
    }


    /**
     * Class that retrieves a configuration file for the wifi quality check.
     */
    private class WifiQualityCheckConfigRetriever extends AsyncTask<String, Void, String> {

        URL url;
        Context context;
        String filename;
        /**
         * Stays 0 when the config lacks "acceptable_download", and a limit of 0 makes every later
         * speed test report a poor connection.
         */
        double qualityLimit = 0;
        boolean failed;

        /**
         * Constructor that stores a reference to context and prepares the url for access.
         *
         * @param url     A url object, ready for connection.
         * @param context A Context for use with creating the resulting Intent.
         */
        public WifiQualityCheckConfigRetriever(URL url, Context context) {
            this.url = url;
            this.context = context;
        }


        @Override
        protected String doInBackground(String... params) {

            // Ten seconds for both connect and read, so a stalled config download fails instead of
            // hanging the worker thread.
            int timeoutConnection = 10000;

            InputStream in = null;
            String result = null;

            try {
                URLConnection urlc = url.openConnection();

                urlc.setConnectTimeout(timeoutConnection);
                urlc.setReadTimeout(timeoutConnection);

                in = new BufferedInputStream(urlc.getInputStream());

                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    // The 8-character buffer is tiny but does not change what is read, only how
                    // often the stream is asked.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    result = sb.toString();
                } catch (IOException e) {
                    failed = true;
                    CommonUtilities.logException(context, e);
                }

            } catch (IOException e) {
                failed = true;
                CommonUtilities.logException(context, e);
            }

            // Result is null when either read failed; then filename stays null and the step after
            // this cannot build a URL.
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);

                    if (json.has("file")) {
                        filename = json.getString("file");
                    }
                    if (json.has("acceptable_download")) {
                        qualityLimit = json.getDouble("acceptable_download");
                    }
                } catch (JSONException e) {
                    CommonUtilities.logException(context, e);
                }
            }
            // Returns null on purpose: the parsed values travel through the fields, not through
            // the task result.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // A failed download or a missing "file" key leaves filename null, and the speed
                // test cannot run.
                URL url = new URL(filename);
                WifiQualityCheckRetriever wqc = new WifiQualityCheckRetriever(url, qualityLimit, context);
                wqc.execute();
            } catch (Exception e) {
                CommonUtilities.logException(context, e);
                // A config that could not be downloaded tells a lost connection; otherwise the
                // state is told as without the speed test.
                if (failed) {
                    context.sendBroadcast(new Intent("CONNECTION_STATE_CHANGED").putExtra("CONNECTION_STATE", "CONNECTION_LOST"));
                } else {
                    checkInternetConnection(context, false);
                }
            }
        }
    }

    /**
     * Class that uses a preferred file url to complete a speed test on the active wifi connection.
     */
    private class WifiQualityCheckRetriever extends AsyncTask<String, Void, String> {

        URL url;
        Context context;
        boolean isQuality;
        double qualityLimit = 0;
        Date startDate;
        boolean failed;

        /**
         * Constructor that stores a reference to context and the test limit, then prepares the url for access.
         *
         * @param url          The url defined in the speed test config file.
         * @param qualityLimit The acceptable test time in seconds.
         * @param context      A Context for use with creating the resulting Intent.
         */
        public WifiQualityCheckRetriever(URL url, double qualityLimit, Context context) {
            this.url = url;
            this.qualityLimit = qualityLimit;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {

            // One-second timeouts cap each connect and each read, not the whole download, so the
            // total time can still pass 10 seconds.
            int timeoutConnection = 1000;

            InputStream in = null;

            try {
                // Timing starts before the connection opens, so connect time counts toward the
                // measured download time.
                startDate = new Date();
                URLConnection urlc = url.openConnection();

                urlc.setConnectTimeout(timeoutConnection);
                urlc.setReadTimeout(timeoutConnection);

                in = new BufferedInputStream(urlc.getInputStream());

                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // The body is read only to time the full download; its contents are discarded.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                } catch (IOException e) {
                    failed = true;
                    CommonUtilities.logException(context, e);
                }

            } catch (IOException e) {
                failed = true;
                CommonUtilities.logException(context, e);
            }
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Date endDate = new Date();
            long diffInMs = endDate.getTime() - startDate.getTime();
            // Truncated to whole seconds: 1999 ms becomes 1, so with a limit of 2 that download
            // still counts as good.
            long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);


            // A test of 10 seconds or more timed out, whatever the configured limit; a download
            // that failed counts as timed out.
            if (diffInSec >= 10 || failed) {
                isQuality = false;
                wifiQualityTimedOut = true;
            } else if (diffInSec >= qualityLimit) {
                isQuality = false;
            } else {
                isQuality = true;
            }

            final Context fContext = context;

            // The broadcast goes out on a new thread; isQuality and wifiQualityTimedOut are read
            // there after being set above.
            Thread t = new Thread(new Runnable() {
                public void run() {

                    Intent connectionChangeIntent = new Intent("CONNECTION_STATE_CHANGED");

                    if (!isQuality) {
                        if (wifiQualityTimedOut) {
                            // Reset before broadcasting so the next test starts without the
                            // timed-out flag.
                            wifiQualityTimedOut = false;
                            connectionChangeIntent.putExtra("CONNECTION_STATE",
                                    "CONNECTION_LOST");
                        } else {
                            connectionChangeIntent.putExtra("CONNECTION_STATE",
                                    "POOR_CONNECTION");
                        }
                    } else {
                        connectionChangeIntent.putExtra("CONNECTION_STATE",
                                "CONNECTION_RESTORED");
                    }
                    fContext.sendBroadcast(connectionChangeIntent);
                }
            });

            t.start();

        }
    }


    /**
     * Checks wifi connection quality and issues with network connections.
     *
     * @param context      The application's context, used to check the device's type of connection
     * @param checkQuality Whether a wifi connection should be speed tested
     */
    public void checkInternetConnection(Context context, boolean checkQuality) {


        // One action name is used for every outcome; receivers tell the outcomes apart by the
        // CONNECTION_STATE extra.
        Intent connectionChangeIntent = new Intent("CONNECTION_STATE_CHANGED");

        if (Connectivity.isConnected(context)) {

            // Mobile is checked before wifi, so a device reporting both is judged only by the
            // mobile speed check.
            if (Connectivity.isConnectedMobile(context)) {
                if (!Connectivity.isConnectedFast(context)) {
                    connectionChangeIntent.putExtra("CONNECTION_STATE",
                            "POOR_CONNECTION");
                } else {
                    connectionChangeIntent.putExtra("CONNECTION_STATE",
                            "CONNECTION_RESTORED");
                }
            } else if (Connectivity.isConnectedWifi(context)) {
                if (checkQuality) {
                    checkIsQualityWifiConnection(context);
                    // Returns without broadcasting; the speed test chain sends its own broadcast
                    // when it finishes.
                    return;
                } else {
                    connectionChangeIntent.putExtra("CONNECTION_STATE",
                            "CONNECTION_RESTORED");
                }
            }
        } else {

            connectionChangeIntent.putExtra("CONNECTION_STATE",
                    "CONNECTION_LOST");
        }
        // When connected but neither mobile nor wifi, the intent is sent without a
        // CONNECTION_STATE extra.
        context.sendBroadcast(connectionChangeIntent);
    }


    /**
     * Initiates the wifi quality check.
     *
     * @param context A Context for use with creating the resulting Intent.
     */
    private void checkIsQualityWifiConnection(Context context) {

        try {
            // The returned value is not used; only a missing resource would throw here.
            context.getResources().getBoolean(R.bool.inDev);
            // The config path sits under the app's base URL; a malformed base URL is caught and
            // logged below.
            String SPEED_TEST_CONFIG_FILE = CommonUtilities.getBaseUrl(context) + "content/static/speed-settings.json";
            URL url = new URL(SPEED_TEST_CONFIG_FILE);
            WifiQualityCheckConfigRetriever wqcr = new WifiQualityCheckConfigRetriever(url, context);
            wqcr.execute();
        } catch (Exception e) {
            CommonUtilities.logException(context, e);
        }

    }
}
