/*
 * Tells the server about a reservation and broadcasts under USER_INFO_CHANGED. A null server
 * response counts as failure.
 */
package com.beldabex.android.dataops;

import android.app.Application;

import com.beldabex.android.data.Reservation;
import com.beldabex.android.network.NetworkCalls;

public class ReservationNotifyServerOperation extends UserSupressableOperation {
	int mReservationID;

	public ReservationNotifyServerOperation(Application context, Reservation reservation) {
		super(context);
		mReservationID = reservation.getIdentifier();
	}

	@Override
	public void doOperation() throws Exception {
		Reservation success = NetworkCalls.reservationServerNotified(getContext(), mReservationID);
		// Throwing on null makes the dispatcher record a failed result instead of a success.
		if (success == null) throw new Exception();
	}

	@Override
	public String getBroadcastKey() {
		return "USER_INFO_CHANGED";
	}

}
