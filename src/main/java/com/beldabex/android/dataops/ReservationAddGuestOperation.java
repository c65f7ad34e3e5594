/*
 * Sends a request to add a guest to the reservation. Callers go through reservationAddGuest,
 * because the constructor is private.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldabex.android.data.Customer;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.network.NetworkCalls;

public class ReservationAddGuestOperation extends UserSupressableOperation {

	private Reservation	mReservation;

	private ReservationAddGuestOperation(Context context, Reservation reservation) {
		super(context);
		mReservation = reservation;
	}

	@Override
	public void doOperation() throws Exception {
		Customer success = NetworkCalls.reservationAddGuest(getContext(), mReservation);
		// A null Customer from the server is turned into an exception, so the dispatcher records
		// the operation as failed.
		if (success == null) throw new Exception();
	}

	@Override
	public String getBroadcastKey() {
		return "RESERVATION_GUEST_ADDED";
	}

	/**
	 * APP_DATA_CHANGED is broadcast right after dispatch, without waiting for the server call to
	 * finish.
	 */
	public static void reservationAddGuest(Context context, Reservation reservation) {
		OperationDispatch.runOperation(new ReservationAddGuestOperation(context, reservation));
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APP_DATA_CHANGED"));
	}

}
