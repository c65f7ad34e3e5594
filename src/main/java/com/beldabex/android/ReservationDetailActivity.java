/*
 * Hosts the reservation detail fragment and runs a chain of dialogs for it: service charge, then
 * float disabled, then low battery, then a tooltip. Each show method first calls onDialogShow,
 * which clears all three flags, and then sets its own flag. When a dialog closes, the listener
 * uses that flag to continue the chain. Static fields record which reservation is shown and
 * whether the activity is started, so other code can query isDisplayingReservation. It also
 * applies tip results from a child activity and forwards custom-keyboard presses.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.dialog.CoverDialogInterface;
import com.beldabex.android.dialog.CoverDialogListener;
import com.beldabex.android.dialog.CoverDialogManager;
import com.beldabex.android.fragments.ReservationDetailFragment;
import com.beldabex.android.utils.CustomKeyboardHelper;

public class ReservationDetailActivity extends AbstractNetworkMonitorActivity<ReservationDetailFragment> implements CoverDialogInterface {
    /**
     * These are static, so they reflect the most recently created instance, and all instances
     * share them.
     */
    public static int sReservationID;
    /**
     * True between onStart and onStop.
     */
    public static boolean sCurrentlyActive;

    private CoverDialogManager mDialogManager;
    private CustomKeyboardHelper mCustomKeyboardHelper;

    public static void callMe(Activity activity, int reservationId, int restaurantId, boolean justJoinedOrCreated) {
        Intent intent = new Intent(activity, ReservationDetailActivity.class);
        intent.putExtra("RESERVATION_ID", reservationId);
        intent.putExtra("JUST_JOINED_OR_CREATED", justJoinedOrCreated);
        intent.putExtra("RESTAURANT_ID", restaurantId);
        activity.startActivity(intent);
    }

    /**
     * At most one of these is true at a time, because onDialogShow clears all three before the
     * caller sets one.
     */
    private boolean mShowingServiceChargeDialog = false;
    private boolean mShowingFloatDisabledDialog = false;
    private boolean mShowingLowBatteryDialog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is missing.
        sReservationID = getIntent().getIntExtra("RESERVATION_ID", 0);
        mCustomKeyboardHelper = new CustomKeyboardHelper(this);
        mDialogManager = new CoverDialogManager(this);
        mDialogManager.setListener(new CoverDialogListener() {

            @Override
            public void onDialogShown() {
            }

            @Override
            public void onDialogClosed() {
                // Service charge is the first dialog, and others can build off it.
                if (mShowingServiceChargeDialog) {
                    // A true result ends this step; a false one moves on, with the tooltip last.
                    // Dialogs shown from here set their own flag, so their close continues the
                    // chain.
                    if (!mFragment.showFloatDisabledDialogIfNecessary(mFragment.getReservation(), true) && !mFragment.showLowBatteryDialogIfNeeded(true)) {
                        mFragment.showTooltipIfNecessary(true);
                    }
                }
                else if (mShowingFloatDisabledDialog) {
                    if (!mFragment.showLowBatteryDialogIfNeeded(true)) {
                        mFragment.showTooltipIfNecessary(true);
                    }
                }
                else if (mShowingLowBatteryDialog) {
                    mFragment.showTooltipIfNecessary(true);
                }
            }

        });
    }

    @Override
    public void onStart() {
        super.onStart();
        sCurrentlyActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        sCurrentlyActive = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // A "DATA_AMOUNT" extra means a currency amount; otherwise the value is read as a
            // percent. For example, "DATA_PERCENT" 15 calls updateTipPercent(15), while a missing
            // percent reads -1 and only refreshes the display.
            boolean isDollar = data.hasExtra("DATA_AMOUNT");
            double tipValue = data.getFloatExtra(isDollar ? "DATA_AMOUNT" : "DATA_PERCENT", -1f);
            if (tipValue >= 0) {
                if (isDollar) {
                    mFragment.updateTipAmount((float) tipValue);
                }
                else {
                    mFragment.updateTipPercent((float) tipValue);
                }
            }
            else {
                mFragment.updateTipDisplay();
            }
        }
        else if (resultCode == RESULT_CANCELED) {
            mFragment.updateTipDisplay();
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog manager gets the first chance to consume back; the activity closes only if it
        // doesn't.
        if (!mDialogManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public ReservationDetailFragment onCreateFragment() {
        return new ReservationDetailFragment();
    }

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideSideways;
    }

    public CoverDialogManager getDialogManager() {
        return mDialogManager;
    }

    public void onDialogShow(String title, String text, boolean enableDismiss) {
        // Clearing first lets the show wrappers below set exactly one flag after this returns.
        mShowingServiceChargeDialog = false;
        mShowingFloatDisabledDialog = false;
        mShowingLowBatteryDialog = false;
        mDialogManager.onDialogShow(title, text, enableDismiss);
    }

    @Override
    public void onDialogClose(boolean animated) {
        mDialogManager.onDialogClose(animated);
    }

    @Override
    public void onDialogAnimated(boolean entering, boolean animating) {
        mDialogManager.onDialogAnimated(entering, animating);
        // The fragment is told when the exit animation runs.
        if (!entering && animating) {
            mFragment.onDialogHidden();
        }
    }

    public void showServiceChargeDialog(String title, String html, boolean dismissable) {
        onDialogShow(title, html, dismissable);
        mShowingServiceChargeDialog = true;
    }

    public void showFloatDisabledDialog(String title, String html, boolean dismissable) {
        onDialogShow(title, html, dismissable);
        mShowingFloatDisabledDialog = true;
    }

    public void showLowBatteryDialog(String title, String html, boolean dismissable) {
        onDialogShow(title, html, dismissable);
        mShowingLowBatteryDialog = true;
    }

    public static boolean isDisplayingReservation(int reservationID) {
        // True only while this activity is started and showing that id.
        return sCurrentlyActive && sReservationID == reservationID;
    }

    public void onKeyPressed(View view) {
        mCustomKeyboardHelper.onKeyPressed(view);
    }
}
