/*
 * Removes a restaurant's bookmark on the server by its ID. It names no broadcast key and changes
 * no cache here.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.Restaurant;
import com.beldabex.android.network.NetworkCalls;

public class RestaurantBookmarkRemoveOperation extends CoverOperation {

	int mRestaurantID;

	public RestaurantBookmarkRemoveOperation(Context context, Restaurant restaurant) {
		super(context);
		mRestaurantID = restaurant.identifier;
	}

	@Override
	public void doOperation() throws Exception {
		NetworkCalls.restaurantRemoveBookmark(getContext(), mRestaurantID);
	}

	@Override
	public String getBroadcastKey() {
		return null;
	}
}
