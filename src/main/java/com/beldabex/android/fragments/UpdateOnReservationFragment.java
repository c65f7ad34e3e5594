/*
 * Relays local broadcasts for four reservation actions (guest added, guest removed, tip updated,
 * contact uninvited) to reservationUpdateNotification, which subclasses implement. The receiver
 * passes along only the context and intent, so subclasses tell events apart with
 * intent.getAction().
 */
package com.beldabex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for fragments that react to reservation broadcasts: the results of the reservation
 * operations that nothing else hears. The receiver is registered from onCreate to onDestroy.
 */
abstract public class UpdateOnReservationFragment extends AbstractDataProviderFragment {

    /**
     * One instance per fragment, so the object registered in onCreate is the same one unregistered
     * in onDestroy.
     */
    private ReservationUpdateReceiver updateReceiver = new ReservationUpdateReceiver();

    abstract protected void reservationUpdateNotification(Context context, Intent intent);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("RESERVATION_GUEST_ADDED");
        filter.addAction("RESERVATION_GUEST_REMOVED");
        filter.addAction("RESERVATION_TIP_UPDATED");
        filter.addAction("RESERVATION_UNINVITED_CONTACT");
        // LocalBroadcastManager only delivers broadcasts sent through it inside this process, not
        // system-wide broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    class ReservationUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reservationUpdateNotification(context, intent);
        }
    }
}
