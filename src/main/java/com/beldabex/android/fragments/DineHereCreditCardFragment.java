/*
 * Card-add screen that, after the base class handles an added card, records a "join" tracking
 * event for the cached reservation named by the RESERVATION_ID extra, or -1 if that extra is
 * absent.
 */
package com.beldabex.android.fragments;

import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class DineHereCreditCardFragment extends AbstractCreditCardAddFragment {

    @Override
    public void onCreditCardAdded() {
        super.onCreditCardAdded();
        TrackingUtils.addCard("join", NetworkCalls.getReservationFromCache(getActivity().getIntent().getIntExtra("RESERVATION_ID", -1)));
    }
}
