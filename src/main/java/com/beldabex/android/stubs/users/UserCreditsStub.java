/*
 * UserCreditsStub shows the customer's credit balance in a row and, when the row is tapped, uses a
 * ViewAnimator to swap that row for a code entry field. showAddCredits and hideAddCredits flip the
 * switcher and keep mAddingCredits in step with it. submitCredit, reached from the Done key or the
 * confirm button, guards with mProcessingAddCredit and dispatches a UserCreditAddOperation for the
 * cached user. onCreditsAdded(boolean, String) takes the outcome: on success it shows success and
 * folds the field away, and on failure it puts the error text on the field.
 */
package com.beldabex.android.stubs.users;

import android.app.Activity;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.beldabex.android.R;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserCreditAddOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.ui.ValidatingLayout;
import com.beldabex.android.ui.ValidatingTextLayout;
import com.beldabex.android.ui.views.CoverListRow;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.TrackingUtils;

public class UserCreditsStub extends CoverStub {

	/**
	 * onAddingCreditCard is told true when the entry field opens and false when it closes;
	 * formatCredits turns the balance into the row's text.
	 */
	public interface CreditCallbacks {

		public void onAddingCreditCard(boolean adding);

		public CharSequence formatCredits(double credits);
	}

	@Override
	public int getStubID() {
		return R.id.user_credit_stub;
	}

	public CoverListRow vCreditRow;
	public ViewAnimator vCreditSwitcher;
	public ValidatingTextLayout vCreditCode;

	CreditCallbacks mCallbacks;

