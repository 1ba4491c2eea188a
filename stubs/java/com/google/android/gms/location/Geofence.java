// Stands in for com.google.android.gms.location.Geofence (Google Play services location): a circle
// on the map with the transitions to watch and how long it lives, made with Geofence.Builder.
package com.google.android.gms.location;

/**
 * Holds one circle's request id, transition flags, centre, radius and lifetime, which
 * GeofencingApi reads directly; Builder.build refuses a missing id, zero transitions, an unset or
 * non-positive radius, or an unset expiration.
 */
public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;

    private Geofence(Builder b) {
        this.requestId = b.requestId;
        this.transitionTypes = b.transitionTypes;
        this.latitude = b.latitude;
        this.longitude = b.longitude;
        this.radius = b.radius;
        this.expirationDuration = b.expirationDuration;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean hasRegion;
        private Long expirationDuration;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.hasRegion = true;
            return this;
        }

        /** Milliseconds from registration until the fence is dropped. */
        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if (!hasRegion || radius <= 0) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (expirationDuration == null) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            return new Geofence(this);
        }
    }
}
