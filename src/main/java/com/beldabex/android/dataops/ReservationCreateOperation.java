/*
 * Creates a reservation at a restaurant for the loaded user's customer. The new reservation ID and
 * whether the user already had an active reservation go into the result intent.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.data.Reservation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.CustomerStateMachine;

public class ReservationCreateOperation extends UserSupressableOperation {

	int mRestaurantId;
	int mReservationId;
	boolean mHadReservation = false;

	public ReservationCreateOperation(Context context, int restaurantId) {
		super(context);
		mRestaurantId = restaurantId;
		// Read at construction, before the network call, so it reflects the state from before this
		// reservation exists.
		mHadReservation = CustomerStateMachine.isOnAnActiveReservation();
	}

	@Override
	public void doOperation() throws Exception {
		Reservation reservation = NetworkCalls.reservationCreateAtRestaurant(getContext(), mRestaurantId,
				NetworkCalls.checkUserInfoLoaded(getContext()).customer);
		// A null reservation would throw a NullPointerException here, which the dispatcher records
		// as a failure.
		mReservationId = reservation.identifier;
	}

	@Override
	public void onSendSuccessfulResult(Intent resultIntent) {
		resultIntent.putExtra("ARG_RESERVATION_ID", mReservationId);
		resultIntent.putExtra("ARG_HAD_RESERVATION", mHadReservation);
	}

	@Override
	public String getBroadcastKey() {
		return "RESERVATION_CREATED";
	}
}
