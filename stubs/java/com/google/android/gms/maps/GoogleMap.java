// Stands in for com.google.android.gms.maps.GoogleMap (Google Maps Android API). There are no map
// tiles here: the map keeps its markers and camera and shows them as plain text in its
// MapFragment's view, one tappable row per marker (a tap is taken as a tap on its info window)
// and a line saying where the camera is.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final LinearLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(LinearLayout view) {
        this.view = view;
        show();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    /** Removes every marker; the camera stays where it is. */
    public void clear() {
        markers.clear();
        show();
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once here; the library animates the move.
        this.camera = update;
        show();
    }

    private void show() {
        view.removeAllViews();
        for (final Marker marker : markers) {
            TextView row = new TextView(view.getContext());
            String title = marker.getTitle();
            row.setText(title == null || title.isEmpty() ? marker.getPosition().toString() : title);
            row.setTextColor(Color.rgb(0x1B, 0x3A, 0x1B));
            row.setPadding(16, 12, 16, 12);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            view.addView(row);
        }
        TextView cameraLine = new TextView(view.getContext());
        cameraLine.setText(camera == null ? "Map" : camera.toString());
        cameraLine.setTextColor(Color.rgb(0x4A, 0x4A, 0x4A));
        cameraLine.setPadding(16, 12, 16, 12);
        view.addView(cameraLine);
    }
}
