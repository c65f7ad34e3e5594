/*
 * Collects the user's phone number on a custom keypad and requests a verification code for it.
 * Text is reduced to digits and must match mValidPhoneLength, which is 11 when the text starts
 * with '1' and 10 otherwise. Reaching that length submits on its own, and the Next action and the
 * input-finished listener also submit. submitPhoneNumber() dispatches the get-code operation, and
 * the "ONBOARD_CODE_GET" result either opens the confirmation activity with the stripped number or
 * shows an error. The view starts invisible until reveal() is called.
 */
package com.beldabex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.beldabex.android.OnboardingPhoneConfirmationActivity;
import com.beldabex.android.R;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OnboardPhoneNumberCodeGetOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.stubs.CoverActionBarTextAction;
import com.beldabex.android.ui.ValidatingLayout;
import com.beldabex.android.ui.ValidatingPhoneNumberLayout;
import com.beldabex.android.ui.ValidatingTextLayout;
import com.beldabex.android.utils.ContactsHelper;
import com.beldabex.android.utils.CustomKeyboardHelper;
import com.beldabex.android.utils.TrackingUtils;

public class OnboardingPhoneFragment extends AbstractDataProviderFragment {

	View vBase;
	CoverActionBarStub vActionBar;
	View vMain;
	ValidatingPhoneNumberLayout vPhone;
	EditText vPhoneEdit;
	CoverActionBarTextAction vNext;
	ValidatingLayout.Validator mPhoneValidator;
	CustomKeyboardHelper mKeyboardHelper;
	/**
	 * Switched between 10 and 11 by the text watcher according to the first character.
	 */
	int mValidPhoneLength = 10; // phone number length with or without the 1.
	/**
	 * True while a request is pending; it blocks keypad input and keeps onStart from resetting the
	 * loading bar.
	 */
	boolean mSubmittingPhoneNumber = false;

	private DelayedBroadcastReceiver mPhoneNumberReceiver = new DelayedBroadcastReceiver() {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			// Cleared, with Next re-enabled, whatever the outcome.
			mSubmittingPhoneNumber = false;
			vNext.animateEnabled(true);
			if (CoverOperation.wasSuccessful(intent)) {
				TrackingUtils.onboardingViewedPhoneVerification();
				OnboardingPhoneConfirmationActivity.callMe(getActivity(), getStrippedPhoneNumber());
			} else {
				showErrorMessage(R.string.server_error_message);
				vPhone.hideLoading();
			}
		}

		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("ONBOARD_CODE_GET");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addDelayedBroadcastReceiver(mPhoneNumberReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vBase = inflater.inflate(R.layout.fragment_onboarding_phone, container, false);
		assert vBase != null;
		// Stays hidden until reveal() is called.
		vBase.setVisibility(View.INVISIBLE);

		vMain = vBase.findViewById(R.id.onboarding_main);

		vActionBar = new CoverActionBarStub(getActivity(), vBase).setTitle(R.string.onboarding_phone_enter_title).hideBack();

		vNext = vActionBar.addAction(R.string.next, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitPhoneNumber();
			}
		}).setEnabled(false);

		vPhone = (ValidatingPhoneNumberLayout) vBase.findViewById(R.id.onboarding_phone_validator);
		vPhone.getLoadingBar().rightAlignSpinner();
		mPhoneValidator = new ValidatingLayout.Validator() {

			@Override
			public boolean isValid(String text) {
				// The text is reduced with the current expected length and must then match that
				// length exactly; otherwise the error text is set before returning false.
				text = ContactsHelper.stripNonNumbers(text, mValidPhoneLength);
				if (text.length() != mValidPhoneLength) {
					vPhone.getErrorText().setText(R.string.phone_number_invalid);
					return false;
				}
				return true;
			}
		};
		vPhone.setValidator(mPhoneValidator);
		vPhone.setInputFinishedListener(new ValidatingTextLayout.OnInputFinishedListener() {

			@Override
			public void inputDone() {
				submitPhoneNumber();
			}
		});
		vPhone.disableStandardInput();
		vPhoneEdit = vPhone.getEditText();
		// This formatter is registered before the auto-submit watcher added in onActivityCreated.
		vPhoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		return vBase;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mKeyboardHelper = new CustomKeyboardHelper(getActivity());

		String phoneNumber = getActivity().getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
		if (!TextUtils.isEmpty(phoneNumber)) {
			// The prefill happens before the auto-submit watcher is registered, so it enables Next
			// without submitting.
			phoneNumber = ContactsHelper.stripNonNumbers(phoneNumber, 10);
			vPhoneEdit.setText(phoneNumber);
			vPhoneEdit.setSelection(vPhoneEdit.length());
			mValidPhoneLength = 10;
			vNext.setEnabled(true);
		}

		vPhoneEdit.addTextChangedListener(new TextWatcher() {

			private boolean mToggle = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// A leading '1' means 11 digits are expected; for example "1555…" needs 11 and
				// "555…" needs 10. Empty text keeps the previous length.
				if (!TextUtils.isEmpty(editable)) {
					if (editable.charAt(0)=='1')
						mValidPhoneLength = 11;
					else
						mValidPhoneLength = 10;
				}
				// only every other text change is handled
				mToggle = !mToggle;
				// mToggle starts false, so the first change is checked, the second skipped, the
				// third checked, and so on.
				if(mToggle) {
					// At the valid length the number is submitted, and the length filter is locked
					// to the current text length so no more characters can be appended. Otherwise
					// the cap goes back to 100.
					if(getStrippedPhoneNumber().length() == mValidPhoneLength) {
						vNext.animateEnabled(true);
						submitPhoneNumber();
						vPhoneEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editable.length()) });
					} else {
						vNext.animateEnabled(false);
						vPhoneEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// A pending submission keeps its loading state across a restart.
		if (!mSubmittingPhoneNumber) {
			vPhone.resetLoadingBar();
		}
	}

	public View getMainView() {
		return vMain;
	}

	/**
	 * Passes a key press on to the keyboard helper while no phone number is being submitted.
	 * 
	 * @param v
	 *            Button pressed (one of the keys within the keyboard view)
	 */
	public void onKeyPressed(View v) {
		if (!mSubmittingPhoneNumber) {
			mKeyboardHelper.onKeyPressed(v);
		}
	}

	public void reveal() {
		vBase.setVisibility(View.VISIBLE);
	}

	public String getStrippedPhoneNumber() {
		String phoneNumber = vPhone.getText();
		// Reduced with the current expected length, so the result matches what the validator
		// checked.
		return ContactsHelper.stripNonNumbers(phoneNumber, mValidPhoneLength);
	}

	public void submitPhoneNumber() {
		// Runs the validator, which shows an error if the length is wrong; only a valid number is
		// dispatched.
		vPhone.checkValid(true);
		if (vPhone.isValid()) {
			vPhone.showLoading();
			OperationDispatch.runOperation(new OnboardPhoneNumberCodeGetOperation(getActivity(), getStrippedPhoneNumber()));
			mSubmittingPhoneNumber = true;
			vNext.animateEnabled(false);
		}
	}
}
