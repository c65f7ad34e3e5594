/*
 * Runs the screen where the user enters the six-digit code sent to their phone, and decides where
 * to go once the code has been checked. A code reaches the field by typing or through
 * onConfirmed(String), and a sixth character calls onConfirmed(), which dispatches a validate
 * operation. Its result comes back as an "ONBOARD_CODE_VERIFY" broadcast, which leads to login,
 * profile setup, the outdated-phone screen, or an error on the field. The resend action dispatches
 * a get operation, answered on "ONBOARD_CODE_GET_AGAIN". A closest-restaurant broadcast fills
 * fields that login() later passes on, and mConfirmingCode blocks keypad input while a request is
 * pending.
 */
package com.beldabex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.beldabex.android.AbstractBaseActivity;
import com.beldabex.android.OnboardingPhoneOutdatedActivity;
import com.beldabex.android.OnboardingProfileActivity;
import com.beldabex.android.R;
import com.beldabex.android.RestaurantDisplayActivity;
import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OnboardPhoneNumberCodeGetOperation;
import com.beldabex.android.dataops.OnboardPhoneNumberCodeValidateOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarAction;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.ui.ValidatingTextLayout;
import com.beldabex.android.utils.CustomKeyboardHelper;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.TrackingUtils;

public class OnboardingPhoneConfirmationFragment extends AbstractDataProviderFragment {

	View vBase;
	CoverActionBarStub vActionBar;
	CoverActionBarAction vResend;
	TextView vMessage;
	ValidatingTextLayout vCodeValidator;
	/**
	 * Starts empty and is only set once the field holds exactly six characters.
	 */
	String mConfirmationCode = "";
	String mPhoneNumber;
	CustomKeyboardHelper mCustomKeyboardHelper;
	/**
	 * Set when a get or validate operation is dispatched and cleared when its result broadcast
	 * arrives; onKeyPressed ignores keys while it is true.
	 */
	private boolean mConfirmingCode = false;
	/**
	 * If no "RESTAURANT_CLOSEST_FOUND" broadcast arrived before login(), these defaults are passed
	 * on: id -1, count 0 and not at a restaurant.
	 */
	private int mClosestRestaurantID = -1;
	private int mNewRestaurantCount = 0;
	private boolean mIsAtRestaurant = false;
	/**
	 * Set by onConfirmed(String) and cleared when the text changes to any length other than six,
	 * so a code edited by hand is not reported to tracking as coming from a link.
	 */
	private boolean mCodeFromLink = false;

