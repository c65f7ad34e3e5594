package com.beldabex.android.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.beldabex.android.AbstractBaseCoverActivity;
import com.beldabex.android.R;

/**
 * Manages dialog presentation for an activity.  This boils down the process of showing the overlay
 * and then the fragment, and forwarding the animation actions.
 */
public class CoverDialogManager implements CoverDialogInterface {

	/**
	 * Allows the overridding of dialog creation
	 */
	public interface CoverDialogBuilder {
		public CoverDialogFragment createDialogFragment(String title, String message, boolean animate);
	}

	View vOverlay;
	AbstractBaseCoverActivity mActivity;
	CoverDialogFragment mDialogFragment;
	CoverDialogBuilder mDialogBuilder;

	/**
	 * Dialog listener to determine when the dialog is shown and closed
	 */
	CoverDialogListener mDialogListener;

	/**
	 * Constructor without provided custom dialog builder
	 */
	public CoverDialogManager(AbstractBaseCoverActivity coverActivity) {
		this(coverActivity, new CoverDialogBuilder() {
			@Override
			public CoverDialogFragment createDialogFragment(String title, String message, boolean animate) {
				return CoverDialogFragment.newInstance(title, message, animate);
			}
		});
	}

	/**
	 * Constructor with custom dialog builder
	 */
	public CoverDialogManager(AbstractBaseCoverActivity coverActivity, CoverDialogBuilder builder) {
		mActivity = coverActivity;
		mDialogBuilder = builder;

		// The overlay is optional; without it, show and close still work but the listener is never
		// called.
		vOverlay = mActivity.findViewById(R.id.cover_popup_overlay);

		if (vOverlay != null) {
			vOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDialogFragment != null) {
						mDialogFragment.onOutsidePress();
					}
				}
			});
			// Stays unclickable until an enter transition finishes, so taps on the hidden overlay
			// close nothing.
			vOverlay.setClickable(false);
		}

		// Picks up a dialog already held under the "dialog" tag, so isShowing and back handling
		// stay in step after the activity is recreated.
		Fragment f = mActivity.getFragmentManager().findFragmentByTag("dialog");

		if (f != null && f instanceof CoverDialogFragment) {
			mDialogFragment = (CoverDialogFragment) f;
		}
	}

	/**
	 * Sets the dialog listener
	 */
	public void setListener(CoverDialogListener listener) {
		mDialogListener = listener;
	}

	/**
	 * Handles back button pressing
	 * @return whether the dialog handled it.
     */
	public boolean onBackPressed() {
		return (mDialogFragment != null) ? mDialogFragment.onBackPressed() : false;
	}

	/**
	 * @return whether the dialog is showing or not
     */
	public boolean isShowing() {
		return mDialogFragment != null;
	}

	/**
	 * Shows the dialog with a title, message, and animation.
	 * @param title the title
	 * @param message the message
	 * @param animate whether to animate
     */
	public void onDialogShow(String title, String message, boolean animate) {
		// A show while a dialog is open is ignored, along with its title and message.
		if (mDialogFragment == null) {
			// Without animation the overlay appears at once; otherwise onDialogAnimated fades it
			// in.
			if (!animate && vOverlay != null) {
				vOverlay.setAlpha(1.0f);
				vOverlay.setClickable(true);
			}

			// Dialog Fragment.
			mDialogFragment = mDialogBuilder.createDialogFragment(title, message, animate);

			// Add to back stack
			if (mActivity != null) {
				// Added to the back stack so the popBackStack in onDialogClose undoes this
				// transaction.
				mActivity
						.getFragmentManager()
						.beginTransaction()
						.addToBackStack(null)
						.add(R.id.cover_popup_root, mDialogFragment, "dialog")
						.commit();
			}
		}
	}

	/**
	 * Closes the dialog with an animation optin
	 * @param animate whether to animate
     */
	@Override
	public void onDialogClose(boolean animate) {
		if (mDialogFragment != null) {
			if (!animate && vOverlay != null) {
				vOverlay.setAlpha(0.f);
				vOverlay.setClickable(false);
			}

			// Must come before the pop and remove, since the exit animator reads mShouldAnimate
			// when it is created.
			mDialogFragment.setShouldAnimate(animate);
			mActivity.getFragmentManager().popBackStack();
			mActivity.getFragmentManager().beginTransaction().remove(mDialogFragment).commit();
			// Cleared at once, so isShowing is false and a new show is accepted before the exit
			// animation ends.
			mDialogFragment = null;
		}
	}

	/**
	 * Animated this dialog manager.
	 * @param entering whether we are entering
	 * @param animating whether we are animating or not.
     */
	@Override
	public void onDialogAnimated(final boolean entering, boolean animating) {
		if (vOverlay != null) {
			float[] values;

			if (entering) {
                values = new float[]{0.f, 1.f};
            } else {
                values = new float[]{1.f, 0.f};
            }

			if (animating) {
				// Clickability and the listener change only when the fade ends: 350 ms in, 225 ms
				// out.
				vOverlay.animate().alpha(values[1]).setInterpolator(new DecelerateInterpolator()).setDuration(entering ? 350 : 225).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						vOverlay.setClickable(entering);
						if (mDialogListener != null) {
							if (entering) { mDialogListener.onDialogShown(); }
							else { mDialogListener.onDialogClosed(); }
						}
					}
				}).start();
			}
			else {
				vOverlay.setAlpha(values[1]);
				vOverlay.setClickable(entering);
				if (mDialogListener != null) {
					if (entering) { mDialogListener.onDialogShown(); }
					else { mDialogListener.onDialogClosed(); }
				}
			}
		}
		// Runs on every exit, with or without an overlay.
		if (!entering) { mActivity.hideErrorMessage(); }
	}
}
