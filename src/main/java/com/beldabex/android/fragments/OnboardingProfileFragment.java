package com.beldabex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.beldabex.android.OnboardingCreditCardFloatActivity;
import com.beldabex.android.R;
import com.beldabex.android.RestaurantDisplayActivity;
import com.beldabex.android.UserProfilePhotoSelectActivity;
import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.dataops.AvatarUploadOperation;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserEmailMailgunValidateOperation;
import com.beldabex.android.dataops.UserEmailValidateOperation;
import com.beldabex.android.dataops.UserSignupOperation;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.stubs.CoverActionBarTextAction;
import com.beldabex.android.ui.ValidatingLayout;
import com.beldabex.android.ui.ValidatingTextLayout;
import com.beldabex.android.utils.AccountUtils;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.AvatarManager;
import com.beldabex.android.utils.FacebookUtils;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Sign-up step after the phone is confirmed: name, email and an optional photo. The fields are
 * filled from the device owner's profile when it can be read, or from Facebook on request. Next
 * checks the address with the email check service and then with the server, and then signs up;
 * a floated customer goes on to the card screen instead, which signs up with the card.
 */
public class OnboardingProfileFragment extends AbstractDataProviderFragment {

	/**
	 * Request code of the photo selection screen, whose result comes back to this fragment.
	 */
	private static final int REQUEST_PHOTO_SELECT = 829;

	View vBase;
	CoverActionBarStub vActionBar;
	CoverActionBarTextAction vNext;
	ImageView vAvatar;
	ValidatingTextLayout vName;
	ValidatingTextLayout vEmail;

	/**
	 * The values that autofill put in, or null when it put none. A final value that differs
	 * counts as edited.
	 */
	String mAutoFilledName;
	String mAutoFilledEmail;
	boolean mAvatarAutoFilled = false;
	boolean mAvatarEdited = false;
	/**
	 * True while the last autofill came from the device's profile, false once Facebook filled in.
	 */
	boolean mAutoFilledFromContacts = true;
	/**
	 * A local file path, or the Facebook avatar URL; uploaded after sign-up.
	 */
	String mAvatarFilePath;
	String mAvatarSource;

	/**
	 * True from Next until the checks or the sign-up report back; Next is ignored meanwhile.
	 */
	boolean mSubmitting = false;
	String mSubmittedEmail;
	/**
	 * True only while this screen's own sign-up runs: the floated sign-up on the card screen
	 * sends the same broadcast.
	 */
	boolean mSigningUp = false;

	private int mClosestRestaurantID = -1;
	private int mNewRestaurantCount = 0;
	private boolean mIsAtRestaurant = false;

