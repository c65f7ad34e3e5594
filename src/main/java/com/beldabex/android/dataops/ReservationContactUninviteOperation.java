/*
 * Asks the server to remove an invited customer from a reservation and records the removal for
 * tracking.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.Customer;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class ReservationContactUninviteOperation extends UserSupressableOperation {

	Customer mCustomer;
	Reservation mReservation;

	public ReservationContactUninviteOperation(Context context, Reservation reservation, Customer contact) {
		super(context);
		mReservation = reservation;
		mCustomer = contact;
	}

	@Override
	public void doOperation() throws Exception {
		NetworkCalls.reservationContactUninvite(getContext(), mReservation.identifier, mCustomer.identifier);
	}

	@Override
	public void onOperationSuccess() {
		// The third and fourth arguments are always opposites, taken from the customer's isFloated
		// flag.
		TrackingUtils.removeInvited(mReservation, true, mCustomer.isFloated, !mCustomer.isFloated);
	}

	@Override
	public String getBroadcastKey() {
		return "RESERVATION_UNINVITED_CONTACT";
	}

}
