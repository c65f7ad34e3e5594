/*
 * Launch router with no UI. It sends a signed-out user to the onboarding walkthrough and a
 * signed-in user to the restaurant display, then finishes so it stays out of the back stack.
 * onResume reports app activation to Facebook except in development builds.
 */
package com.beldabex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.facebook.AppEventsLogger;
import com.beldabex.android.network.NetworkCalls;

public class DispatchStartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (!NetworkCalls.isAuthenticated(this)) {
			OnboardingWalkthroughActivity.callMe(this);
		} else {
			RestaurantDisplayActivity.callMe(this, null, null, null);
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getResources().getBoolean(R.bool.in_development))
            AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }
}
