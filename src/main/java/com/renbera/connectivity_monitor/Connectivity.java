/*
 * Each public check asks the system ConnectivityManager for the currently active network and
 * answers false when there is none or it is not connected. The type checks then compare its type,
 * and isConnectedFast passes type and subtype on to isConnectionFast, which sorts mobile subtypes
 * into slow and fast. No state is kept, so every call reads the network afresh.
 */
package com.renbera.connectivity_monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the device's active network: whether there is one, whether it is mobile or wifi, and
 * whether it is fast enough (wifi, or a mobile network above 2G).
 */
public class Connectivity {

    /**
     * getSystemService can give null, and getActiveNetworkInfo gives null when no network is
     * active; each caller treats a null info as not connected.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
    }

    /**
     * Wifi and every mobile network type above 2G count as fast.
     */
    private static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return false;
                // Any subtype not listed above counts as fast, including ones this switch has no
                // case for.
                default:
                    return true;
            }
        }
        // Types other than wifi and mobile, such as ethernet, are never fast, so isConnectedFast
        // returns false for them even while connected.
        return false;
    }
}
