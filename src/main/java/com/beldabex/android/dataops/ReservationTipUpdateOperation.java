/*
 * Updates a reservation's tip on the server. After success it reports the old and new amount and
 * percent to tracking.
 */
package com.beldabex.android.dataops;

import android.app.Application;

import com.beldabex.android.data.Reservation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class ReservationTipUpdateOperation extends UserSupressableOperation {

	private Reservation mReservation;
	/**
	 * The new values are boxed Floats and are passed unchanged to both the network call and
	 * tracking; the old values are primitive floats.
	 */
	private Float mPercent;
	private Float mAmount;
	
	private float mOldPercent;
	private float mOldAmount;

	public ReservationTipUpdateOperation(Application context, Reservation reservation, float oldAmount, float oldPercent, Float amount, Float percent) {
		super(context);
		mReservation = reservation;
		mOldAmount = oldAmount;
		mOldPercent = oldPercent;
		mAmount = amount;
		mPercent = percent;
	}

	@Override
	public void doOperation() throws Exception {
		NetworkCalls.reservationUpdateTip(getContext(), mReservation.identifier, mAmount, mPercent);
	}
	
	

	@Override
	public void onOperationSuccess() {
		// The parent's success handling runs before the tracking event.
		super.onOperationSuccess();
		
		TrackingUtils.changeTip(mOldPercent, mPercent, mOldAmount, mAmount, "reservation", mReservation);
	}

	@Override
	public String getBroadcastKey() {
		return "RESERVATION_TIP_UPDATED";
	}
}
