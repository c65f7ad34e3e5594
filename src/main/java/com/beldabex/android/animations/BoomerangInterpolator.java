package com.beldabex.android.animations;

import android.view.animation.Interpolator;

/**
 * Goes out to the end value and comes back to the start value, so a view animated with it ends
 * where it started. The weights split the animation's time between the two halves: weights of 150
 * and 200 spend 3/7 of the duration going out and 4/7 coming back.
 */
public class BoomerangInterpolator implements Interpolator {

    private final Interpolator mOutInterpolator;
    private final Interpolator mBackInterpolator;
    private final float mSplit;

    public BoomerangInterpolator(Interpolator outInterpolator, Interpolator backInterpolator, long outWeight, long backWeight) {
        mOutInterpolator = outInterpolator;
        mBackInterpolator = backInterpolator;
        mSplit = (float) outWeight / (float) (outWeight + backWeight);
    }

    @Override
    public float getInterpolation(float input) {
        if (input < mSplit) {
            return mOutInterpolator.getInterpolation(input / mSplit);
        }
        return 1 - mBackInterpolator.getInterpolation((input - mSplit) / (1 - mSplit));
    }
}
