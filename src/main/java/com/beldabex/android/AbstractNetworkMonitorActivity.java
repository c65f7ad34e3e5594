/*
 * Shows either the main content view or a "no network" view, depending on connectivity broadcasts
 * that are received only while the activity is resumed. onCreate builds the receiver and filter,
 * onResume checks the state once and then registers, and onPause unregisters. Both views are
 * looked up lazily and may start as ViewStubs, which are inflated on first use and padded for the
 * system bars. Each change between the two states calls onNetworkConnected or
 * onNetworkDisconnected once, so subclasses can react.
 */
package com.beldabex.android;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.beldabex.android.fragments.AbstractBaseFragment;
import com.beldabex.android.network.NetworkCalls;

public abstract class AbstractNetworkMonitorActivity<F extends AbstractBaseFragment> extends AbstractBaseCoverActivity<F> {
    /**
     * Created in onCreate but only registered between onResume and onPause; unregistering a
     * receiver that was never registered throws IllegalArgumentException, so these two calls must
     * stay paired.
     */
    private BroadcastReceiver connectionChangeReceiver;
    private IntentFilter intentFilter;

    /**
     * Holds whatever findViewById returned, which may be the ViewStub itself until
     * getInflatedNoNetworkView replaces it with the inflated layout.
     */
    protected View vNoNetwork;
    /**
     * Assigned only when the no-network stub is inflated, so it stays null until then.
     */
    protected View vNoNetworkTryAgain;
    protected View vNetworkContent;

    /*
     * Listen for connectivity changes to update the network status
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConnectionState();
            }
        };

        intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }

    @Override
    protected void onResume() {
        super.onResume();

        /**  Make sure initially correct */
        updateConnectionState();

        // register the BroadcastReceiver
        registerReceiver(connectionChangeReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        // Unregistering here matches the registration in onResume, so no broadcasts reach the
        // activity while it is paused.
        super.onPause();
        // de-register the BroadcastReceiver
        unregisterReceiver(connectionChangeReceiver);
    }

    /**
     * Returns null if the layout has no inc_no_network view; the lookup is retried on each call
     * until it finds something.
     */
    public View getNoNetworkView() {
        if (vNoNetwork == null) {
            vNoNetwork = findViewById(R.id.inc_no_network);
        }

        return vNoNetwork;
    }

    /** No-network view, inflated from its stub on first use */
    public View getInflatedNoNetworkView() {
        // Inflating removes the stub from the hierarchy, so the field is replaced with the
        // inflated view; after that the instanceof check fails and inflation happens only once.
        if (getNoNetworkView() instanceof ViewStub) {
            vNoNetwork = ((ViewStub) getNoNetworkView()).inflate();

            // Leave room for the system bars
            vNoNetwork.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());

            // Hook the action
            vNoNetworkTryAgain = vNoNetwork.findViewById(R.id.fab_no_network);
        }


        return vNoNetwork;
    }

    public View getNetworkContent() {
        if(vNetworkContent == null) {
            vNetworkContent = findViewById(R.id.inc_network_content);
        }

        return vNetworkContent;
    }

    public View getInflatedNetworkContent() {
        // Same one-time stub inflation as the no-network view, but with no try-again button to
        // look up.
        if (getNetworkContent() instanceof ViewStub) {
            vNetworkContent = ((ViewStub) getNetworkContent()).inflate();

            // Leave room for the system bars
            vNetworkContent.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
        }

        return vNetworkContent;
    }

    // called at Resume and whenever the connection state changes
    private void updateConnectionState() {
        ActionBar actionBar = getActionBar();

        // Safe to call repeatedly: showNoNetwork and hideNoNetwork act only when the content
        // visibility actually has to change.
        if (NetworkCalls.isOnline(this)) {
            hideNoNetwork();
            if (actionBar != null) {
                actionBar.show();
            }
        } else {
            // Passing null hides the try-again button on automatic disconnects.
            showNoNetwork(null);
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    public void showNoNetwork() {
        showNoNetwork(null);
    }

    public void showNoNetwork(View.OnClickListener tryAgainClickListener) {
        // Acting only while the content is visible stops repeated disconnect broadcasts from
        // calling onNetworkDisconnected again; if there is no content view, nothing happens.
        if (getNetworkContent() != null && getNetworkContent().getVisibility() == View.VISIBLE) {
            getNetworkContent().setVisibility(View.GONE);

            getInflatedNoNetworkView().setVisibility(View.VISIBLE);

            onNetworkDisconnected();

            // A null listener hides the button, and a non-null one shows it and wires it up.
            if (tryAgainClickListener != null) {
                vNoNetworkTryAgain.setVisibility(View.VISIBLE);
                vNoNetworkTryAgain.setOnClickListener(tryAgainClickListener);
            } else {
                vNoNetworkTryAgain.setVisibility(View.GONE);
            }
        }
    }

    public void hideNoNetwork() {
        // Mirrors showNoNetwork: it runs only when the content is hidden, so onNetworkConnected
        // fires once per reconnection.
        if (getNetworkContent() != null && getNetworkContent().getVisibility() != View.VISIBLE) {
            getNetworkContent().setVisibility(View.VISIBLE);

            if (getNoNetworkView() != null) {
                getNoNetworkView().setVisibility(View.GONE);
            }

            // notify sub classes
            onNetworkConnected();
        }
    }

    /**
     * Empty hook, called after the content is made visible again.
     */
    protected void onNetworkConnected() {
        // to be overridden
    }

    protected void onNetworkDisconnected() {
        // to be overridden
    }


}
