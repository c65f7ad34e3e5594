/*
 * Invites contacts to a reservation by sending all their phone numbers in one call. It keeps the
 * server's float limit and exceeded flag for the result intent. It then refreshes cached user
 * info, saves the invitees locally and records tracking.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.cache.ReservationsInvitesCache;
import com.beldabex.android.data.Invitee;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.Two;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.TrackingUtils;

import java.util.List;

public class ReservationContactInviteOperation extends CoverOperation {

	Reservation mReservation;
	List<Invitee> mInvitedContacts;
	boolean mExceedFloatLimit = false;
	int mFloatLimit;

	public ReservationContactInviteOperation(Context context, Reservation reservation, List<Invitee> contacts) {
		super(context);
		mReservation = reservation;
		mInvitedContacts = contacts;
	}

	@Override
	public void doOperation() throws Exception {
		// Builds one comma-separated string through StringUtils.join from each invitee's
		// getPhoneNumbers.
		final String joinedPhoneStrings = StringUtils.join(mInvitedContacts, ",", new StringUtils.ObjectPrinter<Invitee>() {
			@Override
			public String printObject(Invitee object) {
				return object.getPhoneNumbers();
			}
		});

		// first is stored as the float limit and second as the exceeded flag; both are read later
		// by onSendSuccessfulResult.
		Two<Integer, Boolean> results = NetworkCalls.reservationContactInvite(getContext(), mReservation.identifier, joinedPhoneStrings);
		mFloatLimit = results.first;
		mExceedFloatLimit = results.second;

		// Failures here are caught and only printed, so a failed user-info refresh does not turn a
		// completed invite into a failed operation.
		try {
			User userInfo = NetworkCalls.userGetInfo(getContext());
			NetworkCalls.getDataCache().userSetFromOtherCall(userInfo);
		} catch (Exception e) {
			// Doesnt matter if this fails.
			e.printStackTrace();
		}
	}

	@Override
	public void onOperationSuccess() {
		ReservationsInvitesCache.getInstance().saveInvitesForReservation(mReservation.identifier, mInvitedContacts);
		
		// Example: three invitees with one having mHasCover gives inviteSent(3, 1, reservation).
		int totalInvited = mInvitedContacts.size();
		int onCover = 0;
		for (Invitee invitee : mInvitedContacts) {
			if(invitee.mHasCover) onCover++;
		}
		
		TrackingUtils.inviteSent(totalInvited, onCover, mReservation);
	}

	@Override
	public void onSendSuccessfulResult(Intent resultIntent) {
		resultIntent.putExtra("EXTRA_FLOAT_LIMIT", mFloatLimit);
		resultIntent.putExtra("EXTRA_EXCEEDED_FLOAT_LIMITS", mExceedFloatLimit);
	}

	@Override
	public String getBroadcastKey() {
		return "RESERVATION_INVITED_CONTACT";
	}
}
