package com.beldabex.android.dataops;

import android.content.Context;
import android.location.Location;

import com.beldabex.android.data.Two;
import com.beldabex.android.geofencing.CoverGeofence;
import com.beldabex.android.geofencing.GeofenceManager;
import com.beldabex.android.geofencing.GeofenceUpdateReceiver;
import com.beldabex.android.network.NetworkCalls;

import java.util.List;

/**
 * Downloads the geofences around a location and hands them to GeofenceManager to register. A
 * failure schedules a retry.
 */
public class GeofencesRefreshOperation extends CoverOperation {

    private Location mLocation;
    private Two<List<CoverGeofence>, Boolean> mGeofences;

    public GeofencesRefreshOperation(Context context, Location location) {
        super(context);
        mLocation = location;
    }

    @Override
    public void doOperation() throws Exception {
        mGeofences = NetworkCalls.geofencesGet(getContext(), mLocation.getLatitude(), mLocation.getLongitude());
    }

    @Override
    public void onOperationSuccess() {
        // first is the geofence list, second whether the location is in the service region
        if (mGeofences != null) {
            GeofenceManager.getInstance(getContext()).setUpGeofences(mGeofences.first, mGeofences.second);
        }
    }

    @Override
    public void onOperationFailure(Exception e) {
        GeofenceUpdateReceiver.retryUpdate(getContext());
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }
}
