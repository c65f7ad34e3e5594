package com.beldabex.android.ui.views.interceptor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A linear layout that takes every touch away from its children, and keeps it, while its
 * interceptor says so.
 */
public class InterceptLinearLayout extends LinearLayout {

    /**
     * The same type as the package's {@link com.beldabex.android.ui.views.interceptor.TouchInterceptor},
     * under the name its implementations use.
     */
    public interface TouchInterceptor extends com.beldabex.android.ui.views.interceptor.TouchInterceptor {
    }

    private com.beldabex.android.ui.views.interceptor.TouchInterceptor mInterceptor;

    public InterceptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptor(com.beldabex.android.ui.views.interceptor.TouchInterceptor interceptor) {
        mInterceptor = interceptor;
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
