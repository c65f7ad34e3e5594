package com.beldabex.android.ui.views.symbolset;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always draws its text in the asset font fonts/ss-pika.otf. The attrs and defStyle
 * arguments only reach the superclass constructor.
 */
public class SymbolSetPicaTextView extends TextView {

    /**
     * constructor, init typeface from context
     *
     * @param context
     */
    public SymbolSetPicaTextView(Context context) {
        super(context);
        // Runs after super so this typeface replaces any typeface set through XML attributes. Each
        // instance loads its own Typeface from the assets.
        onInitTypeface(context, null, 0);
    }

    /**
     * constructor, init typeface from context & attrs
     *
     * @param context
     * @param attrs
     */
    public SymbolSetPicaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInitTypeface(context, attrs, 0);
    }

    /**
     * constructor, init typeface from context, attrs, & defStyle
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public SymbolSetPicaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInitTypeface(context, attrs, defStyle);
    }

    /**
     * loads the symbol set typeface from the assets and applies it
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    private void onInitTypeface(Context context, AttributeSet attrs, int defStyle) {

        // in edit mode
        if (isInEditMode()) {

            // assets are not loaded in edit mode
            return;
        }

        // load type face
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ss-pika.otf");

        // set typeface
        setTypeface(typeface);
    }
}
