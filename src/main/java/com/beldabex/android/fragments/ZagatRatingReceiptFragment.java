/*
 * Shows a pending restaurant review as a receipt, collects party size and three ratings, and
 * submits them as a background operation. onActivityCreated takes the review from
 * ZagatRatingReceiptActivity and fills the views, or finishes the activity when there is none.
 * Submitting swaps the button for a spinner and dispatches ZagatReviewSubmitOperation; the
 * REVIEW_SUBMITTED broadcast then reaches mReviewSubmittedReceiver. On success the receiver either
 * opens the email opt-in dialog, whose answer goes to onOptedIntoEmail, or finishes; on failure it
 * shows an error and restores the button.
 */
package com.beldabex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldabex.android.AbstractBaseCoverActivity;
import com.beldabex.android.R;
import com.beldabex.android.ZagatRatingReceiptActivity;
import com.beldabex.android.data.Review;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserPreferencesZagatEmailOptInUpdateOperation;
import com.beldabex.android.dataops.ZagatReviewSkipOperation;
import com.beldabex.android.dataops.ZagatReviewSubmitOperation;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.ui.views.CoverActionBar;
import com.beldabex.android.ui.views.CoverRatingNumberPicker;
import com.beldabex.android.ui.views.CoverRatingPicker;
import com.beldabex.android.utils.StringUtils;

import java.text.SimpleDateFormat;

public class ZagatRatingReceiptFragment extends AbstractBaseFragment implements CoverRatingPicker.OnRatingUpdatedListener {

	View vBase;

	CoverActionBar vActionBar;
	TextView vRestaurantName;
	TextView vBill;
	TextView vDate;

	CoverRatingNumberPicker vGuests;
	CoverRatingPicker vFood;
	CoverRatingPicker vDecor;
	CoverRatingPicker vService;

	Button vSubmit;
	ProgressBar vSpinner;

