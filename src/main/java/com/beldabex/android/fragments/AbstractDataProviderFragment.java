/*
 * Keeps a list of DelayedBroadcastReceivers that are registered with LocalBroadcastManager. Each
 * one is marked active on resume, marked inactive on pause, and unregistered on destroy. The class
 * also wraps the host activity's loading and error calls, skipping them when no activity is
 * attached.
 */
package com.beldabex.android.fragments;

import android.support.v4.content.LocalBroadcastManager;

import com.beldabex.android.AbstractBaseCoverActivity;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataProviderFragment extends AbstractBaseFragment {

    /**
     * Holds every receiver added through addDelayedBroadcastReceiver, in the order it was added;
     * the lifecycle loops below walk this list.
     */
    private List<DelayedBroadcastReceiver> delayedBroadcastReceivers = new ArrayList<DelayedBroadcastReceiver>();

    @Override
    public void onResume() {
        super.onResume();

        for (DelayedBroadcastReceiver delayedBroadcastReceiver : delayedBroadcastReceivers) {
            delayedBroadcastReceiver.markActive();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        for (DelayedBroadcastReceiver delayedBroadcastReceiver : delayedBroadcastReceivers) {
            delayedBroadcastReceiver.markInactive();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the broadcast manager registrations are removed; the list itself is not cleared.
        for (DelayedBroadcastReceiver delayedBroadcastReceiver : delayedBroadcastReceivers) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(delayedBroadcastReceiver);
        }
    }

    /**
     * Needs an attached activity, because getActivity supplies the context for
     * LocalBroadcastManager. Adding the same receiver twice puts it in the list twice.
     */
    public void addDelayedBroadcastReceiver(DelayedBroadcastReceiver delayedBroadcastReceiver) {
        delayedBroadcastReceivers.add(delayedBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(delayedBroadcastReceiver,
                delayedBroadcastReceiver.createFilter());
    }

    @Override
    public AbstractBaseCoverActivity getCoverActivity() {
        // Casts the host, so an activity of any other type throws ClassCastException.
        return (AbstractBaseCoverActivity)getActivity();
    }

    protected CoverApplication getCoverApplication() {
        // Returns null when the fragment is detached.
        return (getActivity() != null) ? (CoverApplication) getActivity().getApplication() : null;
    }

    /**
     * Shows the loading screen
     */
    protected void showLoadingScreen(boolean show) {
        if (getCoverActivity() != null) {
            getCoverActivity().showLoadingScreen(show);
        }
    }

    /**
     * Shows the loading screen with an animation option
     */
    protected void showLoadingScreen(boolean show, boolean animate) {
        if (getCoverActivity() != null) {
            getCoverActivity().showLoadingScreen(show, animate);
        }
    }

    /**
     * Determines whether loading screen is showing or not
     */
    protected boolean isLoadingScreenShowing() {
        // Returns false when no activity is attached.
        return (getCoverActivity() != null) && getCoverActivity().isLoadingScreenShowing();
    }

    /**
     * Shows the error message
     */
    protected void showErrorMessage(int resID) {
        if (getCoverActivity() != null) {
            getCoverActivity().showErrorMessage(resID);
        }
    }
}
