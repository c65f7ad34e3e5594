/*
 * Five-character postal code field in a card entry form. A text watcher marks the entry valid and
 * notifies the card entry listener when the text reaches exactly five characters. An input
 * connection wrapper turns a backspace with the caret at position zero into a request to return to
 * the previous field. A listener must be set before the user types or deletes, since both paths
 * call it.
 */
package com.velvono.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class ZipEditText extends BaseEditText{

    private static final String TAG = ZipEditText.class.getSimpleName();

    /**
     * Recomputed on every text change; true only while the length is exactly 5.
     */
    private boolean mIsEntryValid;

    private FieldHolder.CardEntryListener mListener;

    public ZipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ZipEditText(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        addTextChangedListener(mTextWatcher);
    }

    public void reset() {
        // have to remove the listener first, so that it isn't inadvertently triggered
        removeTextChangedListener(mTextWatcher);
        setText("");
        addTextChangedListener(mTextWatcher);
    }

    public void setCardEntryListener(FieldHolder.CardEntryListener listener) {
        mListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wrapped so that deletes sent through the soft keyboard's connection can be intercepted.
        return new ZanyInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mIsEntryValid = false;

            // Any other length, including 6 from a paste, leaves the entry invalid; returning to 5
            // after an edit notifies the listener again.
            if (s.length() == 5) {
                mIsEntryValid = true;
                mListener.onZipEntryComplete();
            }
        }
    };

    public boolean isValid() {
        return mIsEntryValid;
    }

    private class ZanyInputConnection extends InputConnectionWrapper {

        public ZanyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DEL:
                        // With the caret at 0 and no selection there is nothing to delete, so the
                        // key moves focus handling to the listener and is consumed.
                        if (ZipEditText.this.getSelectionStart() == 0
                                && ZipEditText.this.getSelectionEnd() == 0) {
                            mListener.onBackFromZip();
                            return false;
                        }
                }
            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Some keyboards delete through this call instead of key events; a single-character
            // backspace is turned into a DEL down and up pair, so the check above covers those
            // keyboards too.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
