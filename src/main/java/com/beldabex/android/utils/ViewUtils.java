package com.beldabex.android.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class ViewUtils {

    ///////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     * sets the left padding, keeping the other three
     *
     * @param v
     * @param padding in pixels
     */
    public static void setPaddingLeft(View v, int padding) {
        v.setPadding(padding, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
    }

    /**
     * sets the left padding to a dimension resource
     *
     * @param v
     * @param dimenResourceID
     */
    public static void setPaddingLeftResource(View v, int dimenResourceID) {
        setPaddingLeft(v, v.getResources().getDimensionPixelSize(dimenResourceID));
    }

    /**
     * sets the top padding, keeping the other three
     *
     * @param v
     * @param padding in pixels
     */
    public static void setPaddingTop(View v, int padding) {
        v.setPadding(v.getPaddingLeft(), padding, v.getPaddingRight(), v.getPaddingBottom());
    }

    /**
     * sets the right padding to a dimension resource, keeping the other three
     *
     * @param v
     * @param dimenResourceID
     */
    public static void setPaddingRightResource(View v, int dimenResourceID) {
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getResources().getDimensionPixelSize(dimenResourceID), v.getPaddingBottom());
    }

    /**
     * sets the bottom padding, keeping the other three
     *
     * @param v
     * @param padding in pixels
     */
    public static void setPaddingBottom(View v, int padding) {
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), padding);
    }

    /**
     * sets the bottom padding to a dimension resource
     *
     * @param v
     * @param dimenResourceID
     */
    public static void setPaddingBottomResource(View v, int dimenResourceID) {
        setPaddingBottom(v, v.getResources().getDimensionPixelSize(dimenResourceID));
    }

    /**
     * sets the left margin; views without margin layout params are left as they are
     *
     * @param v
     * @param margin in pixels
     */
    public static void setMarginLeft(View v, int margin) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.leftMargin = margin;
            v.setLayoutParams(params);
        }
    }

    /**
     * sets the left margin to a dimension resource
     *
     * @param v
     * @param dimenResourceID
     */
    public static void setMarginLeftResource(View v, int dimenResourceID) {
        setMarginLeft(v, v.getResources().getDimensionPixelSize(dimenResourceID));
    }

    /**
     * sets the right margin; views without margin layout params are left as they are
     *
     * @param v
     * @param margin in pixels
     */
    public static void setMarginRight(View v, int margin) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.rightMargin = margin;
            v.setLayoutParams(params);
        }
    }

    /**
     * removes a global layout listener from the view's tree observer
     *
     * @param v
     * @param listener
     */
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
