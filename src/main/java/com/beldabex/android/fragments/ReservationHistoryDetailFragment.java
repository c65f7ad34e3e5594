/*
 * Shows one past reservation, chosen by the RESERVATION_ID intent extra. It first searches the
 * cached reservation history and lays the match out at once. Otherwise it shows the loading screen
 * and starts loader 0, which fetches the reservation from the network. onLoadFinished then hides
 * the loading screen, lays out whatever arrived and destroys the loader. A delayed receiver for
 * USER_RESERVATION_HISTORY_LOADED is registered in onCreate, but its handler does nothing.
 */
package com.beldabex.android.fragments;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldabex.android.R;
import com.beldabex.android.data.PagingListWrapper;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.loaders.CoverAppBasedLoader;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.reservations.ReservationHistoryDetailStub;
import com.beldabex.android.utils.AppLog;

import org.json.JSONException;

import java.util.List;

public class ReservationHistoryDetailFragment extends AbstractDataProviderFragment
        implements LoaderManager.LoaderCallbacks<Reservation>
{

    View vBase;

    ReservationHistoryDetailStub vReservation;

    ReservationHistoryBroadcastReceiver mReservationHistoryReceiver;

    Reservation mReservation;

    int mReservationID;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mReservationHistoryReceiver = new ReservationHistoryBroadcastReceiver();
        addDelayedBroadcastReceiver(mReservationHistoryReceiver);

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vBase = inflater.inflate(R.layout.fragment_reservation_history_detail, container, false);
        assert vBase != null;

        // The stub must exist before layoutReservation runs, because both the cached path and the
        // loader path write through it.
        vReservation = new ReservationHistoryDetailStub(getActivity(), vBase);
        return vBase;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        assert getActivity() != null;
        // -1 is returned when the extra is absent, so a missing ID falls into the negative check
        // below and closes the activity.
        mReservationID = getActivity().getIntent().getIntExtra("RESERVATION_ID", -1);

        if (mReservationID < 0)
            getActivity().finish();
        else
        {
            PagingListWrapper<List<Reservation>> reservationHistory = NetworkCalls.getDataCache().getReservationHistory();
            if (reservationHistory != null && reservationHistory.getList() != null)
            {
                // Linear scan by identifier. The first matching entry is used, so duplicate IDs in
                // the cache resolve to the earliest one.
                for (Reservation reservation : reservationHistory.getList())
                {
                    if (mReservationID == reservation.getIdentifier())
                    {
                        mReservation = reservation;
                        layoutReservation(mReservation);
                        // Returning here skips both the loader and the loading screen, since the
                        // cached data is already on screen.
                        return;
                    }
                }
            }

            LoaderManager lm = getLoaderManager();
            if (lm != null)
                lm.initLoader(0, null, this);

            // The loading screen stays up until onLoadFinished hides it.
            showLoadingScreen(true,false);
        }
    }

    public void layoutReservation(Reservation reservation)
    {
        vReservation.layoutStub(reservation);
    }

    @Override public Loader<Reservation> onCreateLoader(int id, Bundle args)
    {
        // A past reservation that isn't in the cached history is loaded from the server.
        return new CoverAppBasedLoader<Reservation>(getActivity())
        {
            @Override public Reservation loadInBackground()
            {
                try
                {
                    // This is called before the reservation request on the same background thread,
                    // and any exception it throws is caught below.
                    NetworkCalls.checkUserInfoLoaded(getContext());
                    return NetworkCalls.loadReservation(getContext(), mReservationID);
                }
                catch (CheckedConnectionException | JSONException e)
                {
                    // On a connection or JSON failure the error is logged and null is returned.
                    // That null reaches onLoadFinished and is handed to the stub unchanged.
                    AppLog.softCrash(getClass(), "Failed to load the past reservation", e);
                    return null;
                }
            }
        };
    }

    @Override public void onLoadFinished(Loader<Reservation> loader, Reservation data)
    {
        // A result delivered after the fragment has left its activity is dropped, because the view
        // work below needs that activity.
        if (getActivity() == null)
            return;

        showLoadingScreen(false);

        mReservation = data;
        layoutReservation(mReservation);

        // Destroying loader 0 means a later initLoader with the same ID builds a new loader
        // instead of redelivering this result.
        LoaderManager lm = getLoaderManager();
        if (lm != null)
            lm.destroyLoader(0);
    }

    @Override public void onLoaderReset(Loader<Reservation> loader)
    {
    }

    private class ReservationHistoryBroadcastReceiver extends DelayedBroadcastReceiver
    {

        @Override public IntentFilter createFilter()
        {
            return new IntentFilter("USER_RESERVATION_HISTORY_LOADED");
        }

        @Override public void onReceiveDelayed(Context context, Intent intent)
        {
        }
    }
}
