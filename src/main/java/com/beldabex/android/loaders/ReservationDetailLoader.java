package com.beldabex.android.loaders;

import android.content.Context;

import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.Two;
import com.beldabex.android.data.User;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.AppLog;

import org.json.JSONException;

/** This loader loads the details of a reservation together with the user info. */
public class ReservationDetailLoader extends CoverAppBasedLoader<Two<Reservation, User>> {
  // This is the reservation ID that we want to load details for.
  private final int mReservationID;

  /** Call super constructor and save reservation ID that we want to load details for. */
  public ReservationDetailLoader(Context context, int reservationID) {
    super(context);

    mReservationID = reservationID;
  }

  @Override
  protected String[] getBroadcastStrings() {
    return new String[] {"USER_INFO_CHANGED"};
  }

  /**
   * This will load the user information and the reservation. For a negative reservation ID it
   * waits for 2 seconds and returns null.
   */
  @Override
  public Two<Reservation, User> loadInBackground() {
    try {
      User reservationUser = NetworkCalls.checkUserInfoLoaded(getContext());
      // A negative ID skips all lookups, sleeps 2 seconds and returns null.
      if (mReservationID >= 0) {
        // Get the currently cached result.
        Reservation reservationFromCache = NetworkCalls.getDataCache().getReservationFromUser(
            mReservationID);
        // The network is only used on a cache miss; a cached reservation is returned without being
        // refreshed.
        if (reservationFromCache == null) {
          // The retrieval call will store the reservation in the user object,
          // so we don't need to do anything with its return value.
          NetworkCalls.loadReservation(getContext(), mReservationID);
        }
        // Read the reservation from the cache again so the most recent version is returned.
        Reservation updatedReservation = NetworkCalls.getDataCache().getReservationFromUser(
            mReservationID);

        // The reservation can still be null if it is absent from the cache after loading.
        return new Two<>(updatedReservation,
            reservationUser);
      } else {
        // Wait of 2 seconds before returning no reservation.
        try {
          // An interrupt only prints the stack trace; null is still returned.
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    } catch (JSONException jsonException) {
      throw new RuntimeException(jsonException);
    } catch (CheckedConnectionException checkedConnectEx) {
      // A connection failure returns null, while a JSON error is rethrown.
      AppLog.w(this.getClass(), "Failed to load reservation details");
    }
    return null;
  }
}
