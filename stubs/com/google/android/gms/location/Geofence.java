/*
 * Stand-in for Google Play services' Geofence and Geofence.Builder
 * (com.google.android.gms.location): a circle that the stand-in's geofencing watches.
 */
package com.google.android.gms.location;

/**
 * A final class here, where Play services' Geofence is an interface.
 */
public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;
    /** Negative for a fence that never expires. */
    final long expirationDuration;
    final int loiteringDelay;

    private Geofence(Builder builder) {
        requestId = builder.mRequestId;
        latitude = builder.mLatitude;
        longitude = builder.mLongitude;
        radius = builder.mRadius;
        transitionTypes = builder.mTransitionTypes;
        expirationDuration = builder.mExpirationDuration;
        loiteringDelay = builder.mLoiteringDelay;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitionTypes;
        private long mExpirationDuration = -1;
        private int mLoiteringDelay;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            mExpirationDuration = millis;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            mLoiteringDelay = millis;
            return this;
        }

        /**
         * Builds whatever was set; Play services' build throws IllegalArgumentException when the
         * request ID, circular region, transition types or expiration is unset.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
