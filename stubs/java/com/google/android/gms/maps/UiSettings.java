// Stands in for com.google.android.gms.maps.UiSettings (Google Maps Android API): which controls
// and gestures a GoogleMap offers. The stand-in map draws no controls and takes no gestures, so
// the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;
    private boolean mapToolbarEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean allGesturesEnabled = true;

    UiSettings() {
        // Made by its GoogleMap.
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        // Only the scroll setting changes here; the library also sets zoom, tilt and rotate
        // gestures.
        allGesturesEnabled = enabled;
        scrollGesturesEnabled = enabled;
    }
}
