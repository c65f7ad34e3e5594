/*
 * Cancels a reservation the user owns, or leaves one they do not own. The local cache is updated
 * before the network call is made.
 */
package com.beldabex.android.dataops;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;

public class ReservationCancelOperation extends CoverOperation {

	int		mReservationId;
	boolean	mIsMine;

	private ReservationCancelOperation(Application context, int reservationId, boolean isMine) {
		super(context);
		mReservationId = reservationId;
		mIsMine = isMine;
	}

	@Override
	public void doOperation() throws Exception {
		// mIsMine picks the call: true goes to reservationCancel, false goes to reservationLeave,
		// both for the same reservation ID.
		if (mIsMine) {
			NetworkCalls.reservationCancel(getContext(), mReservationId);
		} else {
			NetworkCalls.reservationLeave(getContext(), mReservationId);
		}
	}

	@Override
	public String getBroadcastKey() {
		return "RESERVATION_CANCELLED";
	}

	public static void callCancel(Application context, int reservationId, boolean isMine) {
		User user = NetworkCalls.getUserInfoFromCache();
		// With no cached user, the cache is left as it is and nothing is broadcast, but the
		// network operation is still dispatched.
		if (user != null) {
			NetworkCalls.removeReservationFromCache(reservationId, isMine);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APP_DATA_CHANGED"));
		}
		OperationDispatch.runOperation(new ReservationCancelOperation(context, reservationId, isMine));
	}
}
