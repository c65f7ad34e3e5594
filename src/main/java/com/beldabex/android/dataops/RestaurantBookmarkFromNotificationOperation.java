/*
 * Bookmarks a restaurant opened from a notification. After success it marks the cached Restaurant
 * as bookmarked.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.Restaurant;
import com.beldabex.android.network.NetworkCalls;

public class RestaurantBookmarkFromNotificationOperation extends RestaurantBookmarkOperation {


	public RestaurantBookmarkFromNotificationOperation(Context context, int restaurantID) {
		super(context, restaurantID);
	}

	@Override
	public void doOperation() throws Exception {
		// mFromMerchantList is always false here, because the only constructor goes through the
		// parent's ID-only constructor.
		NetworkCalls.restaurantBookmark(getContext(), mRestaurantID, mFromMerchantList);
	}

	@Override
	public void onOperationSuccess() {
		Restaurant cachedRestaurant = NetworkCalls.getRestaurantFromCache(mRestaurantID);
		// Restaurants that are not cached are skipped; only a cached copy is updated.
		if (cachedRestaurant != null) cachedRestaurant.bookmarked = true;
	}

	@Override
	public String getBroadcastKey() {
		return null;
	}

}
