/*
 * Gives press feedback by scaling a view to 92% on touch down and springing it back to full size
 * on release or cancel. Each event is then passed on to an optional wrapped listener.
 */
package com.beldabex.android.ui.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.beldabex.android.animations.SpringInterpolator;

public class BouncyTouchListener implements View.OnTouchListener {
    
    View.OnTouchListener mTouchListener;
    View vAnimatedView;
    
    public BouncyTouchListener() {
        this(null, null);
    }
    
    public BouncyTouchListener(View animatedView) {
        this(animatedView, null);
    }
    
    public BouncyTouchListener(View animatedView, View.OnTouchListener touchListener) {
        mTouchListener = touchListener;
        vAnimatedView = animatedView;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        
        // When no target view was given, the view that received the touch is scaled.
        View animatedView = (vAnimatedView != null ? vAnimatedView : v);
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            animatedView.animate().scaleY(.92f).scaleX(.92f).setInterpolator(new DecelerateInterpolator()).setDuration(100);
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // ACTION_CANCEL is handled like ACTION_UP so a gesture taken over by a parent still
            // restores full size.
            animatedView.animate().scaleY(1.0f).scaleX(1.0f).setInterpolator(new SpringInterpolator(3)).setDuration(300);
        }
        
        if(mTouchListener != null) {
            mTouchListener.onTouch(v, event);
        }
        
        // Returns false whatever the wrapped listener returns, so the view's own handling, such as
        // click detection, still runs.
        return false;
    }
    
}
