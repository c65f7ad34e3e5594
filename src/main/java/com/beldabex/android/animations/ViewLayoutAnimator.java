package com.beldabex.android.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Abstracts the android Animation class to make it easier to position and resize any given view.
 *
 */
public abstract class ViewLayoutAnimator extends Animation implements Animation.AnimationListener {

	protected int mAnimationDuration;
	protected long mStartTime;
	protected boolean mFinished = true;

	protected View vView;
	protected AnimationListener mAnimationListener;

	public ViewLayoutAnimator(int animationDuration, View view) {
		mAnimationDuration = animationDuration;
		vView = view;
		setDuration(animationDuration);
		// This instance is its own listener on the base Animation so onAnimationEnd can always
		// finish the view. Outside listeners go to mAnimationListener through the override below.
		super.setAnimationListener(this);
	}

	/**
	 * This is called at the start of the animation.
	 */
	public void start() {
		mStartTime = System.currentTimeMillis();
		if (vView != null) {
			vView.startAnimation(this);
			// The int 0 widens to the float overload, so this sets the view to its start state
			// before the first frame arrives.
			updateView(vView, 0);
		}
	}

	/**
	 * Updates the {@link View} with the new coordinates given an elapsed time
	 * percentage.
	 *
	 * @param v
	 *            to update
	 * @param elapsedTime
	 *            percentage between animation start and finish (0.0 - 1.0).
	 */
	protected abstract void updateView(View v, float elapsedTime);

	/**
	 * (non-Javadoc)
	 *
	 * @see android.view.animation.Animation#applyTransformation(float,
	 *      android.view.animation.Transformation)
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// The interpolatedTime has already passed through the interpolator, so subclasses get
		// eased progress.
		updateView(vView, interpolatedTime);
	}

	@Override
	public void setAnimationListener(AnimationListener animationListener) {
		// set the listener to any given listener except if it is this
		// instantiation of this class.
		if (animationListener != this) {
			// Storing this instance here would make onAnimationEnd call itself without end.
			mAnimationListener = animationListener;
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.view.animation.Animation#willChangeBounds()
	 */
	@Override
	public boolean willChangeBounds() {
		// Returning true tells the framework the view's bounds change while the animation runs.
		return true;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Clearing first and then forcing 1.0 leaves the view at the exact end value, whatever the
		// last frame delivered.
		vView.clearAnimation();
		updateView(vView, 1.0f);
		mFinished = true;
		if (mAnimationListener != null) {
			mAnimationListener.onAnimationEnd(animation);
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
		if (mAnimationListener != null) {
			mAnimationListener.onAnimationRepeat(animation);
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		if (mAnimationListener != null) {
			mAnimationListener.onAnimationStart(animation);
		}
	}

}
