package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;

public class RestaurantsFindClosestOperation extends CoverOperation {

    // Result
    private Restaurant mClosestRestaurant;
    private boolean mIsInServiceArea = false;
    private int mNewRestaurantCount = -1;
    private boolean mIsAtRestaurant = true; // default to true while the location is unknown
    private boolean mFirstUserLoad = false;  // A load with no previous user data means we're going from an uninitialized state to initialized

    public RestaurantsFindClosestOperation(Context context) {
        super(context);
    }

    @Override
    public void doOperation() throws Exception {

        // Get user info & ask the server if user is blocked
        mFirstUserLoad = (NetworkCalls.getUserInfoFromCache()== null);
        // A blocked or suspended customer ends the operation early with the defaults: not in
        // service area, count -1, no closest restaurant, at restaurant true.
        User user = NetworkCalls.checkUserInfoLoaded(getContext());
        if(user != null && user.customer != null && user.customer.isBlockedOrSuspended()){
            return; // User is blocked! Let's not search for closest restaurants
        }

        // get restaurants near current user
        Location lastKnownLocation = CoverApplication.getContext().getLastLocation();
        NetworkCalls.RestaurantLoadResult result = NetworkCalls.restaurantsSearchNearCurrentLocation(getContext(), lastKnownLocation);
        mIsInServiceArea = result.mIsInServiceArea;
        mNewRestaurantCount = result.mNewRestaurantCount;
        mClosestRestaurant = result.mClosestRestaurant;

        // When the server names no closest restaurant, the first entry of the result list is used
        // instead.
        if(result.mClosestRestaurant == null && result.mRestaurants != null && !result.mRestaurants.isEmpty()){
            mClosestRestaurant = result.mRestaurants.get(0); // assumed to be the user's closest restaurant
        }

        // If the user's closest restaurant is new - decrement the unseen count
        if (mClosestRestaurant != null && mClosestRestaurant.isNew ) {
            // Example: 4 new restaurants with the closest one among them gives a count of 3.
            mNewRestaurantCount--; // The new restaurant that is here was counted by the mNewRestaurantCount. Decrement so that we display the correct number (no plus 1 needed)
        }

        // Figure out if user is inside the geofence of this restaurant
        if(mClosestRestaurant != null && mClosestRestaurant.distanceInMeters != null){
            //Also find if we are at the restaurant...
            mIsAtRestaurant = mClosestRestaurant.distanceInMeters <= 300.0F;
        }
    }

    /**
     * The closest restaurant is attached only when one was found, but the three flags are always
     * added. is_at_restaurant means a distance of at most 300 meters, or stays true when the
     * distance is unknown.
     */
    @Override
    public void onSendSuccessfulResult(Intent broadcastIntent) {
        if(mClosestRestaurant != null){
            addDataResult(broadcastIntent, mClosestRestaurant.identifier);
        }
        broadcastIntent.putExtra("in_service_area", mIsInServiceArea);
        broadcastIntent.putExtra("new_restaurant_count", mNewRestaurantCount);
        broadcastIntent.putExtra("is_at_restaurant", mIsAtRestaurant);

    }

    @Override
    public String getBroadcastKey() {
        return "RESTAURANT_CLOSEST_FOUND";
    }
}
