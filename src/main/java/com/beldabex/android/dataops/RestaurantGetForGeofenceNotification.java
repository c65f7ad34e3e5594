/*
 * Fetches one restaurant by its identifier and, once that succeeds, builds and shows the
 * geofence-transition notification from the stored intent, spec, JSON and fetched restaurant. The
 * constructor inputs are held unchanged until onOperationSuccess, which relies on doOperation
 * having already filled mRestaurant.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.data.Restaurant;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.notifications.NotificationReceiver;
import com.beldabex.android.notifications.NotificationSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load restaurant for a given geofence that has been entered
 * Once loaded, a notification is shown to the user with details about entering this restaurant
 */
public class RestaurantGetForGeofenceNotification extends CoverOperation {

    int mRestaurantID;
    Restaurant mRestaurant;
    Intent mNotificationIntent;
    NotificationSpec mNotificationSpec;
    JSONObject mNotificationJSON;

    public RestaurantGetForGeofenceNotification(Context context, int restaurantIdentifier, Intent notificationIntent, NotificationSpec notificationSpec, JSONObject object) {
        super(context);
        mRestaurantID = restaurantIdentifier;
        mNotificationIntent = notificationIntent;
        mNotificationSpec = notificationSpec;
        mNotificationJSON = object;
    }

    @Override
    public void doOperation() throws Exception {
        // If the call returns null, mRestaurant stays null. If it throws, the success hook is not
        // the path taken, so no notification is built.
        mRestaurant = NetworkCalls.restaurantGetWithIdentifier(getContext(), mRestaurantID);

    }

    @Override
    public void onOperationSuccess() {
        // Without a restaurant there is nothing to describe, so no notification is shown.
        if(mRestaurant != null){
            try {
                NotificationReceiver.displayNotification(getContext(), NotificationReceiver.buildGeofenceTransitionNotification(getContext(), mNotificationIntent, mNotificationJSON, mNotificationSpec, mRestaurant));
            } catch (JSONException e) {
                // A JSON error while building the notification is only printed, so nothing is
                // displayed for this geofence event.
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }

}
