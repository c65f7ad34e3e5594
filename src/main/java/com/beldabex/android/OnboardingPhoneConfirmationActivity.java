/*
 * Phone confirmation step of onboarding: it opens with a phone number, and a confirmation code
 * later reaches the running instance through validate and onNewIntent, which hand it to the
 * fragment. A static reference lets other code ask through exists whether the screen is alive.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.OnboardingPhoneConfirmationFragment;

public class OnboardingPhoneConfirmationActivity extends AbstractNetworkMonitorActivity<OnboardingPhoneConfirmationFragment> {

    /**
     * Set only when the screen starts with a phone number and cleared in onDestroy; exists() reads
     * it.
     */
    private static OnboardingPhoneConfirmationActivity sSelf;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String phoneNumber = getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
        // Without a phone number there is nothing to confirm, so the screen closes at once and
        // sSelf is left unchanged.
        if (TextUtils.isEmpty(phoneNumber)) {
            finish();
        } else {
            sSelf = OnboardingPhoneConfirmationActivity.this;
        }
    }

	@Override
    public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final String validationCode = intent.getStringExtra("EXTRA_CONFIRMATION_CODE");
		// Null or empty codes are ignored.
		if (!TextUtils.isEmpty(validationCode)) {
			mFragment.onConfirmed(validationCode);
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        sSelf = null;
    }

	@Override
	public OnboardingPhoneConfirmationFragment onCreateFragment() {
		return new OnboardingPhoneConfirmationFragment();
	}

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideSideways;
    }

    @Override
    protected void repostRefreshUserRunnable() {
        // User info refresh is disabled on this screen
    }

    @Override
    protected void callRefreshUserInfo() {
        // User info refresh is disabled on this screen
    }

    public static boolean exists() {
        return sSelf != null;
    }

    public static void callMe(Activity context, String phoneNumber) {
        final Intent i = new Intent(context, OnboardingPhoneConfirmationActivity.class).putExtra("EXTRA_PHONE_NUMBER", phoneNumber);
        context.startActivity(i);
	}

    /**
     * CLEAR_TOP with SINGLE_TOP means that an instance already running in the current task
     * receives this intent through onNewIntent instead of a new one being created.
     */
    public static void validate(Context context, String confirmationCode) {
        final Intent intent = new Intent(context, OnboardingPhoneConfirmationActivity.class)
                .putExtra("EXTRA_CONFIRMATION_CODE", confirmationCode)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

	public void onKeyPressed(final View pad) {
		mFragment.onKeyPressed(pad);
	}
}
