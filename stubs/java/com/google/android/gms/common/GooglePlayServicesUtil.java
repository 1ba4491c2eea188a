// Stands in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services): tells
// whether the services can be used. The stand-in services are compiled into the app, so they are
// always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
