/*
 * Two-state switch inflated from view_cover_switch that starts checked. A tap flips the state with
 * animation and then notifies the listener. setChecked does nothing when the state already
 * matches. Otherwise it cross-fades the on and off top labels and slides the toggle to 0 when
 * checked or to toggle_animation_distance when unchecked. The starting look comes from the layout,
 * since the constructor never calls setChecked.
 */
package com.beldabex.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldabex.android.R;

public class CoverSwitch extends FrameLayout {
    
    public interface OnCheckedChangeListener {
        void onCheckedChanged(CoverSwitch switchView, boolean isChecked);
    }
    
    View vBase;
    TextView vOnTop, vOnBottom, vOffTop, vOffBottom;
    View vToggle;
    
    int mToggleAnimationDistance;
    
    OnCheckedChangeListener mOnCheckedChangeListener;
    
    /**
     * True before anything runs, so the layout's initial appearance is treated as the checked
     * state.
     */
    boolean mChecked = true;
    
    public CoverSwitch(Context context) {
        super(context);
        initialize(context);
    }
    
    public CoverSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }
    
    public CoverSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }
    
    private void initialize(Context context) {
        // Inflated with attachToRoot false and added by addView at the end of this method.
        vBase = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_cover_switch, this, false);
        vOnBottom = (TextView)vBase.findViewById(R.id.vOnBottom);
        vOnTop = (TextView)vBase.findViewById(R.id.vOnTop);
        vOffBottom = (TextView)vBase.findViewById(R.id.vOffBottom);
        vOffTop = (TextView)vBase.findViewById(R.id.vOffTop);
        vToggle = vBase.findViewById(R.id.vToggle);
        
        // Pixel offset of the toggle in the unchecked position.
        mToggleAnimationDistance = getResources().getDimensionPixelSize(R.dimen.toggle_animation_distance);
        
        // The listener hears only tap-driven changes; calling setChecked directly does not notify
        // it.
        vBase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setChecked(!mChecked, true);
                if(mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(CoverSwitch.this, mChecked);
                }
            }
        });
        addView(vBase);
    }
    
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }
    
    public boolean isChecked() {
        return mChecked;
    }
    
    public void setChecked(boolean isChecked, boolean animate) {
        // Because of this guard, setChecked(true, false) on a new switch leaves the layout
        // untouched.
        if(mChecked != isChecked) {
            mChecked = isChecked;
            
            float onTargetAlpha = mChecked ? 1 : 0;
            float offTargetAlpha = mChecked ? 0 : 1;
            // With a distance of 40 px, translationX is 40 when unchecked and 0 when checked.
            int toggleTargetPosition = mChecked ? 0 : mToggleAnimationDistance;

            if(animate) {
                vOnTop.animate().alpha(onTargetAlpha).setDuration(100).setInterpolator(new DecelerateInterpolator());
                vOffTop.animate().alpha(offTargetAlpha).setDuration(100).setInterpolator(new DecelerateInterpolator());
                vToggle.animate().translationX(toggleTargetPosition).setDuration(100).setInterpolator(new DecelerateInterpolator());
            } else {
                // Jumps straight to the end state. Only the top labels and the toggle change on
                // either path; the bottom labels keep their layout values.
                vOnTop.setAlpha(onTargetAlpha);
                vOffTop.setAlpha(offTargetAlpha);
                vToggle.setTranslationX(toggleTargetPosition);
            }
        }
    }
    
}
