package com.beldabex.android.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.beldabex.android.utils.AndroidUtils;

/**
 * A linear layout that provides a callback listener to indicate if a soft keyboard is visible
 */
public class ImeHandlingLinearLayout extends LinearLayout {

    public interface KeyboardStateChangeListener {

        public void onKeyboardStateChanged(boolean isVisible);
    }

    private KeyboardStateChangeListener mKeyboardListener;

    private Rect mMeasureRect;
    private int mBaselineDiff;
    private int mMeasureCount;

    public ImeHandlingLinearLayout(Context context) {
        super(context);

        mMeasureRect = new Rect();
        mBaselineDiff = -1;
        mMeasureCount = 0;
    }

    public ImeHandlingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMeasureRect = new Rect();
        mBaselineDiff = -1;
        mMeasureCount = 0;
    }

    public ImeHandlingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mMeasureRect = new Rect();
        mBaselineDiff = -1;
        mMeasureCount = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measures the gap between the screen height minus the status bar and the height this
        // layout is given, for example 1920 - 75 - 1845 = 0.
        int curHeight = MeasureSpec.getSize(heightMeasureSpec);
        Activity activity = (Activity) this.getContext();

        if(activity != null) {

            Window window = activity.getWindow();
            // Get the Window visible location on screen
            window.getDecorView().getWindowVisibleDisplayFrame(mMeasureRect);

            // status bar height
            int statusBarHeight = mMeasureRect.top;

            // screen height
            int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

            // Calculate difference between window height and the screen minus the status bar height
            int diff = (screenHeight - statusBarHeight) - curHeight;

            // Pass 0 is skipped, pass 1 records the baseline, and every later pass reports to the
            // listener.
            if (mMeasureCount > 1) {

                // Now compare that with the initial diff that we measured the first time around
                diff = diff - mBaselineDiff;

                // The listener is called on every measure pass after the baseline, not only when
                // visibility changes.
                if (mKeyboardListener != null) {
                    //
                    // If there is a significant enough difference then assume the soft keyboard is
                    // visible
                    //
                    boolean blShown = diff > AndroidUtils.convertDipToPix(getContext(), 50);
                    mKeyboardListener.onKeyboardStateChanged(blShown);
                }

            } else if (mMeasureCount == 1) {

                mBaselineDiff = diff;

            }
        }

        // Counted on every pass, so the baseline is always taken from the second measure.
        ++mMeasureCount;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        return super.dispatchKeyEventPreIme(event);

    }

    /**
     * Sets a {@link KeyboardStateChangeListener} to
     * handle when the soft keyboard becomes visible or invisible
     *
     * @param listener The {@link KeyboardStateChangeListener}
     */
    public void setKeyboardStateListener(KeyboardStateChangeListener listener) {
        mKeyboardListener = listener;
    }

}
