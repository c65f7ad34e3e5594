/*
 * Action bar that inflates view_cover_action_bar into itself and offers chainable setters for the
 * title, the back arrow and the divider. Text actions are appended to a horizontal container. XML
 * attributes can set the title and the back and divider visibility when the view is inflated; both
 * flags default to shown. Tapping the title area calls onBackPressed on the host when back is
 * shown and the context is an Activity.
 */
package com.beldabex.android.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.stubs.CoverActionBarTextAction;
import com.beldabex.android.utils.ViewUtils;

public class CoverActionBar extends FrameLayout {
    
    View vBase, vTitleContainer, vBack, vDivider;
    TextView vTitle;
    LinearLayout vActions;
    
    public CoverActionBar(Context context) {
        super(context);
        initialize(context, null);
    }
    
    public CoverActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }
    
    public CoverActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }
    
    public void initialize(Context context, AttributeSet attrs) {
        vBase = View.inflate(context, R.layout.view_cover_action_bar, this);
        vTitleContainer = vBase.findViewById(R.id.llTitleContainer);
        vTitleContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is on the view's own context; a context that is not itself an Activity
                // makes the tap do nothing.
                if(getContext() instanceof Activity) {
                    ((Activity)getContext()).onBackPressed();
                }
            }
        });
        vBack = vBase.findViewById(R.id.ivBack);
        vTitle = (TextView)vBase.findViewById(R.id.tvTitle);
        vActions = (LinearLayout)vBase.findViewById(R.id.llActions);
        vDivider = vBase.findViewById(R.id.vDivider);
        
        if(attrs != null) {
            // Values are read by index, so 0, 1 and 2 must match the order of the attributes in
            // R.styleable.CoverActionBar.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverActionBar);
            // A missing title attribute gives null, which the TextView shows as empty text.
            setTitle(a.getString(0));
            if(a.getBoolean(1, true)) {
                showBack();
            } else {
                hideBack();
            }
            if(a.getBoolean(2, true)) {
                showDivider();
            } else {
                hideDivider();
            }
            a.recycle();
        }
    }
    
    public CoverActionBar setTitle(CharSequence title) {
        vTitle.setText(title);
        return this;
    }
    
    /**
     * The title padding drops to 0 beside the arrow. Re-enabling clicks lets title taps reach the
     * back handler again.
     */
    public CoverActionBar showBack() {
        vBack.setVisibility(VISIBLE);
        ViewUtils.setPaddingLeft(vTitle, 0);
        vTitleContainer.setClickable(true);
        return this;
    }
    
    /**
     * Without the arrow the title gets the standard left padding. Clicks are turned off so the
     * title area ignores taps.
     */
    public CoverActionBar hideBack() {
        vBack.setVisibility(GONE);
        ViewUtils.setPaddingLeftResource(vTitle, R.dimen.padding_standard);
        vTitleContainer.setClickable(false);
        return this;
    }
    
    public CoverActionBar showDivider() {
        vDivider.setVisibility(VISIBLE);
        return this;
    }
    
    public CoverActionBar hideDivider() {
        vDivider.setVisibility(GONE);
        return this;
    }
    
    public CoverActionBarTextAction addAction(int actionTextResourceID, OnClickListener actionClickListener) {
        return addAction(getContext().getString(actionTextResourceID), actionClickListener);
    }
    
    /**
     * Each call appends another action at the end of llActions. The action is returned so the
     * caller can configure it further.
     */
    public CoverActionBarTextAction addAction(CharSequence actionText, OnClickListener actionClickListener) {
        CoverActionBarTextAction action = new CoverActionBarTextAction(getContext(), actionClickListener).setText(actionText);
        vActions.addView(action.getView());
        return action;
    }
    
}
