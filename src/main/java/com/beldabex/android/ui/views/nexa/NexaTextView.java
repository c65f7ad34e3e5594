package com.beldabex.android.ui.views.nexa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws its text in a Nexa font from {@link NexaTypefaceManager}, Nexa-Light unless
 * another typeface value is set with updateTypeface.
 */
public class NexaTextView extends TextView {

    public NexaTextView(Context context) {
        super(context);
        updateTypeface(NexaTypefaceManager.DEFAULT);
    }

    public NexaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateTypeface(NexaTypefaceManager.DEFAULT);
    }

    /**
     * Draws the text in the Nexa font of the given value, for example 2 for Nexa-Bold.
     *
     * @param typefaceValue a value NexaTypefaceManager knows, 0 through 15
     */
    public void updateTypeface(int typefaceValue) {

        // in edit mode
        if (isInEditMode()) {

            // assets are not loaded in edit mode
            return;
        }

        setTypeface(NexaTypefaceManager.obtaintTypeface(getContext(), typefaceValue));
    }
}
