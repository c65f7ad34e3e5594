package com.beldabex.android.ui.views.interceptor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame layout that takes every touch away from its children, and keeps it, while its
 * interceptor says so.
 */
public class InterceptFrameLayout extends FrameLayout {

    private TouchInterceptor mInterceptor;

    public InterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptor(TouchInterceptor interceptor) {
        mInterceptor = interceptor;
    }

    public TouchInterceptor getInterceptor() {
        return mInterceptor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (mInterceptor != null && mInterceptor.isIntercepting(ev)) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An intercepted touch is consumed here, so it doesn't reach the views behind the layout.
        return (mInterceptor != null && mInterceptor.isIntercepting(event)) || super.onTouchEvent(event);
    }
}
