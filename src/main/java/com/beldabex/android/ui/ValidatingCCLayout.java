/*
 * Validating layout for payment-card entry whose edit stub is a FieldHolder; the holder's field
 * checks drive the error and OK states of ValidatingLayout. Losing focus runs checkValid, which
 * asks the holder for an error message and turns any non-empty message into the error state.
 * Regaining focus, or the holder's own error callback, hides or shows the error directly.
 * notifyCreditCardDeclined clears the holder and forces the declined-card error.
 */
package com.beldabex.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velvono.R;
import com.velvono.views.FieldHolder;

/**
 * Customized {@link com.beldabex.android.ui.ValidatingLayout}
 * that contains a {@link com.velvono.views.FieldHolder},
 * so it is able to check if the payment card is valid.
 */
public class ValidatingCCLayout extends ValidatingLayout {
    protected FieldHolder mFieldHolder;

    public ValidatingCCLayout(Context context) {
        super(context);
    }

    public ValidatingCCLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatingCCLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getEditLayoutResourceID() {
        return 2130903106;
    }

    @Override
    protected void onEditStubInflated(View editStub) {
        // The inflated stub root must itself be a FieldHolder, or this cast throws.
        mFieldHolder = (FieldHolder) editStub;
        mFieldHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus only dismisses a visible error; validation waits until focus
                    // is lost.
                    if (mErrorShown) {
                        showOk();
                    }
                } else {
                    checkValid();
                }
            }
        });
        mFieldHolder.setOnErrorCallback(new FieldHolder.ErrorCallback() {
            @Override
            public void onError(int messageResId) {
                ValidatingCCLayout.this.getErrorText().setText(messageResId);
                ValidatingCCLayout.this.showError();
            }

            @Override
            public boolean isErrorShown() {
                // Queries and clears in one call: a visible error is dismissed and true is
                // returned, so the holder learns that an error was just hidden.
                if (mErrorShown) {
                    ValidatingCCLayout.this.showOk();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void requestEditFocus() {
        mFieldHolder.requestFocusOnChild();
    }

    @Override
    public void checkValidOrEmpty() {
        // An empty holder keeps its current state instead of being flagged as invalid.
        if (!mFieldHolder.isEmpty()) {
            checkValid();
        }
    }

    @Override
    public void checkValid() {
        // An empty or null message means the fields are valid. For example, a non-empty message
        // sets the error text, and then setValid(false) animates the error in.
        final String msg = mFieldHolder.isFieldsValid();
        if (!TextUtils.isEmpty(msg)) getErrorText().setText(msg);
        setValid(TextUtils.isEmpty(msg));
    }

    public FieldHolder getFieldHolder() {
        return mFieldHolder;
    }

    public void notifyCreditCardDeclined() {
        // Fields are reset first, and the text is set before showError, so the banner slides in
        // already showing the declined message.
        mFieldHolder.resetFields();

        getErrorText().setText(R.string.error_card_declined);
        showError();
    }
}
