// Stand-in for the logentries Android library's com.logentries.logger.AndroidLogger. The real one sends
// each message to the Logentries service under the account token; this one has no service to reach and
// writes each message to the device log (android.util.Log) instead.
package com.logentries.logger;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class AndroidLogger {

    private static final String TAG = "Logentries";

    private final boolean logHostName;

    private AndroidLogger(boolean logHostName) {
        this.logHostName = logHostName;
    }

    /**
     * The connection settings (HTTP post, SSL, data hub, token) only concern the remote service and are
     * not used here; logHostName still prefixes each message with the device name.
     */
    public static AndroidLogger createInstance(Context context, boolean useHttpPost, boolean useSsl, boolean isUsingDataHub,
                                               String dataHubAddress, int dataHubPort, String token, boolean logHostName) {
        return new AndroidLogger(logHostName);
    }

    public void log(String message) {
        Log.i(TAG, logHostName ? "HostName=" + Build.MODEL + " " + message : message);
    }
}
