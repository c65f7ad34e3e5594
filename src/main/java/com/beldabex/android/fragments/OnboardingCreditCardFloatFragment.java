/*
 * Collects a card while the account is created together with it, showing float and credit amounts
 * taken from the host activity's extras. runCreditCardAddOperation dispatches a
 * UserSignupFloatedOperation built from the card fields plus the customer ID, token, name, phone
 * and email extras. Two delayed receivers registered in onCreate share state with the rest of the
 * fragment. One stores the closest-restaurant data; the other handles "ACCOUNT_SIGNED_UP" by
 * saving float or credit settings and, after a short delay, opening RestaurantDisplayActivity with
 * that restaurant data. A declined card is reported on the card field, and any other failure shows
 * a generic error.
 */
package com.beldabex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.RestaurantDisplayActivity;
import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.AvatarUploadOperation;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.TokenizedCardOperation;
import com.beldabex.android.dataops.UserSignupFloatedOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.TrackingUtils;
import com.beldabex.android.utils.ViewUtils;

public class OnboardingCreditCardFloatFragment extends AbstractCreditCardAddFragment {

	/**
	 * These are filled by mClosestRestaurantReceiver. They stay 0, 0 and false if no
	 * "RESTAURANT_CLOSEST_FOUND" broadcast has arrived by the time the delayed launch runs.
	 */
	private int mClosestRestaurantID;
	private int mNewRestaurantCount;
	private boolean mIsAtRestaurant;

