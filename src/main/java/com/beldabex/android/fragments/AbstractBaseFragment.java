package com.beldabex.android.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.beldabex.android.AbstractBaseFragmentActivity;

/**
 * Base fragment for Cover Fragments
 */
public abstract class AbstractBaseFragment extends Fragment {

	/**
	 * -1 is never a real height, so the first layout pass cannot match.
	 */
	private int mViewHeight = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View view = getView();
		if (view != null) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int height = view.getHeight();

					// Waits for two passes in a row with the same height, so onViewLaidOut runs
					// once after the size settles; heights 0, 1200, 1200 fire on the third pass.
					if (height == mViewHeight) {
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						onViewLaidOut();
					} else {
						mViewHeight = height;
					}
				}
			});
		}
	}

	/**
	 * Can be subclassed for back button handling
	 *
	 * @return whether the activity has handled the back button, by default this is not handled
     */
	public boolean onBackPressed() {
		return false;
	}

	public void onViewLaidOut() {

	}

	public AbstractBaseFragmentActivity getCoverActivity() {
		return (AbstractBaseFragmentActivity)getActivity();
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
