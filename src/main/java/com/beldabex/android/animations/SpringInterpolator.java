package com.beldabex.android.animations;

import android.view.animation.Interpolator;

/**
 * Springs past the end value and settles back onto it. The factor is the length of one swing: a
 * small factor, such as .65, overshoots by about a tenth, while a factor of 3 or more gives a plain
 * fast ease out.
 */
public class SpringInterpolator implements Interpolator {

    private final float mFactor;

    public SpringInterpolator(float factor) {
        mFactor = factor;
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1) {
            return 1;
        }
        // A sine wave whose amplitude decays exponentially, shifted so it starts at 0 and ends at 1.
        return (float) (Math.pow(2, -10 * input) * Math.sin((input - mFactor / 4) * (2 * Math.PI) / mFactor) + 1);
    }
}
