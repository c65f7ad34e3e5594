/*
 * Bookmarks a restaurant on the server, noting whether the request came from the merchant list.
 * The fields are package-visible so the notification subclass can reuse them.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.Restaurant;
import com.beldabex.android.network.NetworkCalls;

public class RestaurantBookmarkOperation extends CoverOperation {

	int mRestaurantID;
	boolean mFromMerchantList;

	public RestaurantBookmarkOperation(Context context, Restaurant restaurant, boolean fromMerchantList) {
		super(context);
		mRestaurantID = restaurant.identifier;
		mFromMerchantList = fromMerchantList;
	}

	/**
	 * Used when only an ID is known; the merchant-list flag is then always false.
	 */
	public RestaurantBookmarkOperation(Context context, int restaurantID) {
		super(context);
		mRestaurantID = restaurantID;
		mFromMerchantList = false;
	}



	@Override
	public void doOperation() throws Exception {
		NetworkCalls.restaurantBookmark(getContext(), mRestaurantID, mFromMerchantList);
	}

	@Override
	public String getBroadcastKey() {
		return null;
	}
}
