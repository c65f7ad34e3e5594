/*
 * Hosts the reservation history list fragment with a fixed title and shows or hides the no-network
 * notice according to the result of its network call.
 */
package com.beldabex.android;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.ReservationHistoryListFragment;

public class ReservationHistoryListActivity extends AbstractNetworkMonitorActivity<ReservationHistoryListFragment> {

    @Override
    public ReservationHistoryListFragment onCreateFragment() {
        return new ReservationHistoryListFragment();
    }

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideSideways;
    }

    @Override
    public int getActivityTitleID() {
        return R.string.my_history;
    }

    /**
     * A successful call hides the no-network notice and a failed one shows it.
     */
    public void networkCallFinished(boolean success) {
        if (success) {
            hideNoNetwork();
        }
        else {
            showNoNetwork();
        }
    }

}