	private DelayedBroadcastReceiver mClosestRestaurantReceiver = new DelayedBroadcastReceiver() {
		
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

	private DelayedBroadcastReceiver mSignupCompleteReceiver = new DelayedBroadcastReceiver() {
		@Override
		public void onReceiveDelayed(Context context, Intent intent) {

			if (CoverOperation.wasSuccessful(intent)) {

				Activity ad = getActivity();
				Intent ai = ad.getIntent();
				

				boolean nameAutoFilled = ai.getBooleanExtra("EXTRA_NAME_AUTOFILLED", false);
				boolean nameEdited = ai.getBooleanExtra("EXTRA_NAME_EDITED", false);
				boolean emailAutoFilled = ai.getBooleanExtra("EXTRA_EMAIL_AUTOFILLED", false);
				boolean emailEdited = ai.getBooleanExtra("EXTRA_EMAIL_EDITED", false);
				boolean avatarAutoFilled = ai.getBooleanExtra("EXTRA_AVATAR_AUTOFILLED", false);
				boolean avatarEdited = ai.getBooleanExtra("EXTRA_AVATAR_EDTED", false);
				boolean autofilledFromContacts = ai.getBooleanExtra("AUTO_FILLED_FROM_CONTACTS", false);

				TrackingUtils.signedUp(nameAutoFilled, nameEdited, emailAutoFilled, emailEdited, avatarAutoFilled, avatarEdited, autofilledFromContacts, true);

				showLoadingScreen(false);

				String avatarFilePath = ai.getStringExtra("EXTRA_AVATAR_FILE_PATH");
				// The avatar is uploaded only when the sign-up flow left a file path. The source
				// is "contacts" when the fields were auto-filled from contacts, otherwise
				// "facebook".
				if (!TextUtils.isEmpty(avatarFilePath)) {
					// upload image
					AvatarUploadOperation avatarUploadOperation = new AvatarUploadOperation(context,
							autofilledFromContacts ? "contacts" : "facebook",
							avatarFilePath,
							300 );
					OperationDispatch.runOperation(avatarUploadOperation);
				}


				double floatAmount = getActivity().getIntent().getDoubleExtra("EXTRA_FLOAT_AMOUNT", 0);
				boolean showScoring = true;
				// Credits received reduce the float that is still owed, with a floor of zero. For
				// example, a float of 20 with 5 credits stores 15, and a float of 20 with 25
				// credits gives -5, which is stored as 0. The scoring screen is turned off on this
				// path.
				if (floatAmount > 0) {

					double creditsReceived = getActivity().getIntent().getDoubleExtra("EXTRA_CREDIT_AMOUNT", 0);
					floatAmount -= creditsReceived;
					if (floatAmount < 0)
						floatAmount = 0;

					SettingsHelper.getInstance(context).setSignUpFloatAmount((float) floatAmount);
					showScoring = false;
				} else {

					// Without a float, the credits and referrer come from the sign-up broadcast,
					// not the host intent. Zero or missing credits clear any credits stored
					// earlier.
					double creditsReceived = intent.getDoubleExtra("credits_offered", 0);
					String referrer = intent.getStringExtra("credits_referrer");
					if (creditsReceived > 0) {
						SettingsHelper.getInstance(context).setSignUpCredits((float) creditsReceived, referrer);
					} else {
						SettingsHelper.getInstance(context).removeSignUpCredits();
					}

					showScoring = true;
				}

				SettingsHelper.getInstance(context).resetInvitationOfferSeen();

				User user = NetworkCalls.getUserInfoFromCache();
				// Each link is null-checked because the cache may not hold a user yet.
				if (user != null && user.customer != null && user.customer.isFloatEnabled) {
					SettingsHelper.getInstance(context).markJustSignedUp();
				}

				// Copied into a final local so the anonymous Runnable can read it.
				final boolean showScoringIntent = showScoring;

				// The launch runs 100 ms later. The restaurant fields are read when the Runnable
				// runs, not when it is posted, so a closest-restaurant broadcast that arrives in
				// between is still used.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						RestaurantDisplayActivity.callMe(getActivity(), mClosestRestaurantID, mNewRestaurantCount, mIsAtRestaurant, showScoringIntent);

						// This is a new Intent that shadows the broadcast intent of the enclosing
						// method. It is sent only through the local broadcast manager.
						Intent intent = new Intent("APP_LOGGED_OUT");
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

						getCoverActivity().overrideActivityAnimations(ActivityAnimationStyle.FadeBack, true);

					}
				}, 100);

			} else {

				// A failure counts as a declined card when the card operation flags it or the
				// error code is 402. Only the declined branch hides the loading screen in this
				// method.
				boolean declined = TokenizedCardOperation.wasCardDeclined(intent) || CoverOperation.getErrorCode(intent) == 402;

				if (declined) {
					showLoadingScreen(false);

					vCreditCardValidator.notifyCreditCardDeclined();
				} else {
					showErrorMessage(R.string.global_error_description);
				}
			}
		}

		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("ACCOUNT_SIGNED_UP");
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both receivers are registered in onCreate, before the card form exists, so they are in
		// place before any sign-up can be dispatched.
		this.addDelayedBroadcastReceiver(mClosestRestaurantReceiver);
		this.addDelayedBroadcastReceiver(mSignupCompleteReceiver);
	}
	
	@Override
	public void onActivityCreated(Bundle saveInstanceState) {
		super.onActivityCreated(saveInstanceState);
		String floater = getActivity().getIntent().getStringExtra("EXTRA_FLAOTER");
		double floatAmount = getActivity().getIntent().getDoubleExtra("EXTRA_FLOAT_AMOUNT", 0);
		String floatSegment = getActivity().getIntent().getStringExtra("EXTRA_FLOATSTARAUNT");

		TextView view = (TextView) vBase.findViewById(R.id.on_boarding_credit_float_message);
		// Both text views are null-checked because getLayoutID can pick either layout.
		if (view != null) {
			view.setText(StringUtils.highlightDollarAmounts(getActivity(), StringUtils.format(getActivity(), R.string.on_boarding_credit_float_message,
					floater, StringUtils.formatDollarAmount(floatAmount, true), floatSegment)));
		}

		double creditReceived = getActivity().getIntent().getDoubleExtra("EXTRA_CREDIT_AMOUNT", 0);
		TextView creditsView = (TextView) vBase.findViewById(R.id.on_boarding_credit_credits_message);
		if (creditsView != null) {
			// The credit line appears only for a positive amount; zero or a missing extra hides it
			// with GONE, so it takes no space.
			if (creditReceived > 0) {
				creditsView.setText(StringUtils.highlightDollarAmounts(getActivity(), StringUtils.format(getActivity(), R.string.on_boarding_credit_credits_message,
						StringUtils.formatDollarAmount(creditReceived, false))));
				creditsView.setVisibility(View.VISIBLE);
			} else {
				creditsView.setVisibility(View.GONE);
			}
		}

		// Extra right padding on the card field is applied only when the float message view was
		// found.
		if (view != null) {
			ViewUtils.setPaddingRightResource(vCreditCardValidator.getFieldHolder(), R.dimen.common_item_padding);
		}
	}

	@Override
	public int getLayoutID() {

		// The float layout is the default and is also used when no activity is attached. A float
		// of zero or less, or a missing extra, switches to the plain card layout.
		int baseLayout = R.layout.fragment_on_boarding_credit_card_with_float;

		if (getActivity() != null) {
			double floatAmount = getActivity().getIntent().getDoubleExtra("EXTRA_FLOAT_AMOUNT", 0);
			boolean hasFloat = floatAmount > 0;

			if (!hasFloat)
				baseLayout = R.layout.fragment_on_boarding_credit_card;
		}

		return baseLayout;
	}

	@Override
	public void runCreditCardAddOperation(String cardNumber, String expCVV, String expMonth, String expYear, String zipCode) {

		Intent intent = getActivity().getIntent();
		String customerID = intent.getStringExtra("EXTRA_CUSTOMER_ID");
		String token = intent.getStringExtra("EXTRA_TOKEN");
		String name = intent.getStringExtra("EXTRA_NAME");
		String phonenumber = intent.getStringExtra("EXTRA_PHONE_NUMBER");
		String email = intent.getStringExtra("EXTRA_EMAIL");

		OperationDispatch.runOperation(new UserSignupFloatedOperation(getActivity(), customerID, token, name, phonenumber, email, 
				cardNumber, expMonth, expYear, expCVV, zipCode));
	}

}
