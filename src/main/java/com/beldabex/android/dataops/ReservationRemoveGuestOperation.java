/*
 * Sends a request to remove a guest from a reservation. Callers go through reservationRemoveGuest,
 * because the constructor is private.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldabex.android.data.Reservation;
import com.beldabex.android.network.NetworkCalls;

public class ReservationRemoveGuestOperation extends UserSupressableOperation {

	private Reservation	mReservation;

	private ReservationRemoveGuestOperation(Context context, Reservation reservation) {
		super(context);
		mReservation = reservation;
	}

	@Override
	public void doOperation() throws Exception {
		NetworkCalls.reservationRemoveGuest(getContext(), mReservation);
	}

	@Override
	public String getBroadcastKey() {
		return "RESERVATION_GUEST_REMOVED";
	}

	/**
	 * APP_DATA_CHANGED is broadcast immediately after dispatch, not after the server confirms the
	 * removal.
	 */
	public static void reservationRemoveGuest(Context context, Reservation reservation) {
		OperationDispatch.runOperation(new ReservationRemoveGuestOperation(context, reservation));
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("APP_DATA_CHANGED"));
	}
}
