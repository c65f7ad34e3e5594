/*
 * Hosts OnboardingCreditCardFragment for card entry during onboarding, opening with the soft
 * keyboard requested and passing key-pad presses to CustomKeyboardHelper; callMe sends the credit
 * context as extras.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.OnboardingCreditCardFragment;
import com.beldabex.android.utils.CustomKeyboardHelper;

public class OnboardingCreditCardActivity extends AbstractNetworkMonitorActivity<OnboardingCreditCardFragment> {

    private CustomKeyboardHelper mCustomKeyboardHelper;

	/**
	 * The credit amount always goes in; the other extras are added only when non-null, and the
	 * header text only when it is neither null nor empty.
	 */
	public static void callMe(final Activity context, double creditReceived, Integer restaurantID, Integer newRestaurantCount, Boolean isAtRestaurant, String headerText) {
		final Intent i = new Intent(context, OnboardingCreditCardActivity.class);
        i.putExtra("CREDIT_RECEIVED", creditReceived);
        if (restaurantID != null) {
            i.putExtra("RESTAURANT_ID", restaurantID);
        }
        if (newRestaurantCount != null) {
            i.putExtra("NEW_RESTAURANT_COUNT", newRestaurantCount);
        }
        if (isAtRestaurant != null) {
            i.putExtra("IS_AT_RESTAURANT", isAtRestaurant);
        }
        if (!TextUtils.isEmpty(headerText)) {
            i.putExtra("EXTRA_HEADER_TEXT", headerText);
        }
		context.startActivity(i);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Asks Android to show the soft keyboard when the user navigates to this window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        super.onCreate(savedInstanceState);
        mCustomKeyboardHelper = new CustomKeyboardHelper(this);
    }

    @Override
    public void overrideActivityAnimations(ActivityAnimationStyle animationStyle, boolean entering) {
        // No override needed.
    }

    @Override
	public OnboardingCreditCardFragment onCreateFragment() {
		return new OnboardingCreditCardFragment();
	}

    /**
     * Public with a single View parameter, the form Android needs for a layout onClick handler;
     * each press goes to the helper created in onCreate, so it must not run before onCreate.
     */
    public void onKeyPressed(View view) {
        mCustomKeyboardHelper.onKeyPressed(view);
    }
}
