/*
 * Stand-in for Google Play services' GeofenceStatusCodes (com.google.android.gms.location).
 */
package com.google.android.gms.location;

public final class GeofenceStatusCodes {
    /** Geofencing is off (the device's location providers are disabled); every fence is dropped. */
    public static final int NOT_AVAILABLE = 1000;

    private GeofenceStatusCodes() {
    }
}
