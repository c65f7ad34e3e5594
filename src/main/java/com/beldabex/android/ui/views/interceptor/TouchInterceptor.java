/*
 * Declares one query reporting, for a given motion event, whether interception applies.
 */
package com.beldabex.android.ui.views.interceptor;

import android.view.MotionEvent;

public interface TouchInterceptor {

    public boolean isIntercepting(MotionEvent ev);

}