	public UserCreditsStub(Activity activity, View parent,
			CreditCallbacks creditCallbacks) {

		super(activity, parent);

		mCallbacks = creditCallbacks;

		// reveal performed using switch
		Animation in = new TranslateAnimation(Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, -1f,
				Animation.RELATIVE_TO_PARENT, 0f);
		// The incoming view slides from one parent height above down to its place, and the
		// outgoing view slides down by one parent height, so both move in the same direction.
		in.setDuration(getContext().getResources().getInteger(
				android.R.integer.config_shortAnimTime));

		// hide using switch
		Animation out = new TranslateAnimation(Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 1f);
		out.setDuration(getContext().getResources().getInteger(
				android.R.integer.config_shortAnimTime));
		
		vCreditSwitcher = (ViewAnimator) vStub
				.findViewById(R.id.user_credits_switcher);
		vCreditSwitcher.setInAnimation(in);
		vCreditSwitcher.setOutAnimation(out);
		
		vCreditRow = (CoverListRow) vStub.findViewById(R.id.user_credits_row);

		vCreditCode = (ValidatingTextLayout) vStub
				.findViewById(R.id.user_credits_code_input);
		// Every code passes this validator, so empty input is handled by the Done action and the
		// confirm button instead.
		vCreditCode.setValidator(new ValidatingLayout.Validator() {

			@Override
			public boolean isValid(String input) {
				// any code is accepted here
				return true;
			}
		});
		vCreditCode.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		vCreditCode.getEditText().setOnEditorActionListener(
				new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						// Done on an empty field closes the entry and consumes the action; with
						// text, submission runs 175 ms later and false is returned, leaving the
						// action to its default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE) {

							if (TextUtils.isEmpty(vCreditCode.getText())) {

								hideAddCredits();

								return true;

							} else {

								vCreditCode.postDelayed(new Runnable() {

									@Override
									public void run() {
										submitCredit();

									}
								}, 175l);

							}

						}

						return false;

					}
				});

		vCreditRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TrackingUtils.accountActionAddCredits();
				showAddCredits();

			}
		});

		View confirmCredit = vStub
				.findViewById(R.id.user_credits_code_confirm);
		confirmCredit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same rule as the Done key: empty input hides the entry, otherwise the keyboard
				// is closed first and submission follows 175 ms later.
				if (!TextUtils.isEmpty(vCreditCode.getText())) {

					AndroidUtils.closeKeyboard(vCreditCode.getEditText()
							.getContext(), vCreditCode.getEditText());

					vCreditCode.postDelayed(new Runnable() {

						@Override
						public void run() {

							submitCredit();

						}
					}, 175l);

				} else {

					hideAddCredits();

				}

			}
		});

	}

	public void layoutStub(User user) {

		double credits = 0d;

		if (user != null && user.customer != null) {

			credits = user.customer.credits;

		}

		// With no user or no customer the row shows formatCredits(0).
		CharSequence creditText = mCallbacks.formatCredits(credits);

		vCreditRow.setDescription(creditText);

	}

	private boolean mAddingCredits = false;

	public void showAddCredits() {

		if (mCallbacks != null) {

			mCallbacks.onAddingCreditCard(true);

		}

		// The flag is set before the flip so that hideAddCredits knows a flip back is due.
		mAddingCredits = true;


		vCreditCode.setText("");
		vCreditCode.setValid(true);

		vCreditSwitcher.showNext();

		// Focus and the keyboard are requested 225 ms after the switch starts rather than at once.
		vCreditSwitcher.postDelayed(new Runnable() {

			@Override
			public void run() {

				// help convince the keyboard to appear
				vCreditCode.requestFocus();
				AndroidUtils.openKeyboard(
						getContext(),
						vCreditCode.getEditText());

			}
		}, 225l);

	}

	public void hideAddCredits() {

		// Repeated calls are harmless: without a showAddCredits in between, a second call does not
		// flip the switcher again.
		if (mAddingCredits) {

			if (mCallbacks != null) {

				mCallbacks.onAddingCreditCard(false);

			}

			mAddingCredits = false;

			vCreditSwitcher.showNext();

			// The field is cleared, validated and its loading bar reset 225 ms later, after the
			// switch back has started.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					AndroidUtils.closeKeyboard(getContext(), vCreditCode.getEditText());
					vCreditCode.setText("");
					vCreditCode.setValid(true);
					vCreditCode.resetLoadingBar();

				}
			}, 225l);

		}

	}
	
	public void onCreditsAdded(boolean success, String error) {

		if(success) {
			onCreditsAdded();
		} else {
			onCreditsAddFailed(error);
		}
		
	}

	/**
	 * True from submitCredit until a result arrives or no cached user is found; while it is true,
	 * further submits return at once, so the Done key and the confirm button cannot dispatch two
	 * operations.
	 */
	private boolean mProcessingAddCredit = false;
	
	public void onCreditsAdded() {
		vCreditCode.showSuccess(new Runnable() {

			@Override
			public void run() {

				// The guard is cleared only when the success display finishes, and the balance row
				// is highlighted 400 ms after the field starts to close.
				mProcessingAddCredit = false;
				hideAddCredits();
				vCreditCode.postDelayed(new Runnable() {

					@Override
					public void run() {
						vCreditRow.highlightDescription(100, 800);
					}
				}, 400l);

			}
		});
	}

	public void onCreditsAddFailed(String error) {

		mProcessingAddCredit = false;
		
		vCreditCode.hideLoading();

		// The loading bar is hidden in every case, but the error text is shown only while the
		// entry field is still open.
		if (mAddingCredits) {

			vCreditCode.getErrorText().setText(
					error);
			vCreditCode.showError();
		
		}

	}

	public void submitCredit() {

		if (mProcessingAddCredit) {
			return;
		}

		mProcessingAddCredit = true;
		
		// attempt to submit our credit code and wait for some
		// sort of callback
		vCreditCode.showLoading();
		User user = NetworkCalls.getUserInfoFromCache();
		// With no cached user no operation is dispatched, so the loading state set above is
		// cleared again.
		if(user != null) {
			OperationDispatch.runOperation(new UserCreditAddOperation(
					getContext(), user.customer, vCreditCode.getText()));
		} else {
			mProcessingAddCredit = false;
			vCreditCode.hideLoading();
		}
	}

	public boolean isAddingCredits() {
		return mAddingCredits;
	}

	public boolean isProcessingAddCredits() {
		return mProcessingAddCredit;
	}

}
