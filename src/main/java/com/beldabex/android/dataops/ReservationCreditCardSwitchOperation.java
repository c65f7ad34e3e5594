/*
 * Moves a reservation's payment to another credit card on the server. After success it updates the
 * cached reservation and records a payment-change tracking event.
 */
package com.beldabex.android.dataops;

import android.app.Application;

import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class ReservationCreditCardSwitchOperation extends UserSupressableOperation {

	private CreditCard mNewCard;
	private Integer mReservationId;
	private boolean mCardJustAdded = false;

	public ReservationCreditCardSwitchOperation(Application context, Reservation reservation, CreditCard newCard, boolean isComingFromAdd) {
		super(context);
		mNewCard = newCard;
		mReservationId = reservation.identifier;
		mCardJustAdded = isComingFromAdd;
	}

	public CreditCard getNewCard() {
		return mNewCard;
	}

	@Override
	public void doOperation() throws Exception {
		NetworkCalls.reservationSwitchCreditCard(getContext(), mNewCard.identifier, mReservationId);
	}

	@Override
	public void onOperationSuccess() {
		// The cache is only changed after the server accepts the switch. A reservation missing
		// from the cache is skipped.
		Reservation reservation = NetworkCalls.getReservationFromCache(mReservationId.intValue());
		if (reservation != null) {
			reservation.updateCreditCard(mNewCard);
		}

		// Tracking still runs when the reservation is not cached. The stage is "post_submission"
		// if the bill was submitted, otherwise "in_meal".
		boolean billSubmitted = TrackingUtils.reservationBillSubmitted(reservation);
		TrackingUtils.changePayment(reservation, mCardJustAdded, (billSubmitted) ? "post_submission" : "in_meal");
	}

	@Override
	public String getBroadcastKey() {
		return null;
	}
}
