/*
 * Answers every intercept query with one stored flag and ignores the event; callers change the
 * answer through setIntercept or the public field.
 */
package com.beldabex.android.ui.views.interceptor;

import android.view.MotionEvent;

public class BasicInterceptor implements InterceptLinearLayout.TouchInterceptor {

    public boolean mIntercept;

    @Override
    public boolean isIntercepting(MotionEvent ev) {
        return mIntercept;
    }

    public void setIntercept(boolean intercept) {
        this.mIntercept = intercept;
    }
}
