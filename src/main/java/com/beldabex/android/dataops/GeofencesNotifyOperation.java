package com.beldabex.android.dataops;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;
import com.beldabex.android.geofencing.ActivityTransitionReceiver;
import com.beldabex.android.network.NetworkCalls;

/**
 * Tells the server that a geofence was entered or exited, with the activity detected at the time.
 * Without a detected activity, "Unknown" is sent with a confidence of 0.
 */
public class GeofencesNotifyOperation extends CoverOperation {

    private int mGeofenceID;
    private boolean mDidEnter;
    private DetectedActivity mActivity;

    public GeofencesNotifyOperation(Context context, int geofenceID, boolean didEnter, DetectedActivity activity) {
        super(context);
        mGeofenceID = geofenceID;
        mDidEnter = didEnter;
        mActivity = activity;
    }

    @Override
    public void doOperation() throws Exception {
        String activityType = ActivityTransitionReceiver.getTypeString(mActivity != null ? mActivity.getType() : DetectedActivity.UNKNOWN);
        int confidence = mActivity != null ? mActivity.getConfidence() : 0;
        NetworkCalls.geofencesNotify(getContext(), mGeofenceID, mDidEnter, activityType, confidence);
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }
}
