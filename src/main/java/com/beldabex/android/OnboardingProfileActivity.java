/*
 * Profile step of onboarding, hosting OnboardingProfileFragment with a sideways slide on entry,
 * none on exit, and the user-info refresh hooks left empty. Two callMe variants start it with the
 * phone number and signup token, the second also carrying the customer id and the float and credit
 * details. Activity results go to an active Facebook session when one exists.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.OnboardingProfileFragment;

public class OnboardingProfileActivity extends AbstractNetworkMonitorActivity<OnboardingProfileFragment> {

	public static void callMe(Activity context, String phoneNumber, String signupToken) {
        context.startActivity(new Intent(context, OnboardingProfileActivity.class)
                .putExtra("EXTRA_PHONE_NUMBER", phoneNumber)
                .putExtra("EXTRA_SIGNUP_TOKEN", signupToken));
	}

    public static void callMe(Activity context, String phoneNumber, String id, String signupToken, String floater, String floatstaurant, double floatAmount, double creditAmount) {
        context.startActivity(new Intent(context, OnboardingProfileActivity.class)
                .putExtra("EXTRA_PHONE_NUMBER", phoneNumber)
                .putExtra("EXTRA_CUSTOMER_ID", id)
                .putExtra("EXTRA_SIGNUP_TOKEN", signupToken)
                .putExtra("EXTRA_FLOATER", floater)
                .putExtra("EXTRA_FLOATSTAURANT", floatstaurant)
                .putExtra("EXTRA_FLOAT_AMOUNT", floatAmount)
                .putExtra("EXTRA_CREDIT_AMOUNT", creditAmount));
    }

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// With an active Facebook session the result goes only to the session and the base class
		// handling is skipped.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public OnboardingProfileFragment onCreateFragment() {
		return new OnboardingProfileFragment();
	}

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideSideways;
    }

    @Override
    public void overrideActivityAnimations(final ActivityAnimationStyle animationStyle, final boolean opening) {
        // Closing always uses None, so the screen leaves without the sideways slide; opening keeps
        // the given style.
        super.overrideActivityAnimations(opening == false ? ActivityAnimationStyle.None : animationStyle, opening);
    }

    @Override
    protected void repostRefreshUserRunnable() {
        // User info refresh is disabled on this screen
    }

    @Override
    protected void callRefreshUserInfo() {
        // User info refresh is disabled on this screen
    }
}
