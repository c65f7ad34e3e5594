/*
 * Shows one user's header and their reservation history, for a user whose id, name and avatar URL
 * come from the hosting activity's intent. onActivityCreated backs out when the id is missing;
 * otherwise it fills the header from the extras and starts loader 0 behind a loading screen.
 * Results reach onLoadFinished either from ReservationHistoryLoader or from the broadcast
 * receiver, which passes the cached history. Each result is copied into the adapter, sets the
 * empty message and the paging footer, is reported to UserActivity, and ends with loader 0
 * destroyed.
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
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.UserActivity;
import com.beldabex.android.data.Customer;
import com.beldabex.android.data.PagingListWrapper;
import com.beldabex.android.data.Reservation;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.loaders.ReservationHistoryLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.users.UserHeaderStub;
import com.beldabex.android.ui.adapters.ReservationHistoryAdapter;
import com.beldabex.android.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View a Cover user's page
 */
public class UserFragment extends AbstractDataProviderFragment
        implements LoaderManager.LoaderCallbacks<PagingListWrapper<List<Reservation>>> {

    View vBase;
    ListView vList;
    TextView vEmpty;
    UserHeaderStub vUserHeader;

    /**
     * Paging footer, added in onCreateView and then added or removed by onLoadFinished depending
     * on whether more pages exist.
     */
    View vPagingFooter;
    /**
     * Created by the first non-null result and reused afterwards; it is also the list's scroll
     * listener.
     */
    ReservationHistoryAdapter mAdapter;
    ReservationHistoryBroadcastReceiver mReservationHistoryReceiver;

    /**
     * Stays -1 when the intent has no user id extra, which makes onActivityCreated leave the
     * screen.
     */
    int mUserID;
    String mUserName, mUserAvatarURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One receiver per fragment instance, handed to the base class in onCreate before any view
        // exists.
        mReservationHistoryReceiver = new ReservationHistoryBroadcastReceiver();
        addDelayedBroadcastReceiver(mReservationHistoryReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vBase = inflater.inflate(R.layout.fragment_user, container, false);
        assert vBase != null;

        /* Find all view */
        vList = (ListView) vBase.findViewById(R.id.fragment_user_list_view);
        vEmpty = (TextView) vBase.findViewById(R.id.fragment_user_empty);

        /* Style views */
        vEmpty.setText("You haven't dined with\nthis user yet!");
        // Only the top padding changes, to 120 dp converted to pixels, which pushes the message
        // down below the header.
        vEmpty.setPadding(vEmpty.getPaddingLeft(),
                AndroidUtils.convertDipToPix(getCoverApplication(), 120),
                vEmpty.getPaddingRight(),
                vEmpty.getPaddingBottom());

        /* Setup header stub */
        View userHeader = inflater.inflate(R.layout.stub_user_header, null);
        // The header is attached here, before onLoadFinished sets any adapter on the list.
        vList.addHeaderView(userHeader);
        vUserHeader = new UserHeaderStub(getActivity(), userHeader);

        vPagingFooter = inflater.inflate(R.layout.view_paging_reservation_history, null);
        // The footer starts attached; the first result removes it when the list is empty or has no
        // more pages.
        vList.addFooterView(vPagingFooter);

        return vBase;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        assert getActivity() != null;
        mUserID = getActivity().getIntent().getIntExtra("EXTRA_USER_ID", -1);
        // Any negative id counts as missing, not just the -1 default.
        if (mUserID < 0) {
            /* We haven't been built with enough information */
            getActivity().onBackPressed();

        } else {
            mUserName = getActivity().getIntent().getStringExtra("EXTRA_USER_NAME");
            mUserAvatarURL = getActivity().getIntent().getStringExtra("EXTRA_USER_URL");

            // A Customer is built from the intent extras alone, so the header renders before any
            // network data arrives.
            Customer customer = new Customer();
            customer.identifier = mUserID;
            customer.name = mUserName;
            customer.avatarUrl = mUserAvatarURL;
            vUserHeader.layoutStub(customer);

            LoaderManager loaderManager = getLoaderManager();
            // Id 0 must match the destroyLoader call in onLoadFinished.
            if (loaderManager != null) loaderManager.initLoader(0, null, this);
            showLoadingScreen(true, false);
        }
    }

    @Override
    public Loader<PagingListWrapper<List<Reservation>>> onCreateLoader(int id, Bundle args) {
        return new ReservationHistoryLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<PagingListWrapper<List<Reservation>>> loader, PagingListWrapper<List<Reservation>> data) {
        // When the fragment is detached, the result is dropped: nothing is reported and the loader
        // is not destroyed.
        if (getActivity() != null) {
            if (data != null) {
                // The list is locked only while it is copied, so the adapter gets its own list and
                // later changes to the wrapper's list do not reach it.
                synchronized (data.getList()) {
                    /* Copy list */
                    ArrayList<Reservation> dataCopy = new ArrayList<>();
                    for (Reservation reservation : data.getList()) {
                        dataCopy.add(reservation);
                    }

                    vEmpty.setVisibility(View.GONE);
                    // The first result builds the adapter; later results replace its whole
                    // contents through clear and addAll.
                    if (mAdapter == null) {
                        mAdapter = new ReservationHistoryAdapter(getActivity(), dataCopy, mUserID);
                        vList.setAdapter(mAdapter);
                        vList.setOnScrollListener(mAdapter);

                    } else {
                        mAdapter.clear();
                        mAdapter.addAll(dataCopy);
                    }

                    mAdapter.onDoneLoading();
                    mAdapter.setHasMore(data.hasMore());

                    if (mAdapter.isEmpty()) {
                        vEmpty.setVisibility(View.VISIBLE);

                    } else {
                        vEmpty.setVisibility(View.GONE);
                    }

                    // vPagingFooter is the only footer this class adds, so the count tells whether
                    // it is attached. Example: 5 rows with hasMore true and no footer adds it; 0
                    // rows, or hasMore false, with the footer attached removes it.
                    if (!mAdapter.isEmpty() && data.hasMore() && vList.getFooterViewsCount() == 0) {
                        vList.addFooterView(vPagingFooter);

                    } else if ((mAdapter.isEmpty() || !data.hasMore()) && vList.getFooterViewsCount() > 0) {
                        vList.removeFooterView(vPagingFooter);
                    }
                }
            }

            /* Indicate that we are done loading */
            ((UserActivity) getActivity()).networkCallFinished(data != null);
            // Runs even when data is null, after UserActivity has been told whether the call
            // succeeded.
            showLoadingScreen(false);

            LoaderManager loaderManager = getLoaderManager();
            // Destroying loader 0 after each delivery means a later initLoader with id 0 builds a
            // new ReservationHistoryLoader instead of reusing this one.
            if (loaderManager != null) loaderManager.destroyLoader(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<PagingListWrapper<List<Reservation>>> loader) {
    }

    /* Receivers */

    private class ReservationHistoryBroadcastReceiver extends DelayedBroadcastReceiver {

        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            if (CoverOperation.wasSuccessful(intent)) {
                // The loader argument is null because the data comes from the cache; a null cache
                // value only reports failure and hides the loading screen.
                UserFragment.this.onLoadFinished(null, NetworkCalls.getDataCache().getReservationHistory());
            }
        }

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("USER_RESERVATION_HISTORY_LOADED");
        }
    }

}
