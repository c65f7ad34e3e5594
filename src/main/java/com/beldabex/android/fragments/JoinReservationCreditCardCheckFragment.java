/*
 * Makes sure the user has a default credit card before joining the reservation named by the
 * "RESERVATION_ID" extra. The user is read from the network cache or, if missing, from a
 * UserProfileLoader, and onLoadFinished decides either way. With a default card the join runs at
 * once; without one the hidden card form is shown, and onCreditCardAdded joins with the loaded
 * customer once a card is added. Joining dispatches a ReservationJoinOperation, opens
 * ReservationDetailActivity and finishes this activity without waiting for the operation.
 */
package com.beldabex.android.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import com.beldabex.android.ReservationDetailActivity;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Customer;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ReservationJoinOperation;
import com.beldabex.android.loaders.UserProfileLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class JoinReservationCreditCardCheckFragment extends AbstractCreditCardAddFragment implements LoaderManager.LoaderCallbacks<User> {

    int mReservationID;
    User mUser;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The form stays invisible until it is known that no default card exists, so a user who
        // already has one never sees it.
        vBase.setVisibility(View.INVISIBLE);

        mReservationID = getActivity().getIntent().getIntExtra("RESERVATION_ID", -1);
        // A missing extra gives the default -1, which leaves nothing to join, so the activity is
        // closed.
        if (mReservationID < 0) {
            getActivity().finish();
            return;
        }

        User user = NetworkCalls.getUserInfoFromCache();
        if (user == null) {
            showLoadingScreen(true);

            this.getLoaderManager().restartLoader(0, null, this);
        } else {
            // A cached user goes through the same path as a loaded one, with a null loader.
            onLoadFinished(null, user);
        }

    }


    @Override
    public void onCreditCardAdded() {

        // Relies on mUser, which is only set in onLoadFinished; the form that leads here is made
        // visible only after that point.
        joinReservation(mUser.customer);

        TrackingUtils.addCard("join", NetworkCalls.getReservationFromCache(mReservationID));

    }

    public void joinReservation(Customer c) {
        
        ReservationJoinOperation reservationJoinOperation = new ReservationJoinOperation(getActivity(), mReservationID, c);
        OperationDispatch.runOperation(reservationJoinOperation);

        ReservationDetailActivity.callMe(getActivity(), -1, -1, true);
        getActivity().finish();
    }



    @Override
    public Loader<User> onCreateLoader(int id, Bundle args) {
        return new UserProfileLoader(getActivity());
    }


    @Override
    public void onLoadFinished(Loader<User> loader, User data) {
        if (data != null) {

            // ID 0 matches the restartLoader call. This also runs on the cache path, where no
            // loader was started.
            this.getLoaderManager().destroyLoader(0);
            mUser = data;

            Customer c = mUser.customer;

            CreditCard creditCard = c.defaultCreditCard;

            if (creditCard == null) {
                showLoadingScreen(false);
                vBase.setVisibility(View.VISIBLE);

                vCreditCardValidator.getFieldHolder().requestFocusOnChild();
            } else {

                joinReservation(c);

            }


        }
    }

    @Override
    public void onLoaderReset(Loader<User> loader) {
    }
}
