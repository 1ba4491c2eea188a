// Stands in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API): a camera move,
// either to a point at a zoom level or to fit a box, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    @Override
    public String toString() {
        if (bounds != null) {
            return "Showing " + bounds.southwest + " to " + bounds.northeast + " (padding " + padding + " px)";
        }
        return "Centred on " + target + " at zoom " + zoom;
    }
}