	private DelayedBroadcastReceiver mPhoneNumberReceiver = new DelayedBroadcastReceiver() {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			// Cleared on success and on failure, so the keypad works again in both cases.
			mConfirmingCode = false;
			if (CoverOperation.wasSuccessful(intent)) {
				// Hides the loading screen shown by the resend click.
				showLoadingScreen(false);
			} else {
				showErrorMessage(R.string.server_error_message);
			}
		}

		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("ONBOARD_CODE_GET_AGAIN");
		}
	};

	private DelayedBroadcastReceiver mCodeValidatedReceiver = new DelayedBroadcastReceiver() {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			mConfirmingCode = false;
			if (CoverOperation.wasSuccessful(intent)) {
				vCodeValidator.showSuccess(new Runnable() {
					@Override
					public void run() {
						// An unauthenticated session means a new account: the app broadcasts a
						// logout and opens profile setup with the phone number from the host
						// intent and the returned signup token. An authenticated session goes
						// straight to login().
						boolean hadAccount = NetworkCalls.isAuthenticated(context);
						TrackingUtils.verifiedPhone(mCodeFromLink, hadAccount);
						if (!hadAccount) {
							Intent logoutIntent = new Intent("APP_LOGGED_OUT");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(logoutIntent);
							String signupToken = intent.getStringExtra("EXTRA_SIGNUP_TOKEN");
							OnboardingProfileActivity.callMe(getActivity(), getActivity().getIntent().getStringExtra("EXTRA_PHONE_NUMBER"), signupToken);
						} else {
							login();
						}
					}
				});
			} else {

				// A failed validation can still carry extras that redirect the user. A masked
				// email opens the outdated-phone screen, and a signup token opens profile setup
				// with the customer and credit details. With neither, resend is re-enabled and the
				// field shows an error.
				String maskedEmail = intent.getStringExtra("EXTRA_MASKED_EMAIL_ADDRESS");
				String signupToken = intent.getStringExtra("EXTRA_SIGNUP_TOKEN");

				if (!TextUtils.isEmpty(maskedEmail)) {
					// logout
					Intent logoutIntent = new Intent("APP_LOGGED_OUT");
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(logoutIntent);
					OnboardingPhoneOutdatedActivity.callMe(getActivity(), maskedEmail);
				} else if (!TextUtils.isEmpty(signupToken)) {
					// logout
					Intent logoutIntent = new Intent("APP_LOGGED_OUT");
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(logoutIntent);

					String customerID = intent.getStringExtra("EXTRA_CUSTOMER_ID");
					String floatee = intent.getStringExtra("EXTRA_FLOATER");
					String floatstaurant = intent.getStringExtra("EXTRA_FLOATSTAURANT");
					// Missing amounts default to 0.
					double floatAmount = intent.getDoubleExtra("EXTRA_FLOAT_AMOUNT", 0);
					double creditAmount = intent.getDoubleExtra("EXTRA_CREDIT_AMOUNT", 0);
					OnboardingProfileActivity.callMe(getActivity(), mPhoneNumber, customerID, signupToken, floatee, floatstaurant, floatAmount, creditAmount);
				} else
				{
					// Resend was disabled in onConfirmed(), and this branch is the only place it
					// is turned back on.
					vResend.animateEnabled(true);
					vCodeValidator.showError();
				}
			}
		}

		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("ONBOARD_CODE_VERIFY");
		}
	};

	private DelayedBroadcastReceiver mRestaurantsReceiver = new DelayedBroadcastReceiver() {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			// Cached only here; login() reads these values later.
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
		addDelayedBroadcastReceiver(mPhoneNumberReceiver);
		addDelayedBroadcastReceiver(mCodeValidatedReceiver);
		addDelayedBroadcastReceiver(mRestaurantsReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vBase = inflater.inflate(R.layout.activity_onboarding_confirmation, container, false);
		assert vBase != null;

		vActionBar = new CoverActionBarStub(getActivity(), vBase).setTitle(R.string.confirm_our_phone_verification_action_bar);
		vResend = vActionBar.addAction(R.string.resend_verification_code, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingUtils.onboardingActionResentVerificationCode();
				showLoadingScreen(true);
				OperationDispatch.runOperation(new OnboardPhoneNumberCodeGetOperation(getActivity(), mPhoneNumber, true));
				mConfirmingCode = true;
			}
		});
		vMessage = (TextView) vBase.findViewById(R.id.onboarding_confirm_message);
		vCodeValidator = (ValidatingTextLayout) vBase.findViewById(R.id.activity_onboarding_vtext_validator);
		vCodeValidator.getLoadingBar().rightAlignSpinner();
		// The system keyboard is also kept hidden in onActivityCreated, and keys arrive through
		// onKeyPressed instead.
		vCodeValidator.disableStandardInput();
		// Capping input at six characters makes six both the trigger length and the maximum.
		vCodeValidator.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		vCodeValidator.getEditText().addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Exactly six characters starts validation. For example, deleting one digit from
				// "123456" leaves five and only clears mCodeFromLink.
				if (s.length() == 6) {
					mConfirmationCode = s.toString();
					onConfirmed();
				} else {
					mCodeFromLink = false;
				}
			}
		});
		return vBase;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mCustomKeyboardHelper = new CustomKeyboardHelper(getActivity());
		// The same number from the host intent is used for resend and for validation. If it is
		// empty, the message keeps its layout text.
		mPhoneNumber = getActivity().getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
		if (!TextUtils.isEmpty(mPhoneNumber)) {
			vMessage.setText(StringUtils.format(getActivity(), R.string.phone_confirm_message_format, new String[] { PhoneNumberUtils.formatNumber(mPhoneNumber) }));
		}
	}

	@Override
	public boolean onBackPressed() {
		TrackingUtils.onboardingActionBackToPhoneScreen();
		return false;
	}

	/**
	 * The flag is set before setText so that, when the supplied code has six characters, the
	 * watcher starts validation with the flag already true.
	 */
	public void onConfirmed(String validationCode) {
		mCodeFromLink = true;
		vCodeValidator.setText(validationCode);
	}

	public void onConfirmed() {
		// Resend stays disabled until the plain failure branch of the validation result.
		vResend.animateEnabled(false);
		vCodeValidator.showLoading();

		OperationDispatch.runOperation(new OnboardPhoneNumberCodeValidateOperation(getActivity(), mPhoneNumber, mConfirmationCode));
		mConfirmingCode = true;
	}

	public void login() {
		// Records the settings, then finishes the host activity, broadcasts "APP_LOGGED_OUT" and
		// opens the restaurant display with the cached closest-restaurant values.
		SettingsHelper.getInstance(getActivity()).markCreditCardAddScreenSeen();
		SettingsHelper.getInstance(getActivity()).removeSignUpCredits();

		AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
		// With no attached activity, nothing after the settings changes runs.
		if (activity != null) {
			activity.finish();
			Intent logoutIntent = new Intent("APP_LOGGED_OUT");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(logoutIntent);
			RestaurantDisplayActivity.callMe(getActivity(), mClosestRestaurantID, mNewRestaurantCount, mIsAtRestaurant);
			activity.overrideActivityAnimations(ActivityAnimationStyle.FadeBack, true);
		}
	}

	/**
	 * Passes a key press on to the keyboard helper while no code is being confirmed.
	 * 
	 * @param v
	 *            Button pressed (one of the keys within the keyboard view)
	 */
	public void onKeyPressed(View v) {
		if (!mConfirmingCode) {
			mCustomKeyboardHelper.onKeyPressed(v);
		}
	}

}
