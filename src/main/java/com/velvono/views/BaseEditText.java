/*
 * An EditText that draws its text in a font loaded from the app assets and keeps the on-screen
 * keyboard hidden. Each constructor hands its arguments to the superclass, then calls
 * onInitTypeface. Outside the layout editor, that method sets the font and installs touch and
 * long-click listeners. Both listeners hide the keyboard, while taps still reach the normal
 * EditText handling.
 */
package com.velvono.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * EditText that uses a font from the app assets and keeps the soft keyboard hidden.
 */
public class BaseEditText extends EditText {

    public BaseEditText(Context context) {
        super(context);
        onInitTypeface(context, null, 0);

    }

    public BaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInitTypeface(context, attrs, 0);
    }

    public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInitTypeface(context, attrs, defStyle);
    }

    private void onInitTypeface(Context context, AttributeSet attrs, int defStyle) {
        // Skipped in the layout editor preview, which then shows the default typeface.
        if (!isInEditMode()) {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Light.otf");
            this.setTypeface(font);
            this.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Forwards the event to the EditText's own handling so focus and cursor
                    // placement still work. Returning true keeps the event from being handled a
                    // second time.
                    onTouchEvent(event);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);

                    return true;
                }
            });

            // Hides the soft keyboard again after a long click.
            this.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Posting delays the hide until the long-click handling has finished.
                    // Returning false lets the default long-click behaviour, such as text
                    // selection, still run.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getWindowToken(), 0);
                        }
                    });
                    return false;
                }
            });
        }
    }
}
