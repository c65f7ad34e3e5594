/*
 * Shows one past reservation, titled with the restaurant name when one is given. Each instance
 * listens for the local "APP_BACK_STACK_DROPPED" broadcast and finishes on it. The home button
 * goes back and sends that broadcast, so other open instances close too. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.ReservationHistoryDetailFragment;

public class ReservationHistoryDetailActivity extends AbstractNetworkMonitorActivity<ReservationHistoryDetailFragment> {

    public static void callMe(Activity activity, int reservationID, String restaurantName) {
        Intent intent = new Intent(activity, ReservationHistoryDetailActivity.class);
        intent.putExtra("RESTAURANT_NAME", restaurantName);
        intent.putExtra("RESERVATION_ID", reservationID);
        activity.startActivity(intent);
    }

    private BroadcastReceiver mBackStackDroppedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes this screen whenever another instance, or this one, drops the back stack.
        mBackStackDroppedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    finish();
                }
                catch (Exception e) {
                    // A failure while finishing is logged instead of crashing.
                    Log.w(getClass().getSimpleName(), "Logout got weird", e);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mBackStackDroppedReceiver, new IntentFilter("APP_BACK_STACK_DROPPED"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBackStackDroppedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // User selected back.
            case android.R.id.home:
                onBackPressed();
                // Closes any other history-detail screens still stacked beneath this one.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("APP_BACK_STACK_DROPPED"));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public ReservationHistoryDetailFragment onCreateFragment() {
        return new ReservationHistoryDetailFragment();
    }

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideSideways;
    }

    @Override
    public CharSequence getActivityTitle() {
        String extra = getIntent().getStringExtra("RESTAURANT_NAME");
        // A missing or empty name falls back to the generic title.
        if (TextUtils.isEmpty(extra)) {
            return getString(R.string.my_reservations);
        }
        else {
            return extra;
        }
    }
}
