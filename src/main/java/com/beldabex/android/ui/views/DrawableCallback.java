package com.beldabex.android.ui.views;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Passes a drawable's redraw and scheduling requests on to a container view. Until a container is
 * set the requests are dropped.
 */
public class DrawableCallback implements Drawable.Callback {

    private View mContainer;

    public void setContainer(View container) {
        mContainer = container;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (mContainer != null) {
            mContainer.invalidate();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (mContainer != null) {
            // when is on the uptime clock, postDelayed takes a delay from now.
            mContainer.postDelayed(what, when - SystemClock.uptimeMillis());
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (mContainer != null) {
            mContainer.removeCallbacks(what);
        }
    }
}
