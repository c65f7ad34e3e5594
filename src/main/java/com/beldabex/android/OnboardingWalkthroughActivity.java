/*
 * Onboarding screen that stays behind a loading screen until a region check reports back, then
 * either reveals the phone-number fragment or shows an out-of-city panel with a continue button.
 * onCreate registers mRegionCheckedReceiver and, if a location is already cached, feeds the
 * country into onCountryUpdated. When the country is accepted, that method starts
 * LocationCheckRegionOperation once, and the receiver handles its "APP_LOCATION_REGION_FOUND"
 * broadcast. The phone-number-screen event is tracked only once both mInRegion and
 * mFinishedOnBoarding are true, by whichever of onboardingDone or the receiver runs second.
 */
package com.beldabex.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.LocationCheckRegionOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.fragments.OnboardingPhoneFragment;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.utils.TrackingUtils;

/**
 * Simple activity version of onboarding process
 */
public class OnboardingWalkthroughActivity extends OnboardingActivity<OnboardingPhoneFragment> {
    /**
     * Set by onboardingDone; the receiver reads it to decide whether to track the phone-number
     * screen straight away.
     */
    public boolean mFinishedOnBoarding = false;
    /**
     * Guards onCountryUpdated so the region check or location-gate event happens once, even if the
     * country is reported again.
     */
    boolean mCountryChecked = false;
    /**
     * Becomes true only when the receiver gets an in-region result; onboardingDone reads it.
     */
    boolean mInRegion = false;
    /**
     * Kept so the receiver can include the country in its location-gate event.
     */
    String mCountryName;

    public static void callMe(Context context) {
        Intent intent = new Intent(context, OnboardingWalkthroughActivity.class);
        context.startActivity(intent);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading screen stays up until the region broadcast arrives and the receiver hides
        // it.
        showLoadingScreen(true, false);
        // Registered before onCountryUpdated below can start the region operation, so the
        // operation's result broadcast already has a listener.
        addDelayedBroadcastReceiver(mRegionCheckedReceiver);
        Location lastLocation = CoverApplication.getContext().getLastLocation();
        // With no cached location, the flow waits for the superclass to report the country;
        // onStart starts a timeout for that case.
        if (lastLocation != null) {
            onCountryUpdated(CoverApplication.getContext().getCountryName(), CoverApplication.getContext().isCountryOk());
        }
        // The pager's starting page is tracked here so that it is counted along with later page
        // changes.
        if (mPager != null) {
            onPageSelected(mPager.getCurrentItem());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (CoverApplication.getContext().getLastLocation() == null) {
            startLocationTimeoutTimer();
        }
    }

    @Override
    public OnboardingPhoneFragment onCreateFragment() {
        return new OnboardingPhoneFragment();
    }

    @Override
    protected void onLocationUpdated(Location oldLocation, Location location) {

    }

    @Override
    public void onCountryUpdated(String name, boolean isCountry) {
        super.onCountryUpdated(name, isCountry);
        mCountryName = name;
        if (!mCountryChecked) {
            // An accepted country starts the region check from the last location, whose result
            // reaches mRegionCheckedReceiver; otherwise only a location-gate event with no region
            // is logged.
            if (isCountry) {
                OperationDispatch.runOperation(new LocationCheckRegionOperation(this, CoverApplication.getContext().getLastLocation()));
            } else {
                TrackingUtils.locationGate(name, null);
            }
            mCountryChecked = true;
        }
    }

    @Override
    protected void callRefreshUserInfo() {

    }

    @Override
    protected void repostRefreshUserRunnable() {

    }

    @Override
    protected void onboardingDone() {
        // If the region result already came back in-region, the phone-number screen is tracked
        // now; otherwise the receiver tracks it later.
        mFinishedOnBoarding = true;
        if (mInRegion) {
            trackPhoneNumberScreenSeen();
        }
    }

    @Override
    public void onPageSelected(int i) {
        TrackingUtils.onboardingViewedPage(i);
    }

    public void trackPhoneNumberScreenSeen() {
        TrackingUtils.onboardingViewedPhoneNumber();
    }

    public void onKeyPressed(View view) {
        mFragment.onKeyPressed(view);
    }

    DelayedBroadcastReceiver mRegionCheckedReceiver = new DelayedBroadcastReceiver() {

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("APP_LOCATION_REGION_FOUND");
        }

        @Override
        public void onReceiveDelayed(Context c, Intent intent) {
            // A failed operation leaves inRegion true, so the user is let through; when the
            // operation succeeds but lacks the extra, the default of false sends the user to the
            // out-of-city panel.
            boolean successful = CoverOperation.wasSuccessful(intent);
            boolean inRegion = true;
            if (successful) {
                inRegion = intent.getBooleanExtra("EXTRA_IS_IN_REGION", false);
            }
            showLoadingScreen(false);
            mFragment.reveal();
            if (!inRegion) {
                // A missing region id is logged as -1.
                int regionID = intent.getIntExtra("EXTRA_REGION_ID", -1);
                TrackingUtils.locationGate(mCountryName, regionID);
                showOutOfCity(true);
                final View continueView = getOutOfCityView().findViewById(R.id.continueBtn);
                continueView.setVisibility(View.VISIBLE);
                continueView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TrackingUtils.onboardingViewedPhoneNumber();
                        // The fragment slides in from the right while the out-of-city view slides
                        // left; setFillAfter keeps both at their end positions, and the button is
                        // made unclickable so repeated taps can't restart the animations.
                        Animation enter = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.onboarding_slide_from_right_inout);
                        enter.setFillAfter(true);
                        mFragment.getMainView().startAnimation(enter);
                        Animation exit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.location_check_slide_left);
                        exit.setFillAfter(true);
                        continueView.setClickable(false);
                        getOutOfCityView().startAnimation(exit);
                    }
                });
            }
            else {
                mInRegion = true;
                // Covers the case where onboarding finished before the region result arrived.
                if (OnboardingWalkthroughActivity.this.mFinishedOnBoarding) {
                    trackPhoneNumberScreenSeen();
                }
            }
        }
    };
}
