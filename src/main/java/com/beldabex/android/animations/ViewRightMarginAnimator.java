package com.beldabex.android.animations;

import android.view.View;
import android.view.ViewGroup;

import com.beldabex.android.utils.ViewUtils;

/**
 * A custom animator that will smoothly animate any View's right margin
 * from its current value to a given value.
 */
public class ViewRightMarginAnimator extends ViewLinearValueAnimator {

    public ViewRightMarginAnimator(int animationDuration, View view, int endValue) {
        super(animationDuration, view, 0, endValue);
        // The start value is the view's current right margin. Without margin layout params it
        // stays 0.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            mStartValue = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin;
        }
    }

    /**
     * Uses the {@link ViewUtils#setMarginRight(View, int) setMarginRight}
     * to update the tempMargin
     */
    @Override
    public void updateView(View v, int tempMargin) {
        // The margin is set on v, the view passed by the base class.
        ViewUtils.setMarginRight(v, tempMargin);
    }
}
