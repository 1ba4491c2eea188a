// Stands in for com.google.android.gms.location.GeofencingApi (Google Play services location): keeps
// the registered geofences in this process. The device position has no source here, so
// reportLocation (stand-in only) tells it where the device is; every live fence the device has
// just entered then fires its PendingIntent, as the real service does on an ENTER transition.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingApi {
    private static final double EARTH_RADIUS_METRES = 6371009;

    private static class Registered {
        Geofence fence;
        PendingIntent intent;
        long expiresAt;
        boolean inside;
    }

    private final List<Registered> registered = new ArrayList<>();

    GeofencingApi() {
        // The one instance is LocationServices.GeofencingApi.
    }

    public synchronized void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        checkConnected(client);
        long now = System.currentTimeMillis();
        for (Geofence fence : geofences) {
            // A fence with the same request id replaces the earlier one.
            removeWhere(fence.requestId, null);
            Registered r = new Registered();
            r.fence = fence;
            r.intent = pendingIntent;
            // A negative duration makes the fence expire at once here; Play services reads -1
            // (Geofence.NEVER_EXPIRE) as never expiring.
            r.expiresAt = now + fence.expirationDuration;
            registered.add(r);
        }
    }

    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        checkConnected(client);
        removeWhere(null, pendingIntent);
    }

    /** Stand-in only: the device is now at this point. */
    public void reportLocation(double latitude, double longitude) {
        List<PendingIntent> toSend = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            Iterator<Registered> it = registered.iterator();
            while (it.hasNext()) {
                Registered r = it.next();
                if (r.expiresAt <= now) {
                    it.remove();
                    continue;
                }
                boolean inside = distance(latitude, longitude, r.fence.latitude, r.fence.longitude) <= r.fence.radius;
                if (inside && !r.inside && (r.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0
                        && !toSend.contains(r.intent)) {
                    toSend.add(r.intent);
                }
                r.inside = inside;
            }
        }
        for (PendingIntent intent : toSend) {
            try {
                // The intent is sent with no extras here; Play services adds the transition, the
                // triggering fences and the location.
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent can never be told again, so its fences are dropped.
                synchronized (this) {
                    removeWhere(null, intent);
                }
            }
        }
    }

    private void removeWhere(String requestId, PendingIntent intent) {
        Iterator<Registered> it = registered.iterator();
        while (it.hasNext()) {
            Registered r = it.next();
            if (r.fence.requestId.equals(requestId) || r.intent.equals(intent)) {
                it.remove();
            }
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to LocationServices.API");
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
