/*
 * Payment-card validating layout whose checkValid does nothing, so focus loss and
 * checkValidOrEmpty never validate. Errors still appear through the field holder's error callback
 * and through notifyCreditCardDeclined.
 */
package com.beldabex.android.ui;

import android.content.Context;
import android.util.AttributeSet;

public class ErrorFreeValidatingCCLayout extends ValidatingCCLayout {
    public ErrorFreeValidatingCCLayout(Context context) {
        super(context);
    }

    public ErrorFreeValidatingCCLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorFreeValidatingCCLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void checkValid() {
        // override the checkValid() method so nothing happens when an error occurs.
    }
}
