/*
 * Reloads a restaurant's reservations for the user's customer. It broadcasts
 * "RESTAURANT_RESERVATIONS_LOADED" only when the load reports a change, rather than using a
 * broadcast key.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;

public class RestaurantRefreshReservationsOperation extends CoverOperation {

    // Input
    private Restaurant mRestaurant;
    private User mUser;

    // Results
    private boolean mAnythingChanged = false;

    public RestaurantRefreshReservationsOperation(Context context, Restaurant restaurant, User user) {
        super(context);
        this.mRestaurant = restaurant;
        this.mUser = user;
    }

    @Override
    public void doOperation() throws Exception {
        // mUser must be non-null, because its customer field is read directly.
        NetworkCalls.ReservationsLoadResult loadResult = NetworkCalls.restaurantReservationsLoad(getContext(), mRestaurant, mUser.customer);
        mAnythingChanged = loadResult.reservationsChange;
    }

    @Override
    public void onOperationSuccess() {
        // When nothing changed, no broadcast is sent, so listeners are not woken for an unchanged
        // list.
        if(mAnythingChanged){
            sendSuccess("RESTAURANT_RESERVATIONS_LOADED");
        }
    }

    @Override
    public String getBroadcastKey() {
        return null; // we have a custom key for this operation
    }
}
