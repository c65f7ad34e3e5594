package com.beldabex.android.animations;

import android.view.View;

/**
 * An abstract class to make it easier to extend the {@link ViewLayoutAnimator}
 * class to instantiate linear value changes.
 *
 */
public abstract class ViewLinearValueAnimator extends ViewLayoutAnimator {

    int mStartValue;
    int mEndValue;

    public ViewLinearValueAnimator(int animationDuration, View view, int startValue, int endValue) {
        super(animationDuration, view);
        mStartValue = startValue;
        mEndValue = endValue;
    }

    /**
     * Calculates the temp value and uses that value to update the view
     */
    @Override
    public void updateView(View v, float elapsedTime) {
        // The float result is rounded to the nearest int before it is applied, for example 12.5
        // becomes 13.
        int tempValue = Math.round(AnimationUtils.calculateTempValue(elapsedTime, mStartValue, mEndValue));
        updateView(v, tempValue);
    }

    /**
     * Subclasses apply the rounded value. This overload differs from the float one only in its
     * parameter type.
     */
    public abstract void updateView(View v, int tempValue);
}
