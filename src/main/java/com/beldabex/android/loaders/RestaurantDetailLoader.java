/*
 * Loads the current user and one restaurant by id in the background, and fetches that restaurant's
 * reservations for the user's customer if it has none yet. It declares six local broadcast actions
 * that should trigger a reload. Every load after the first waits half a second first. A JSON or
 * connection failure sends a RESTAURANT_RESERVATIONS_LOAD_FAILED local broadcast, but a pair is
 * still returned.
 */
package com.beldabex.android.loaders;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldabex.android.data.Restaurant;
import com.beldabex.android.data.Two;
import com.beldabex.android.data.User;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.AppLog;

import org.json.JSONException;

public class RestaurantDetailLoader extends CoverAppBasedLoader<Two<User, Restaurant>> {
  private final int restaurantId;
  /**
   * Cleared by the first artificialPause call, so only the first load of this instance skips the
   * delay.
   */
  private boolean firstRun = true;

  public RestaurantDetailLoader(Context context, int restaurantId) {
    super(context);
    this.restaurantId = restaurantId;
  }

  @Override
  protected String[] getBroadcastStrings() {
    return new String[] {
        "RESTAURANT_DATA_REFRESHED",
        "RESERVATION_CREATED",
        "RESERVATION_JOINED",
        "USER_INFO_CHANGED",
        "RESTAURANT_RESERVATIONS_LOADED",
        "APP_DATA_CHANGED"
    };
  }

  @Override
  public Two<User, Restaurant> loadInBackground() {
    User user = null;
    Restaurant restaurant = null;
    boolean loaded = false;

    try {
      artificialPause();
      user = NetworkCalls.checkUserInfoLoaded(getContext());

      restaurant = NetworkCalls.restaurantGetWithIdentifier(getContext(), restaurantId);

      // If this restaurant is null or it already has reservations, we are good and don't need
      // to load more info.
      if (restaurant != null && !restaurant.hasReservations()) {
        NetworkCalls.restaurantReservationsLoad(getContext(), restaurant, user.customer);
      }

      // Set only when every call above completes; if the user request fails, the restaurant is
      // never requested and stays null.
      loaded = true;
    } catch (JSONException jsonException) {
      AppLog.w(RestaurantDetailLoader.class, "Load failed", jsonException);
    } catch (CheckedConnectionException checkedConnectEx) {
      AppLog.w(RestaurantDetailLoader.class, "Load failed", checkedConnectEx);
    }
    if (!loaded) {
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
          new Intent("RESTAURANT_RESERVATIONS_LOAD_FAILED"));
    }

    // After a failure the pair keeps whatever was fetched before the exception, for example a user
    // with a null restaurant.
    return new Two<>(user, restaurant);
  }

  /** Waits half a second before every load except the first one */
  private void artificialPause() {
    if (firstRun) {
      firstRun = false;
      return;
    }

    try {
      // An interrupt only cuts the pause short; the load still runs.
      Thread.sleep(500);
    }
    catch (InterruptedException ignored) {}
  }
}
