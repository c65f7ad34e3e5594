package com.beldabex.android.loaders;

import android.content.Context;

import com.beldabex.android.data.PagingListWrapper;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.AppLog;

import org.json.JSONException;

import java.util.List;

/***
 * Loader that loads the reservation history for a user.
 */
public class ReservationHistoryLoader extends CoverAppBasedLoader<PagingListWrapper<List<Reservation>>> {

  public ReservationHistoryLoader(Context context) {
    super(context);
  }

  @Override
  protected String getBroadcastString() {
    return "USER_INFO_CHANGED";
  }

  /**
   * Load the first page of the reservation history. On a connection failure an empty
   * wrapper is returned.
   */
  @Override
  public PagingListWrapper<List<Reservation>> loadInBackground() {
    PagingListWrapper<List<Reservation>> toReturn;
    try {
      // The history request names the cached customer, so the user is loaded first.
      NetworkCalls.checkUserInfoLoaded(getContext());
      // The return value is ignored; the result is read from the data cache afterwards. Page 0 is
      // the first page.
      NetworkCalls.getUserReservationHistory(getContext(), 0);
      toReturn = NetworkCalls.getDataCache().getReservationHistory();
    } catch (CheckedConnectionException | JSONException checkedConnectionEx) {
      AppLog.softCrash(this.getClass(), "Failed to load user info", checkedConnectionEx);
      // The wrapped list is null here, not empty, so consumers must check for null.
      toReturn = new PagingListWrapper<>(null, false);
    }

    return toReturn;
  }
}
