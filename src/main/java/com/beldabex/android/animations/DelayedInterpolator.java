package com.beldabex.android.animations;

import android.view.animation.Interpolator;

/**
 * Holds the value still for the delay and then runs the given interpolator over the duration. The
 * animation it is set on lasts delay + duration: a delay of 225 and a duration of 225 go with a
 * 450 ms animation.
 */
public class DelayedInterpolator implements Interpolator {

    private final Interpolator mInterpolator;
    private final long mDelay;
    private final long mDuration;

    public DelayedInterpolator(Interpolator interpolator, long delay, long duration) {
        mInterpolator = interpolator;
        mDelay = delay;
        mDuration = duration;
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1) {
            // Also the end for a duration of 0, where the whole animation is delay.
            return mInterpolator.getInterpolation(1);
        }
        float elapsed = input * (mDelay + mDuration);
        if (elapsed <= mDelay) {
            return mInterpolator.getInterpolation(0);
        }
        return mInterpolator.getInterpolation((elapsed - mDelay) / mDuration);
    }
}
