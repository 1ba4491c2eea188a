// Stands in for com.google.android.gms.location.LocationServices (Google Play services location):
// the API name to build a GoogleApiClient with, and the geofencing service.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