	private DelayedBroadcastReceiver mMailgunValidatedReceiver = new DelayedBroadcastReceiver() {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			// An answer about another address than the one submitted is left alone.
			if (!mSubmitting || !TextUtils.equals(mSubmittedEmail, intent.getStringExtra("EXTRA_EMAIL_ADDRESS"))) {
				return;
			}
			if (!CoverOperation.wasSuccessful(intent)) {
				onSubmitFailed(R.string.server_error_message);
			} else if (!intent.getBooleanExtra("EXTRA_IS_VALID", false)) {
				showEmailError(R.string.activity_register_error_email);
			} else {
				OperationDispatch.runOperation(new UserEmailValidateOperation(getActivity(), mSubmittedEmail));
			}
		}

		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("USER_EMAIL_MAILGUN_VALIDATED");
		}
	};

	private DelayedBroadcastReceiver mEmailValidatedReceiver = new DelayedBroadcastReceiver() {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			if (!mSubmitting || !TextUtils.equals(mSubmittedEmail, intent.getStringExtra("EXTRA_EMAIL_ADDRESS"))) {
				return;
			}
			// The server says whether the address is still free.
			if (!CoverOperation.wasSuccessful(intent)) {
				onSubmitFailed(R.string.server_error_message);
			} else if (!intent.getBooleanExtra("EXTRA_IS_VALID", false)) {
				showEmailError(R.string.activity_register_error_email_taken);
			} else {
				signUp();
			}
		}

		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("USER_EMAIL_VALIDATED");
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

	private DelayedBroadcastReceiver mSignupCompleteReceiver = new DelayedBroadcastReceiver() {

		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			if (!mSigningUp) {
				return;
			}
			mSigningUp = false;

			if (CoverOperation.wasSuccessful(intent)) {
				TrackingUtils.signedUp(mAutoFilledName != null, isNameEdited(), mAutoFilledEmail != null, isEmailEdited(),
						mAvatarAutoFilled, mAvatarEdited, mAutoFilledFromContacts, false);

				if (!TextUtils.isEmpty(mAvatarFilePath)) {
					OperationDispatch.runOperation(new AvatarUploadOperation(context, mAvatarSource, mAvatarFilePath, 300));
				}

				double creditsReceived = intent.getDoubleExtra("credits_offered", 0);
				String referrer = intent.getStringExtra("credits_referrer");
				if (creditsReceived > 0) {
					SettingsHelper.getInstance(context).setSignUpCredits((float) creditsReceived, referrer);
				} else {
					SettingsHelper.getInstance(context).removeSignUpCredits();
				}
				SettingsHelper.getInstance(context).resetInvitationOfferSeen();
				// A new customer has no card yet, so the router opens the first-card screen.
				SettingsHelper.getInstance(context).markNeedsToSeeCreditCardAddScreen();

				RestaurantDisplayActivity.callMe(getActivity(), mClosestRestaurantID, mNewRestaurantCount, mIsAtRestaurant);

				// Closes the onboarding screens; sent after the next screen has been launched.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("APP_LOGGED_OUT"));

				getCoverActivity().overrideActivityAnimations(ActivityAnimationStyle.FadeBack, true);
			} else {
				onSubmitFailed(R.string.global_error_description);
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
		addDelayedBroadcastReceiver(mMailgunValidatedReceiver);
		addDelayedBroadcastReceiver(mEmailValidatedReceiver);
		addDelayedBroadcastReceiver(mRestaurantsReceiver);
		addDelayedBroadcastReceiver(mSignupCompleteReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vBase = inflater.inflate(R.layout.fragment_onboarding_profile, container, false);
		assert vBase != null;

		vActionBar = new CoverActionBarStub(getActivity(), vBase).setTitle(R.string.onboarding_profile_title).hideBack();
		vNext = vActionBar.addAction(R.string.next, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitProfile();
			}
		});

		vAvatar = (ImageView) vBase.findViewById(R.id.onboarding_profile_avatar);
		vAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started from the fragment, so the result comes back to onActivityResult here.
				startActivityForResult(new Intent(getActivity(), UserProfilePhotoSelectActivity.class), REQUEST_PHOTO_SELECT);
			}
		});

		vBase.findViewById(R.id.onboarding_profile_facebook).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				autoFillFromFacebook();
			}
		});

		vName = (ValidatingTextLayout) vBase.findViewById(R.id.onboarding_profile_name);
		vName.getEditText().setHint(R.string.onboarding_profile_name_hint);
		vName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		vName.setValidator(new ValidatingLayout.Validator() {

			@Override
			public boolean isValid(String text) {
				return !TextUtils.isEmpty(text);
			}
		});

		vEmail = (ValidatingTextLayout) vBase.findViewById(R.id.onboarding_profile_email);
		vEmail.getEditText().setHint(R.string.onboarding_profile_email_hint);
		vEmail.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		vEmail.setValidator(new ValidatingLayout.Validator() {

			@Override
			public boolean isValid(String text) {
				vEmail.getErrorText().setText(R.string.activity_register_error_email);
				return Patterns.EMAIL_ADDRESS.matcher(text).matches();
			}
		});
		vEmail.setInputFinishedListener(new ValidatingTextLayout.OnInputFinishedListener() {

			@Override
			public void inputDone() {
				submitProfile();
			}
		});
		return vBase;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState == null) {
			autoFillFromDevice();
			TrackingUtils.onboardingProfile(mAutoFilledName != null, mAutoFilledEmail != null, mAvatarAutoFilled);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PHOTO_SELECT && resultCode == Activity.RESULT_OK && data != null) {
			String filePath = data.getStringExtra("extra_file_path");
			if (!TextUtils.isEmpty(filePath)) {
				setAvatar(filePath, data.getStringExtra("extra_file_source"));
				mAvatarEdited = true;
			}
		}
	}

	/**
	 * Checks name and email here, then the email with the check service (the receivers go on from
	 * there).
	 */
	public void submitProfile() {
		if (mSubmitting) {
			return;
		}
		// Both are checked, so both show their errors.
		boolean nameValid = isFieldValid(vName, R.string.onboarding_profile_name_error);
		boolean emailValid = isFieldValid(vEmail, R.string.activity_register_error_email);
		if (nameValid && emailValid) {
			AndroidUtils.closeKeyboard(getActivity(), vEmail);
			mSubmitting = true;
			mSubmittedEmail = vEmail.getText().trim();
			vNext.animateEnabled(false);
			showLoadingScreen(true);
			OperationDispatch.runOperation(new UserEmailMailgunValidateOperation(getActivity(), mSubmittedEmail));
		}
	}

	/**
	 * A floated customer goes on to the card screen with the profile; the others sign up here.
	 */
	private void signUp() {
		Intent intent = getActivity().getIntent();
		String customerID = intent.getStringExtra("EXTRA_CUSTOMER_ID");
		String signupToken = intent.getStringExtra("EXTRA_SIGNUP_TOKEN");
		String phoneNumber = intent.getStringExtra("EXTRA_PHONE_NUMBER");
		String name = vName.getText().trim();

		if (!TextUtils.isEmpty(customerID)) {
			mSubmitting = false;
			vNext.animateEnabled(true);
			showLoadingScreen(false);
			OnboardingCreditCardFloatActivity.callMe(getActivity(), getString(R.string.add_card_text_generic), customerID, signupToken,
					name, phoneNumber, mSubmittedEmail, mAvatarFilePath,
					mAutoFilledName != null, isNameEdited(), mAutoFilledEmail != null, isEmailEdited(),
					mAvatarAutoFilled, mAvatarEdited, mAutoFilledFromContacts,
					intent.getStringExtra("EXTRA_FLOATER"), intent.getStringExtra("EXTRA_FLOATSTAURANT"),
					intent.getDoubleExtra("EXTRA_FLOAT_AMOUNT", 0), intent.getDoubleExtra("EXTRA_CREDIT_AMOUNT", 0));
		} else {
			mSigningUp = true;
			OperationDispatch.runOperation(new UserSignupOperation(getActivity(), name, mSubmittedEmail, signupToken, phoneNumber));
		}
	}

	private void onSubmitFailed(int errorMessageResourceId) {
		mSubmitting = false;
		vNext.animateEnabled(true);
		showErrorMessage(errorMessageResourceId);
	}

	private void showEmailError(int errorTextResourceId) {
		mSubmitting = false;
		vNext.animateEnabled(true);
		showLoadingScreen(false);
		vEmail.getErrorText().setText(errorTextResourceId);
		vEmail.setValid(false);
	}

	/**
	 * checkValid leaves empty text alone, so an empty field is marked invalid here.
	 */
	private boolean isFieldValid(ValidatingTextLayout field, int emptyErrorTextResourceId) {
		if (TextUtils.isEmpty(field.getText().trim())) {
			field.getErrorText().setText(emptyErrorTextResourceId);
			field.setValid(false);
		} else {
			field.checkValid(true);
		}
		return field.isValid();
	}

	private boolean isNameEdited() {
		return !vName.getText().trim().equals(mAutoFilledName);
	}

	private boolean isEmailEdited() {
		return !vEmail.getText().trim().equals(mAutoFilledEmail);
	}

	private void autoFillFromDevice() {
		AccountUtils.UserProfile profile;
		try {
			profile = AccountUtils.getUserProfile(getActivity());
		} catch (RuntimeException e) {
			// Without the contacts permission or a profile provider there is nothing to fill in.
			return;
		}
		String email = profile.primaryEmail();
		if (email == null && !profile.possibleEmails().isEmpty()) {
			email = profile.possibleEmails().get(0);
		}
		String name = profile.possibleNames().isEmpty() ? null : profile.possibleNames().get(0);
		String avatarPath = profile.possiblePhoto() == null ? null : AvatarManager.getRealPathFromURI(getActivity(), profile.possiblePhoto());
		autoFill(name, email, avatarPath, "contacts", true);
	}

	private void autoFillFromFacebook() {
		FacebookUtils.getActiveSession(getActivity(), new FacebookUtils.FacebookSessionCallback() {

			@Override
			public void onSessionActivated(Session session) {
				Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// A failed request gives no user and leaves the fields as they are.
						if (user != null && getActivity() != null) {
							autoFill(user.getName(), (String) user.getProperty("email"), FacebookUtils.getFacebookAvatarURL(user), "facebook", false);
						}
					}
				}).executeAsync();
			}
		});
	}

	/**
	 * Fills in what was found; a value that is missing leaves its field as it is.
	 */
	private void autoFill(String name, String email, String avatarPath, String source, boolean fromContacts) {
		if (!TextUtils.isEmpty(name)) {
			mAutoFilledName = name;
			vName.setText(name);
		}
		if (!TextUtils.isEmpty(email)) {
			mAutoFilledEmail = email;
			vEmail.setText(email);
		}
		if (!TextUtils.isEmpty(avatarPath)) {
			mAvatarAutoFilled = true;
			setAvatar(avatarPath, source);
		}
		mAutoFilledFromContacts = fromContacts;
	}

	private void setAvatar(String path, String source) {
		mAvatarFilePath = path;
		mAvatarSource = source;
		if (path.startsWith("http")) {
			Picasso.with(getActivity()).load(path).into(vAvatar);
		} else {
			Picasso.with(getActivity()).load(new File(path)).into(vAvatar);
		}
	}
}
