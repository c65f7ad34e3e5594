/*
 * Validating layout whose edit area is an EditText, checked by the Validator set on the base
 * class. onEditStubInflated wires the editor: losing focus or pressing Done runs checkValid, while
 * gaining focus or any text change dismisses a shown error. A valid Done notifies the
 * input-finished listener. checkValid trims the text and updates mValid only when the text is
 * non-empty and a validator exists. disableStandardInput makes the editor a touch target that
 * closes the soft keyboard and shows no selection menu.
 */
package com.beldabex.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.utils.AndroidUtils;

/**
 * A wrapper over {@link com.beldabex.android.ui.ValidatingLayout}
 * to specify a {@link android.widget.EditText} inside the validating
 * layout.
 */
public class ValidatingTextLayout extends ValidatingLayout {
    /**
     * Called only after Done is pressed and the check leaves isValid true.
     */
    public static interface OnInputFinishedListener {
        public void inputDone();
    }

    /**
     * These fields have no initializers because onEditStubInflated assigns them from inside the
     * superclass constructor, before this class's initializers run; an initializer would overwrite
     * those values.
     */
    protected EditText vEditText;
    protected View.OnFocusChangeListener mFocusChangeListener;
    protected OnInputFinishedListener mInputFinishedListener;
    protected View vEditSpinner;
    /**
     * Cleared by disableStandardInput; decides whether requestEditFocus opens the keyboard.
     */
    protected boolean mStandardInputEnabled = true;

    public ValidatingTextLayout(Context context) {
        super(context);
    }

    public ValidatingTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatingTextLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInputFinishedListener(OnInputFinishedListener listener) {
        mInputFinishedListener = listener;
    }

    public void setEditOnFocusChangeListener(OnFocusChangeListener listener) {
        mFocusChangeListener = listener;
    }

    @Override
    public int getEditLayoutResourceID() {
        return 2130903108;
    }

    @Override
    protected void onEditStubInflated(View stubView) {
        vEditText = (EditText) stubView.findViewById(R.id.text_editor);
        vEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; other actions return false and keep their
                // default behaviour.
                boolean handled = actionId == EditorInfo.IME_ACTION_DONE;

                if (handled) {
                    ValidatingTextLayout.this.checkValid();

                    // isValid reflects the check just run, unless the text was blank or no
                    // validator is set; in those cases the earlier mValid is read.
                    if (ValidatingTextLayout.this.isValid()) {
                        if (mInputFinishedListener != null) {
                            mInputFinishedListener.inputDone();
                        }
                    }
                }
                return handled;
            }
        });
        vEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mErrorShown) {
                        showOk();
                    }
                } else {
                    checkValid();
                }

                // The external listener runs after the layout's own handling, for both gain and
                // loss of focus.
                if (mFocusChangeListener != null) mFocusChangeListener.onFocusChange(v, hasFocus);
            }
        });
        vEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit, including setText, hides a visible error; validation waits for focus
                // loss or Done.
                showOk();
            }
        });
        vEditSpinner = stubView.findViewById(R.id.text_spinner);
    }

    @Override
    public void onInflateAttributes(Context context, AttributeSet attrs) {
        // Runs after onEditStubInflated in initialize, so vEditText already exists here.
        TypedArray classAttrs = context.obtainStyledAttributes(attrs, R.styleable.ValidatingTextLayout);

        String hint = classAttrs.getString(0);
        if (!TextUtils.isEmpty(hint)) {
            vEditText.setHint(hint);
        }
        classAttrs.recycle();
    }

    @Override
    public void requestEditFocus() {
        vEditText.requestFocus();
        // Places the cursor after the last character.
        vEditText.setSelection(vEditText.length());
        if (mStandardInputEnabled) {
            // Delayed by 225 ms, the same length as the banner animations.
            vEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.openKeyboard(getContext(), vEditText);
                }
            }, 225);
        }
    }

    @Override
    public void checkValidOrEmpty() {
        // Empty text skips validation, so a blank field keeps its state. Whitespace-only text is
        // not empty here and reaches checkValid, which trims it to nothing and does nothing.
        if (!TextUtils.isEmpty(vEditText.getText().toString()))
            checkValid();
    }

    @Override
    public void checkValid() {
        checkValid(true);
    }

    public void checkValid(boolean updateView) {
        String text = vEditText.getText().toString().trim();

        // Blank text or a missing validator leaves mValid and the view unchanged; for example, "
        // " trims to "" and is ignored.
        if (text.length() > 0 && mValidator != null) {
            mValid = mValidator.isValid(text);

            // Passing false stores the result without animating the banner.
            if (updateView)
                displayValidState();
        }
    }

    public EditText getEditText() {
        return vEditText;
    }

    public String getText() {
        return vEditText.getText().toString();
    }

    public void setText(String text) {
        vEditText.setText(text);
    }

    public void disableStandardInput() {
        getEditText().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The editor still receives the touch itself; the keyboard is then closed and true
                // is returned, so the event counts as handled.
                v.onTouchEvent(event);
                AndroidUtils.closeKeyboard(getContext(), v);
                return true;
            }
        });
        getEditText().setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the action mode, so no copy or paste menu appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        getEditText().setLongClickable(false);

        // From now on, requestEditFocus no longer opens the keyboard.
        mStandardInputEnabled = false;
    }

    public void showLoadingSpinner() {
        // vEditSpinner is looked up from the stub's text_spinner view when the stub is inflated.
        vEditSpinner.setVisibility(View.VISIBLE);
    }

    public void hideLoadingSpinner() {
        vEditSpinner.setVisibility(View.GONE);
    }
}
