// Stands in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android API): told when
// a MapFragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
