package com.beldabex.android.dataops;

import android.content.Context;
import android.location.Location;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.geofencing.CoverGeofence;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports to the server which of its geofences are registered on the device, joined by commas.
 * Fences made on the device (the bounding fence) are left out. Without any known location nothing
 * is sent.
 */
public class GeofencesReportMonitoredOperation extends CoverOperation {

    private List<CoverGeofence> mMonitoredGeofences;
    private Location mLocation;

    public GeofencesReportMonitoredOperation(Context context, List<CoverGeofence> monitoredGeofences, Location location) {
        super(context);
        // copied, because the caller's list is cleared in place later
        mMonitoredGeofences = new ArrayList<CoverGeofence>(monitoredGeofences);
        mLocation = location != null ? location : CoverApplication.getContext().getLastLocation();
    }

    @Override
    public void doOperation() throws Exception {
        if (mLocation == null) {
            return;
        }
        List<CoverGeofence> serverGeofences = new ArrayList<CoverGeofence>();
        for (CoverGeofence geofence : mMonitoredGeofences) {
            if (!geofence.mClientGenerated) {
                serverGeofences.add(geofence);
            }
        }
        String monitoredGeofences = StringUtils.join(serverGeofences, ",", new StringUtils.ObjectPrinter<CoverGeofence>() {
            @Override
            public String printObject(CoverGeofence object) {
                return String.valueOf(object.mID);
            }
        });
        NetworkCalls.geofencesReportMonitored(getContext(), NetworkCalls.checkUserInfoLoaded(getContext()).customer, monitoredGeofences, mLocation);
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }
}
