/*
 * Generic full-screen dialog activity with the a_dialog layout and a slide-up animation.
 * Subclasses supply their own content fragment through onCreateFragment. FullScreenDialogBuilder
 * writes SUB_HEADER, BODY, CONFIRM and CANCEL extras into an intent for this class and starts it
 * for a result. The result goes to the fragment when one was given, otherwise to the activity.
 * finishAnimated closes the dialog with a result code.
 */
package com.beldabex.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.FullScreenDialogFragment;

public class FullScreenDialogActivity extends AbstractNetworkMonitorActivity<FullScreenDialogFragment> {

	@Override
	public int getLayoutResourceID() {
		return R.layout.a_dialog;
	}

	@Override
	public FullScreenDialogFragment onCreateFragment() {
		return new FullScreenDialogFragment();
	}

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideUp;
    }

	/**
	 * Returns the launching intent, with all its extras, as the result data, then closes through
	 * the back-press path.
	 */
	public void finishAnimated(int result) {
		setResult(result, getIntent());
		onBackPressed();
	}


	public static class FullScreenDialogBuilder {
		Activity mActivity;
		Fragment mFragment;
		Context mContext;
		Intent mLaunchIntent;

		/**
		 * The fragment must be attached, because its activity is the context for text lookups and
		 * the intent.
		 */
		public FullScreenDialogBuilder(Fragment fragment) {
			this(fragment.getActivity());
			mFragment = fragment;
		}

		public FullScreenDialogBuilder(Activity activity) {
			mActivity = activity;
			mContext = activity;
			mLaunchIntent = new Intent(activity, FullScreenDialogActivity.class);
		}

		public FullScreenDialogBuilder setSubHeader(final int withResourceId) {
			// Resource overloads use getText, so styled text in the string resource is kept.
			return setSubHeader(mContext.getText(withResourceId));
		}

		public FullScreenDialogBuilder setSubHeader(final CharSequence withSubheader) {
			mLaunchIntent.putExtra("SUB_HEADER", withSubheader);
			return this;
		}

		public FullScreenDialogBuilder setBody(final int body) {
			return setBody(mContext.getText(body));
		}

		public FullScreenDialogBuilder setBody(final CharSequence body) {
			mLaunchIntent.putExtra("BODY", body);
			return this;
		}

		public FullScreenDialogBuilder setConfirm(final int confirm) {
			return setConfirm(mContext.getText(confirm));
		}

		public FullScreenDialogBuilder setConfirm(final CharSequence confirm) {
			mLaunchIntent.putExtra("CONFIRM", confirm);
			return this;
		}

		public FullScreenDialogBuilder setCancel(final int cancel) {
			return setCancel(mContext.getText(cancel));
		}

		public FullScreenDialogBuilder setCancel(final CharSequence cancel) {
			mLaunchIntent.putExtra("CANCEL", cancel);
			return this;
		}


		/**
		 * With a fragment, the result goes to that fragment's onActivityResult; otherwise it goes
		 * to the activity.
		 */
		public void launch(int requestCode) {
			if (mFragment != null) {
				mFragment.startActivityForResult(mLaunchIntent, requestCode);
			} else {
				mActivity.startActivityForResult(mLaunchIntent, requestCode);
			}
		}
	}

	/**
	 * Presets the confirm and cancel labels. A later setConfirm or setCancel replaces them, since
	 * putExtra overwrites the same key.
	 */
	public static class ConfirmCancelDialogBuilder extends FullScreenDialogBuilder {

		public ConfirmCancelDialogBuilder(Fragment fragment) {
			super(fragment);
			setConfirm(R.string.confirm);
			setCancel(R.string.cancel);
		}
	}
}
