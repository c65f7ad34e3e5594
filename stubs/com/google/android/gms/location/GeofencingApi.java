/*
 * Stand-in for Google Play services' GeofencingApi (com.google.android.gms.location). Geofencing
 * runs in the Play Services app, a device host that Robolectric lacks: DeviceLocationFeed keeps
 * the fences and watches the locations it hands on.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class GeofencingApi {
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        return new PendingResult<Status>(new Status(DeviceLocationFeed.get(client).addGeofences(geofences, pendingIntent)));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        DeviceLocationFeed.get(client).removeGeofences(pendingIntent);
        return new PendingResult<Status>(new Status(0));
    }
}
