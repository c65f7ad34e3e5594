package com.beldabex.android.loaders;

import android.content.Context;
import android.location.Location;

import com.beldabex.android.data.Restaurant;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;

import java.util.List;

import org.json.JSONException;

/***
 * Loader that loads a list of restaurants near you. This will use the location of the user that
 * the CoverApplication provides and returns null if no location is known.
 */
public class LocalRestaurantsLoader extends CoverAppBasedLoader<List<Restaurant>> {

  public LocalRestaurantsLoader(Context context) {
    super(context);
  }

  @Override
  protected String getBroadcastString() {
    return null;
  }

  @Override
  public List<Restaurant> loadInBackground() {
    // User info is loaded before the location is read, so a failure there aborts the whole load.
    try {
      // Start loading the user info synchronously.
      NetworkCalls.checkUserInfoLoaded(getContext());

      // Retrieve the location from the CoverApplication.
      Location currentLocation = findApplication().getLastLocation();

      // If the user's location is null, return null.
      if (currentLocation == null) { return null; }

      // Load the list of restaurants near the user.
      return NetworkCalls.restaurantsSearchNearCurrentLocation(
          getContext(), currentLocation).mRestaurants;
    } catch (JSONException jsonException) {
      // JSON failures are rethrown unchecked; a null result means the location is unknown or the
      // connection failed.
      throw new RuntimeException(jsonException);
    } catch (CheckedConnectionException checkedConnectEx) {
      return null;
    }
  }
}
