/*
 * Base for a single action-bar button. The constructor has the subclass build its view via
 * createView, then applies ui_sidebar horizontal padding, wrap-width/full-height LinearLayout
 * params and the click listener. The self-typed parameter T lets the setters return the concrete
 * subclass, so calls can be chained.
 */
package com.beldabex.android.stubs;

import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.beldabex.android.R;

public abstract class CoverActionBarAction<T extends CoverActionBarAction<T, V>, V extends View> {
    protected V vAction;
    private Context mContext;
    
	protected static final Interpolator ALPHA_ANIMATION_INTERPOLATOR = new DecelerateInterpolator();

    public CoverActionBarAction(Context context, View.OnClickListener actionClickListener) {
    	this.mContext = context;
    	// createView runs from this constructor, after mContext is set but before any subclass
    	// field initialisers, so overrides may use getContext but not their own fields.
    	this.vAction = createView();
    	int padding = this.getContext().getResources().getDimensionPixelSize(R.dimen.ui_sidebar);
    	this.vAction.setPadding(padding, 0, padding, 0);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.vAction.setLayoutParams(layoutParams);
		this.vAction.setOnClickListener(actionClickListener);
    }
    
    public abstract V createView();

    public V getView() {
    	return this.vAction;
    }
    
    public Context getContext() {
    	return this.mContext;
    }

	@SuppressWarnings("unchecked")
	public T setEnabled(boolean isEnabled) {
		// Disabled means 20% opacity and not clickable.
		this.vAction.setAlpha(isEnabled ? 1f : .2f);
		this.vAction.setClickable(isEnabled);
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T animateEnabled(boolean isEnabled) {
		this.vAction.animate()
		.alpha(isEnabled ? 1f : .2f)
		.setDuration(150)
		.setInterpolator(ALPHA_ANIMATION_INTERPOLATOR);
		// Clickability switches at once, while the alpha fades over 150 ms.
		this.vAction.setClickable(isEnabled);
		return (T) this;
	}
	
	@SuppressWarnings("unchecked")
	public T setVisibility(int visibility) {
		this.vAction.setVisibility(visibility);
		return (T) this;
	}
}
