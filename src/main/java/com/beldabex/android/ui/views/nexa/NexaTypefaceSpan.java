package com.beldabex.android.ui.views.nexa;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that sets a Nexa font from {@link NexaTypefaceManager} on the text it covers, for example
 * value 2, Nexa-Bold, for text that is actually bold.
 */
public class NexaTypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public NexaTypefaceSpan(Context context, int typefaceValue) {
        mTypeface = NexaTypefaceManager.obtaintTypeface(context, typefaceValue);
    }

    /**
     * Returns the text with the given Nexa typeface over its whole length.
     */
    public static Spannable format(Context context, CharSequence text, int typefaceValue) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new NexaTypefaceSpan(context, typefaceValue), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Returns the string resource with the given Nexa typeface over its whole length.
     */
    public static Spannable format(Context context, int stringResourceID, int typefaceValue) {
        return format(context, context.getText(stringResourceID), typefaceValue);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        apply(tp);
    }

    private void apply(Paint paint) {
        // The Nexa font carries its own weight and slant, so the fake bold and skew stay only for
        // styles the font lacks.
        Typeface old = paint.getTypeface();
        int oldStyle = old != null ? old.getStyle() : 0;
        int fake = oldStyle & ~mTypeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(mTypeface);
    }
}
