package com.beldabex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base for fragments that react to reservation broadcasts. It creates the receiver but never
 * registers it itself.
 */
abstract public class UpdateOnReservationFragment extends AbstractDataProviderFragment {

    private ReservationUpdateReceiver updateReceiver = new ReservationUpdateReceiver();

    abstract protected void reservationUpdateNotification(Context context, Intent intent);

    class ReservationUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reservationUpdateNotification(context, intent);
        }
    }
}
