/*
 * Sends the new-restaurants flag for the cached customer to the server and records a tracking
 * event once the request succeeds. A missing cached customer or identifier throws before any
 * request. Construction raises the shared suppress count inherited from UserSupressableOperation.
 */
package com.beldabex.android.dataops;

import android.app.Activity;

import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class UserPreferencesNewRestaurantsUpdateOperation extends UserSupressableOperation {

    boolean mIsNewRestaurantsEnabled;

    public UserPreferencesNewRestaurantsUpdateOperation(Activity context, boolean isGeofencingEnabled) {
        super(context);
        // The flag passed in becomes the new-restaurants setting, whatever the parameter is
        // called.
        mIsNewRestaurantsEnabled = isGeofencingEnabled;
    }

    @Override
    public void doOperation() throws Exception {
        User user = NetworkCalls.getUserInfoFromCache();
        // A null user, customer or identifier throws a bare Exception instead of sending a
        // request.
        if (user == null || user.customer == null || user.customer.identifier == null) {
            throw new Exception();
        } else {
            NetworkCalls.userPreferencesNewRestaurantsUpdate(getContext(), user.customer.identifier, mIsNewRestaurantsEnabled);
        }
    }

    @Override
    public void onOperationSuccess() {
        super.onOperationSuccess();
        TrackingUtils.changePreference("new_restaurants", mIsNewRestaurantsEnabled);
    }

    @Override
    public String getBroadcastKey() {
        return "PREF_NEW_RESTAURANTS_STATE_UPDATED";
    }

}