	Review mReview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AbstractBaseCoverActivity) getCoverActivity()).addDelayedBroadcastReceiver(mReviewSubmittedReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vBase = inflater.inflate(R.layout.fragment_zagat_rating_receipt, container, false);

		vActionBar = (CoverActionBar) vBase.findViewById(R.id.action_bar);

		vRestaurantName = (TextView) vBase.findViewById(R.id.textview_restaurant_name);
		vBill = (TextView) vBase.findViewById(R.id.textview_bill);
		vDate = (TextView) vBase.findViewById(R.id.textview_date);

		vGuests = (CoverRatingNumberPicker) vBase.findViewById(R.id.picker_party_value);
		vFood = (CoverRatingPicker) vBase.findViewById(R.id.picker_food);
		vFood.setOnRatingUpdatedListener(this);
		vDecor = (CoverRatingPicker) vBase.findViewById(R.id.picker_decor);
		vDecor.setOnRatingUpdatedListener(this);
		vService = (CoverRatingPicker) vBase.findViewById(R.id.picker_service);
		vService.setOnRatingUpdatedListener(this);

		vSubmit = (Button) vBase.findViewById(R.id.btn_submit);
		// The button stays clickable while onRatingUpdated has faded it out, so the click handler
		// rechecks canSubmit itself.
		vSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canSubmit()) {
					submit();
				}
			}
		});

		vSpinner = (ProgressBar) vBase.findViewById(R.id.spinner);

		return vBase;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The review is read from a static on the activity rather than from fragment arguments.
		// mReview must be set before layoutReview or the receiver runs, since both read its
		// fields.
		mReview = ZagatRatingReceiptActivity.getPendingReview();
		if (mReview != null) {
			layoutReview();
		} else {
			getActivity().finish();
		}
	}

	public void layoutReview() {
		// The skip action is added only for reviews that allow it. It dispatches
		// ZagatReviewSkipOperation with the same source extra that submit uses, and finishes at
		// once without waiting for a result.
		if (mReview.mCanSkip) {
			vActionBar.addAction(R.string.action_skip, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String source = getActivity().getIntent().getStringExtra("source");
					OperationDispatch.runOperation(new ZagatReviewSkipOperation(getActivity(), source, mReview));
					getActivity().finish();
				}
			});
		}
		vRestaurantName.setText(mReview.mRestaurant.name);

		// Format bill
		String billString = StringUtils.format(getActivity(), R.string.lbl_epicurious_bill_format, new String[] { StringUtils.formatDollarAmount(mReview.mBillTotal, true) });
		vBill.setText(StringUtils.highlightDollarAmounts(getActivity(), billString, true, StringUtils.HighlightStyle.FLAT));

		// Format date
		SimpleDateFormat sdf = new SimpleDateFormat("MMM. d, yyyy");
		vDate.setText(sdf.format(mReview.mDate));

		// Initialize pickers
		vGuests.setValue(mReview.mPartySize, false);
		// Only the food picker's title depends on the merchant category; decor and service are not
		// retitled here.
		vFood.setTitle(ratingResourceID(mReview.mMerchantCategory));
	}

	/**
	 * Maps RESTAURANT to the food label and BAR to the drinks label; every other category falls
	 * through the switch to the generic label.
	 */
	public int ratingResourceID(Review.MerchantCategory merchantCategory) {

		switch (merchantCategory) {
			case RESTAURANT: {
				return R.string.lbl_zagat_rating_food;
			}
			case BAR: {
				return R.string.lbl_zagat_rating_drinks;
			}
		}

		return R.string.lbl_zagat_rating_other;
	}

	@Override
	public void onRatingUpdated(CoverRatingPicker picker, int rating) {
		// Runs on any picker change. The button fades to fully visible or fully transparent over
		// 150 ms, depending on whether all three pickers are rated.
		vSubmit.animate().alpha(canSubmit() ? 1.0f : 0.0f).setInterpolator(new DecelerateInterpolator()).setDuration(150);
	}

	/**
	 * A rating below zero means not yet rated. Submit shows, and takes taps, only once all three
	 * pickers hold a rating of 0 or more.
	 */
	private boolean canSubmit() {
		boolean canSubmit = vFood.getRating() >= 0;
		canSubmit = canSubmit && vDecor.getRating() >= 0;
		canSubmit = canSubmit && vService.getRating() >= 0;
		return canSubmit;
	}

	public void submit() {
		// Clearing the text and switching the background makes room for the spinner, which is
		// shown by alpha rather than by visibility. The receiver's failure path undoes all three
		// steps so the user can retry.
		vSubmit.setText("");
		vSubmit.setBackgroundResource(R.drawable.zagat_white_round_white_stroke);
		vSpinner.setAlpha(1.0f);
		String source = getActivity().getIntent().getStringExtra("source");
		OperationDispatch.runOperation(new ZagatReviewSubmitOperation(getActivity(), source, mReview, vGuests.getValue(), vFood.getRating(), vDecor.getRating(), vService.getRating()));
	}

	DelayedBroadcastReceiver mReviewSubmittedReceiver = new DelayedBroadcastReceiver() {
		@Override
		public void onReceiveDelayed(Context context, Intent intent) {
			if (CoverOperation.wasSuccessful(intent)) {
				// When the review asks for email opt-in, the activity is not finished here;
				// onOptedIntoEmail finishes it after the dialog's answer.
				if (mReview.mShowEmailOptIn) {
					vSpinner.setAlpha(0f);
					((ZagatRatingReceiptActivity) getCoverActivity()).showEmailOptInDialog();
				} else {
					getActivity().finish();
				}
			} else {
				((AbstractBaseCoverActivity) getActivity()).showErrorMessage(R.string.zagat_post_review_err_msg);
				vSubmit.setText(R.string.lbl_bill_notif_submit);
				vSubmit.setBackgroundResource(R.drawable.background_pictured_button);
				vSpinner.setAlpha(0f);
			}
		}

		@Override
		public IntentFilter createFilter() {
			return new IntentFilter("REVIEW_SUBMITTED");
		}
	};

	public void onOptedIntoEmail(boolean opted) {
		// The preference update is dispatched for either answer, true or false, before the
		// activity closes.
		OperationDispatch.runOperation(new UserPreferencesZagatEmailOptInUpdateOperation(getActivity(), opted));
		getActivity().finish();
	}
}
