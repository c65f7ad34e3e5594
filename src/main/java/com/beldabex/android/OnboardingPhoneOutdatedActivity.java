/*
 * Full-screen dialog hosting OnboardingPhoneOutdatedFragment for email verification. One callMe
 * opens it with a masked email and records a tracking event; the other delivers the email and
 * signup token, which processIntent hands to the fragment's validateEmail behind a loading screen.
 */
package com.beldabex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldabex.android.fragments.FullScreenDialogFragment;
import com.beldabex.android.fragments.OnboardingPhoneOutdatedFragment;
import com.beldabex.android.utils.TrackingUtils;

public class OnboardingPhoneOutdatedActivity extends FullScreenDialogActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // With CLEAR_TOP and SINGLE_TOP from the second callMe, a running instance gets the token
        // here; setIntent is not called, so getIntent still returns the first intent.
        processIntent(intent);
    }

    @Override
    public FullScreenDialogFragment onCreateFragment() {
        return new OnboardingPhoneOutdatedFragment();
    }

    @Override
    public void animateOut() {
        // No finish animation for this activity
    }

    @Override
    protected void repostRefreshUserRunnable() {
        // User info refresh is disabled on this screen
    }

    @Override
    protected void callRefreshUserInfo() {
        // User info refresh is disabled on this screen
    }

    public void processIntent(Intent intent) {
        final String email = intent.getStringExtra("EXTRA_EMAIL");
        final String token = intent.getStringExtra("EXTRA_TOKEN");
        // Email and token must both be non-empty; any other intent, such as the masked-email
        // launch, does nothing here.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(token)) {
            showLoadingScreen(true, false);
            ((OnboardingPhoneOutdatedFragment) mFragment).validateEmail(email, token);
        }
    }

    public static void callMe(Context context, String maskedEmail) {
        // The tracking event is recorded on every call, before the screen is started.
        TrackingUtils.onboardingViewedEmailVerification();
        context.startActivity(new Intent(context, OnboardingPhoneOutdatedActivity.class)
                .putExtra("EXTRA_MASKED_EMAIL", maskedEmail));
    }

    public static void callMe(Context context, String email, String signupToken) {
        context.startActivity(new Intent(context, OnboardingPhoneOutdatedActivity.class)
                .putExtra("EXTRA_EMAIL", email)
                .putExtra("EXTRA_TOKEN", signupToken)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        );
    }
}
