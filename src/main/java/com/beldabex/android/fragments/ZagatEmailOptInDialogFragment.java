/*
 * Shows a dialog asking the user to opt into email and reports the choice through
 * OnZagatEmailOptedListener. OK reports true and the cancel button reports false, while outside
 * taps and the back key report nothing. newInstance builds the title and message arguments and
 * stores the listener directly. onActivityCreated falls back to the hosting activity as listener
 * when none was stored.
 */
package com.beldabex.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.beldabex.android.R;
import com.beldabex.android.dialog.CoverDialogFragment;

public class ZagatEmailOptInDialogFragment extends CoverDialogFragment {
	private OnZagatEmailOptedListener mOptedListener;

	public static CoverDialogFragment newInstance(Context context, OnZagatEmailOptedListener optInListener, boolean shouldAnimate) {
		// sAnimateOnCreate is a static field of the base class, so it is set here before any
		// instance exists.
		sAnimateOnCreate = shouldAnimate;

		// Create an info message
		Bundle args = new Bundle();
		args.putString("ARG_TITLE", context.getString(R.string.dialog_review_email_opt_in_title));
		args.putString("ARG_MESSAGE", context.getString(R.string.dialog_review_email_opt_in_msg));

		ZagatEmailOptInDialogFragment fragment = new ZagatEmailOptInDialogFragment();
		// The listener is kept only in this field, not in the arguments bundle; a recreated
		// instance takes it from its activity when that activity implements the interface.
		fragment.mOptedListener = optInListener;
		fragment.setArguments(args);
		return fragment;
	}

	public interface OnZagatEmailOptedListener {
		public void onOptedIntoEmail(boolean opted);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mOptedListener == null && getActivity() instanceof OnZagatEmailOptedListener) {
			mOptedListener = (OnZagatEmailOptedListener) getActivity();
		}
	}

	@Override
	public int getDialogContentResourceID() {
		return R.layout.area_dialog_accept_cancel;
	}

	@Override
	public void onFinalizeLayout() {
		super.onFinalizeLayout();

		// Hookup the cancel button
		vBase.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOptedListener.onOptedIntoEmail(false);
			}
		});

		// Center the title
		vDialog.vTitle.setGravity(Gravity.CENTER);
	}

	@Override
	public void onOkPressed() {
		mOptedListener.onOptedIntoEmail(true);
	}

	@Override
	public void onOutsidePress() {
		// Ignore
	}

	/**
	 * Returns true without calling the listener, so only OK and cancel deliver a choice.
	 */
	@Override
	public boolean onBackPressed() {
		return true;
	}
}
