/*
 * Adapts the contact picker to inviting people to a reservation. It hides the action bar, tightens
 * the search padding and restyles the invite button in red. Searches and confirmed invites are
 * forwarded to an OnInviteListener set by the host, and are dropped silently when none is set.
 * updateReservation marks the adapter as floatable only when both the cached user and the
 * reservation's restaurant allow floats.
 */
package com.beldabex.android.fragments;

import android.os.Bundle;
import android.view.View;

import com.beldabex.android.R;
import com.beldabex.android.data.Invitee;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;

import java.util.List;

public class ReservationInvitePickerFragment extends CoverContactPickerFragment
{

    public interface OnInviteListener
    {
        void onInvite(List<Invitee> invites);

        void onSearchContacts(String query);
    }

    OnInviteListener mInviteListener;

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        vActionBar.setVisibility(View.GONE);

        int smallPadding = getResources().getDimensionPixelSize(R.dimen.spacing_between);
        vSearchWrapper.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

        vInvite.setBackgroundResource(R.drawable.selector_red_button_background_without_padding);
        vInviteWrapper.setBackgroundColor(getResources().getColor(R.color.red_background));
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created by the parent fragment and may still be null here, in which case
        // re-invites are simply not enabled.
        if (mAdapter != null)
            mAdapter.allowRevites();
    }

    @Override public void onInvitesSearched(String query)
    {
        if (mInviteListener != null)
            mInviteListener.onSearchContacts(query);
    }

    @Override public void onInvite(List<Invitee> selectedContacts)
    {
        if (mInviteListener != null)
            mInviteListener.onInvite(selectedContacts);
    }

    public void updateReservation(Reservation reservation)
    {
        if (mAdapter != null)
        {
            User user = NetworkCalls.getUserInfoFromCache();
            // Both flags start false, so a missing user, customer, reservation or restaurant
            // counts as "not enabled".
            boolean isUserFloatEnabled = false,
                    isReservationFloatEnabled = false;
            if (user != null && user.customer != null)
                isUserFloatEnabled = user.customer.isFloatEnabled;
            if (reservation != null && reservation.restaurant != null)
                isReservationFloatEnabled = reservation.restaurant.isFloatEnabled;

            // This call only turns the indicator on. A later reservation where either flag is
            // false does not turn it off.
            if (isUserFloatEnabled && isReservationFloatEnabled)
                mAdapter.indicateFloatability();
        }
    }

    public void setInviteListener(OnInviteListener inviteListener)
    {
        mInviteListener = inviteListener;
    }
}
