// Stands in for com.google.android.gms.maps.model.LatLng (Google Maps Android API): a point in
// degrees. Latitude is clamped to [-90, 90] and longitude wrapped into [-180, 180), as the real one does.
package com.google.android.gms.maps.model;

/**
 * There is no equals here, so two equal points compare by identity, unlike the library's LatLng.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        if (longitude >= -180 && longitude < 180) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180) % 360 + 360) % 360 - 180;
        }
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
