/*
 * Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location).
 * The fused provider runs in the Play Services app, a device host that Robolectric lacks: this one
 * hands on the fixes of the device's android.location.LocationManager (see DeviceLocationFeed),
 * so a run sets them through Robolectric's ShadowLocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {
    public Location getLastLocation(GoogleApiClient client) {
        return DeviceLocationFeed.get(client).getLastKnownLocation();
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        DeviceLocationFeed.get(client).requestUpdates(client, request, listener);
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        DeviceLocationFeed.get(client).removeUpdates(listener);
        return new PendingResult<Status>(new Status(0));
    }
}
