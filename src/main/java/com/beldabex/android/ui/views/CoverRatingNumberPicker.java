/*
 * Number stepper: minus and plus labels around a value, with each tap calling setValue with the
 * value one lower or higher and animated. setValue hides and disables the minus at 1 or below, so
 * stepping down from 2 stops at 1; plus has no upper bound. The value text pulses in size on
 * animated changes.
 */
package com.beldabex.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.animations.BoomerangInterpolator;

public class CoverRatingNumberPicker extends FrameLayout {
    
    View vBase;
    TextView vTitle, vSubtract, vValue, vAdd;
    
    /**
     * Stays -1 until setValue runs; without XML attributes the caller must set it, or the minus
     * acts on -1.
     */
    int mValue = -1;
    
    public CoverRatingNumberPicker(Context context) {
        super(context);
        initialize(context, null);
    }
    
    public CoverRatingNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }
    
    public CoverRatingNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }
    
    public void initialize(Context context, AttributeSet attrs) {
        vBase = View.inflate(context, R.layout.view_cover_rating_number_picker, this);
        vTitle = (TextView)vBase.findViewById(R.id.vTitle);
        vValue = (TextView)vBase.findViewById(R.id.vValue);
        
        vSubtract = (TextView)vBase.findViewById(R.id.vSubtract);
        vSubtract.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setValue(mValue - 1, true);
            }
        });
        vAdd = (TextView)vBase.findViewById(R.id.vAdd);
        vAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setValue(mValue + 1, true);
            }
        });
        
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverRating);
            setTitle(a.getString(0));
            // Falls back to 1 when the attribute is absent, and the change is not animated.
            setValue(a.getInt(1, 1), false);
            a.recycle();
        }
    }
    
    public void setTitle(String title) {
        vTitle.setText(title);
    }
    
    public void setValue(int value, boolean shouldAnimate) {
        mValue = value;
        vValue.setText(Integer.toString(value));
        
        // The fade only changes looks; setEnabled is what stops taps on the minus at 1 or below.
        vSubtract.animate().alpha(value <= 1 ? 0 : 1).setInterpolator(new DecelerateInterpolator()).setDuration(150);
        vSubtract.setEnabled(value > 1);
        
        // Resetting the scale first makes each pulse grow from normal size instead of from where a
        // running one left off; with no animation the value simply stays at normal size.
        vValue.setScaleX(1);
        vValue.setScaleY(1);
        if(shouldAnimate) {
            vValue.animate().scaleX(1.4f).scaleY(1.4f).setDuration(500).setInterpolator(
                new BoomerangInterpolator(new DecelerateInterpolator(), new OvershootInterpolator(), 150, 200));
        }
    }
    
    public int getValue() {
        return mValue;
    }
    
}
