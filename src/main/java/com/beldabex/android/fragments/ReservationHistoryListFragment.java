/*
 * Lists the user's past reservations, with a "loading more" footer and an empty-state view.
 * onActivityCreated uses the cached history directly when it has a list, and otherwise shows the
 * loading screen and runs a ReservationHistoryLoader as loader 0. The cached path, the loader and
 * each successful USER_RESERVATION_HISTORY_LOADED broadcast all feed onLoadFinished. That method
 * rebuilds the adapter contents, footer and empty view, reports to the hosting
 * ReservationHistoryListActivity, hides the loading screen and destroys the loader.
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
import android.widget.ListView;

import com.beldabex.android.R;
import com.beldabex.android.ReservationHistoryListActivity;
import com.beldabex.android.data.PagingListWrapper;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.loaders.ReservationHistoryLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.ui.adapters.ReservationHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReservationHistoryListFragment extends AbstractDataProviderFragment
        implements LoaderManager.LoaderCallbacks<PagingListWrapper<List<Reservation>>>
{

    View vBase;

    ListView vList;
    ReservationHistoryAdapter mAdapter;
    ReservationHistoryBroadcastReceiver mReservationHistoryReceiver;
    View vPagingFooter,
            vEmpty;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mReservationHistoryReceiver = new ReservationHistoryBroadcastReceiver();
        addDelayedBroadcastReceiver(mReservationHistoryReceiver);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vBase = inflater.inflate(R.layout.fragment_reservation_history, container, false);
        assert vBase != null;

        vList = (ListView) vBase.findViewById(R.id.reservation_history_list);
        vEmpty = vBase.findViewById(R.id.reservation_history_empty);

        // The footer is inflated without a parent and attached before any adapter is set.
        // onLoadFinished later adds or removes this same view depending on hasMore.
        vPagingFooter = inflater.inflate(R.layout.list_item_loading_more, null);
        vList.addFooterView(vPagingFooter);

        return vBase;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        PagingListWrapper<List<Reservation>> reservationhistory = NetworkCalls.getDataCache().getReservationHistory();

        // A missing wrapper and a wrapper whose list is null are both treated as "not loaded yet".
        if (reservationhistory == null || reservationhistory.getList() == null)
        {
            showLoadingScreen(true,false);
            LoaderManager lm = getLoaderManager();
            if (lm != null)
                lm.initLoader(0, null, this);
        }
        else
            onLoadFinished(null,reservationhistory);

    }

    @Override public Loader<PagingListWrapper<List<Reservation>>> onCreateLoader(int id, Bundle args)
    {
        return new ReservationHistoryLoader(getActivity());
    }

    @Override public void onLoadFinished(Loader<PagingListWrapper<List<Reservation>>> loader,
                                         PagingListWrapper<List<Reservation>> data)
    {
        if (getActivity() == null)
            return;

        // When data is null, neither branch runs, so the list and empty view keep their state.
        // Only the activity report, the loading screen and the loader are updated.
        if ( data != null )
        {
            if (data.getList() != null && !data.getList().isEmpty() )
            {
                // The copy is made while holding the list's own monitor, so the adapter gets a
                // separate ArrayList instead of sharing the wrapper's list.
                synchronized (data.getList())
                {
                    ArrayList<Reservation> dataCopy = new ArrayList<>(data.getList().size());
                    for (Reservation reservation : data.getList())
                    {
                        dataCopy.add(reservation);
                    }

                    // Three cases: more pages and no footer adds it; no more pages and a footer
                    // present removes it; anything else leaves the footer alone.
                    // getFooterViewsCount counts every footer, and only this one is ever added
                    // here.
                    if (data.hasMore() && vList.getFooterViewsCount() == 0)
                        vList.addFooterView(vPagingFooter);
                    else if (!data.hasMore() && vList.getFooterViewsCount() > 0)
                        vList.removeFooterView(vPagingFooter);

                    vEmpty.setVisibility(View.GONE);
                    // The first non-empty result creates the adapter and makes it the scroll
                    // listener. Later results replace its contents in place.
                    if (mAdapter == null)
                    {
                        mAdapter = new ReservationHistoryAdapter(getActivity(), dataCopy,-1);
                        vList.setAdapter(mAdapter);
                        vList.setOnScrollListener(mAdapter);
                    }
                    else
                    {
                        mAdapter.clear();
                        mAdapter.addAll(dataCopy);
                    }

                    mAdapter.onDoneLoading();
                    mAdapter.setHasMore(data.hasMore());
                }
            }
            else
            {
                // Reached when the list is null or empty: the empty view is shown and the paging
                // footer is dropped.
                vEmpty.setVisibility(View.VISIBLE);
                if (vList.getFooterViewsCount() > 0)
                    vList.removeFooterView(vPagingFooter);
            }
        }

        ((ReservationHistoryListActivity)getActivity()).networkCallFinished(data != null);

        showLoadingScreen(false);

        // Destroying loader 0 lets the next initLoader start a fresh load instead of redelivering
        // this result.
        LoaderManager lm = getLoaderManager();
        if (lm != null)
            lm.destroyLoader(0);

    }

    @Override public void onLoaderReset(Loader<PagingListWrapper<List<Reservation>>> loader)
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
            // Failed broadcasts are ignored. A successful one re-reads the cache rather than data
            // carried in the intent.
            if (CoverOperation.wasSuccessful(intent))
                onLoadFinished(null, NetworkCalls.getDataCache().getReservationHistory());
        }
    }
}
