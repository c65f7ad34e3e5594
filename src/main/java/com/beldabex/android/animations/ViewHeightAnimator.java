package com.beldabex.android.animations;

import android.view.View;
import android.view.ViewGroup;

/**
 * A custom animator that will smoothly animate any View's height
 *
 */
public class ViewHeightAnimator extends ViewLinearValueAnimator {

	public ViewHeightAnimator(int animationDuration, View view, int startHeight, int endHeight) {
		super(animationDuration, view, startHeight, endHeight);
	}

	/**
	 * Updates the height of the View Being Animated
	 */
	@Override
	public void updateView(View v, int tempHeight) {
		// Sets the height on vView, not on v. A view with no layout params is left unchanged.
		ViewGroup.LayoutParams params = vView.getLayoutParams();
		if (params != null) {
			params.height = tempHeight;
			vView.setLayoutParams(params);
		}
	}
}
