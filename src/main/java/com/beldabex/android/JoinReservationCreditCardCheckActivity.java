/*
 * Credit-card check screen for joining a reservation: it reuses CreditCardAddActivity and only
 * swaps in JoinReservationCreditCardCheckFragment as the hosted fragment.
 */
package com.beldabex.android;

import com.beldabex.android.fragments.AbstractCreditCardAddFragment;
import com.beldabex.android.fragments.JoinReservationCreditCardCheckFragment;

public class JoinReservationCreditCardCheckActivity extends CreditCardAddActivity {
    @Override
    public AbstractCreditCardAddFragment onCreateFragment() {
        return new JoinReservationCreditCardCheckFragment();
    }
}
