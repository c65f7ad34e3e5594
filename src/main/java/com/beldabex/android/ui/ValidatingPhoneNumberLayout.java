/*
 * Text validating layout configured for phone numbers. It supplies its own edit icon, switches the
 * editor to phone input, sets a default hint, and closes the keyboard after a long press.
 */
package com.beldabex.android.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

import com.beldabex.android.utils.AndroidUtils;

/**
 * A wrapper over {@link com.beldabex.android.ui.ValidatingTextLayout}
 * to specify a phone number input.
 */
public class ValidatingPhoneNumberLayout extends ValidatingTextLayout {
    public ValidatingPhoneNumberLayout(Context context) {
        super(context);
    }

    public ValidatingPhoneNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatingPhoneNumberLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getEditIconResourceID() {
        return 2130837875;
    }

    @Override
    protected void onEditStubInflated(View view) {
        // The superclass call assigns vEditText, which the rest of this method uses.
        super.onEditStubInflated(view);

        vEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        vEditText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Posted so that the keyboard closes after the long press has been processed.
                vEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtils.closeKeyboard(getContext(), vEditText);
                    }
                });

                // Returning false leaves the default long-click handling in place.
                return false;
            }
        });
        // onInflateAttributes runs after this, so a non-empty hint from XML replaces this one.
        vEditText.setHint(getContext().getString(2131558665));
    }
}
