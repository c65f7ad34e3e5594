/*
 * Sends the restaurant-suggestion (geofencing) flag for the cached customer to the server and, on
 * success, applies it on the device. onOperationSuccess records tracking, saves the flag in
 * settings, and then either runs the geofence update or disables geofencing. As a
 * UserSupressableOperation, it holds the shared suppress count up from construction until it
 * finishes.
 */
package com.beldabex.android.dataops;

import android.app.Activity;

import com.beldabex.android.data.User;
import com.beldabex.android.geofencing.GeofenceManager;
import com.beldabex.android.geofencing.GeofenceUpdateReceiver;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;

public class UserPreferencesGeofencingUpdateOperation extends UserSupressableOperation {

    boolean mIsGeofencingEnabled;

    public UserPreferencesGeofencingUpdateOperation(Activity context, boolean isGeofencingEnabled) {
        super(context);
        mIsGeofencingEnabled = isGeofencingEnabled;
    }

    @Override
    public void doOperation() throws Exception {
        User user = NetworkCalls.getUserInfoFromCache();
        // If the identifier is missing at any level, a bare Exception is thrown and no request is
        // sent.
        if (user == null || user.customer == null || user.customer.identifier == null) {
            throw new Exception();
        } else {
            NetworkCalls.userPreferencesGeofencingUpdate(getContext(), user.customer.identifier, mIsGeofencingEnabled);
        }
    }

    @Override
    public void onOperationSuccess() {
        // Unlike the sibling preference operations, this does not call super.onOperationSuccess().
        TrackingUtils.changePreference("restaurant_suggestions", mIsGeofencingEnabled);

        // set enabled as preference
        SettingsHelper.getInstance(getContext()).setGeofencingEnabled(mIsGeofencingEnabled);

        if (mIsGeofencingEnabled) {
            // do the register
            GeofenceUpdateReceiver.updateIfNeeded(getContext());
        } else {
            // do the de-register
            GeofenceManager.getInstance(getContext()).disableGeofencing();
        }
    }

    @Override
    public String getBroadcastKey() {
        return "PREF_GEOFENCES_STATE_UPDATED";
    }

}
