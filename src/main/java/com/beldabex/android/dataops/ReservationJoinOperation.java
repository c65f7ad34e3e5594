/*
 * Joins a reservation for a customer and reports the joined ID and prior-reservation state in the
 * result intent.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.data.Customer;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.UserReservation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.CustomerStateMachine;

public class ReservationJoinOperation extends UserSupressableOperation {

	/**
	 * The -1 default is always overwritten, since both constructors assign the ID.
	 */
	private int mReservationID = -1;
	private boolean mHadReservation = false;
	private Customer mCustomer;
	private UserReservation mJoinedReservation;

	/**
	 * This constructor leaves mHadReservation false; only the Reservation constructor samples
	 * isOnAnActiveReservation.
	 */
	public ReservationJoinOperation(Context context, int reservationID, Customer customer) {
		super(context);
		mReservationID = reservationID;
		mCustomer = customer;
	}

	public ReservationJoinOperation(Context context, Reservation reservation, Customer customer) {
		super(context);
		mReservationID = reservation.identifier;
		mCustomer = customer;
		mHadReservation = CustomerStateMachine.isOnAnActiveReservation();
	}

	@Override
	public void doOperation() throws Exception {
		mJoinedReservation = NetworkCalls.reservationJoin(getContext(), mReservationID, mCustomer);
	}

	@Override
	protected void onSendSuccessfulResult(Intent resultIntent) {
		// The joined ID extra is added only when reservationJoin returned a reservation.
		// ARG_HAD_RESERVATION is always added.
		if (mJoinedReservation != null) {
			resultIntent.putExtra("ARG_RESERVATION_JOINED_ID", mJoinedReservation.identifier);
		}
		resultIntent.putExtra("ARG_HAD_RESERVATION", mHadReservation);
	}

	@Override
	public String getBroadcastKey() {
		return "RESERVATION_JOINED";
	}
}
