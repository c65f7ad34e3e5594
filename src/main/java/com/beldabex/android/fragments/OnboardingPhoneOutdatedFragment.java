/*
 * Shows a full-screen dialog telling the user their phone number is outdated, naming the masked
 * email address where possible. Confirming opens a support email. validateEmail() dispatches an
 * email validation, and its "ONBOARD_EMAIL_VERIFY" result logs in or shows an error.
 * Closest-restaurant results are cached for the login hand-off.
 */
package com.beldabex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.beldabex.android.AbstractBaseActivity;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;
import com.beldabex.android.RestaurantDisplayActivity;
import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OnboardEmailValidateOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;

public class OnboardingPhoneOutdatedFragment extends FullScreenDialogFragment {

	/**
	 * If no "RESTAURANT_CLOSEST_FOUND" broadcast arrived before login(), these defaults are passed
	 * on: id -1, count 0 and not at a restaurant.
	 */
	private int mClosestRestaurantID = -1;
	private int mNewRestaurantCount = 0;
	private boolean mIsAtRestaurant = false;

	private DelayedBroadcastReceiver mEmailValidatedReceiver = new DelayedBroadcastReceiver() {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			// Login needs both a successful operation and an authenticated session; if either is
			// missing, an error is shown.
			if (!CoverOperation.wasSuccessful(intent) || !NetworkCalls.isAuthenticated(getActivity())) {
				showErrorMessage(R.string.outdated_email_link_error);
			} else {
				login();
			}
		}

		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("ONBOARD_EMAIL_VERIFY");
		}
	};

	private DelayedBroadcastReceiver mRestaurantsReceiver = new DelayedBroadcastReceiver() {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			mClosestRestaurantID = CoverOperation.getDataResult(intent);
			mNewRestaurantCount = intent.getIntExtra("new_restaurant_count", 0);
			mIsAtRestaurant = intent.getBooleanExtra("is_at_restaurant", false);
		}

		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("RESTAURANT_CLOSEST_FOUND");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addDelayedBroadcastReceiver(mEmailValidatedReceiver);
		addDelayedBroadcastReceiver(mRestaurantsReceiver);
	}

	@Override
	public int getSubHeaderTextId() {
		return R.string.title_outdated_phone;
	}

	@Override
	public CharSequence getBodyText() {
		// Falls back from "EXTRA_MASKED_EMAIL" to "EXTRA_EMAIL" and then to the "you" string, so
		// the message always has a value to insert.
		String maskedEmail = getActivity().getIntent().getStringExtra("EXTRA_MASKED_EMAIL");
		if (TextUtils.isEmpty(maskedEmail)) {
			maskedEmail = getActivity().getIntent().getStringExtra("EXTRA_EMAIL");
		}
		if (TextUtils.isEmpty(maskedEmail)) {
			maskedEmail = getString(R.string.you);
		}
		return StringUtils.format(getActivity(), R.string.message_outdated_phone, new String[] { maskedEmail });
	}

	@Override
	public int getFooterTextId() {
		return R.string.message_get_your_code;
	}

	@Override
	public int getConfirmTextId() {
		return R.string.cover_email_title;
	}

	@Override
	public void onConfirm() {
		AndroidUtils.sendEmailToCover(getActivity(), R.string.outdated_email_coverage_subject);
	}

	public void validateEmail(String email, String token) {
		// Dispatched with the application context; the result returns through
		// mEmailValidatedReceiver.
		OperationDispatch.runOperation(new OnboardEmailValidateOperation(CoverApplication.getContext(), email, token));
	}

	public void login() {
		SettingsHelper.getInstance(getActivity()).markCreditCardAddScreenSeen();
		SettingsHelper.getInstance(getActivity()).removeSignUpCredits();

		// With no attached activity, only the settings changes take effect. Otherwise the host
		// activity is finished, a logout is broadcast and the restaurant display opens with the
		// cached values.
		AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
		if (activity != null) {
			activity.finish();
			Intent logoutIntent = new Intent("APP_LOGGED_OUT");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(logoutIntent);
			RestaurantDisplayActivity.callMe(getActivity(), mClosestRestaurantID, mNewRestaurantCount, mIsAtRestaurant);
			activity.overrideActivityAnimations(ActivityAnimationStyle.FadeBack, true);
		}
	}
}
