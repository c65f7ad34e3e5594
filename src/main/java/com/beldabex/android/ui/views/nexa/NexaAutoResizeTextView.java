package com.beldabex.android.ui.views.nexa;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * NexaTextView that shrinks its text, on one line, until it fits the view's width and height. The
 * text size set in XML is the largest size it uses.
 */
public class NexaAutoResizeTextView extends NexaTextView {

    private final TextPaint mMeasurePaint = new TextPaint();
    private float mMaxTextSize;

    public NexaAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    /**
     * Sets the largest text size, down to one pixel, at which the text fits. It is measured with a
     * separate paint, so no layout pass runs while the size is searched.
     */
    private void resizeText() {
        int availableWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // The superclass constructor sets the text before mMaxTextSize is known.
        if (mMaxTextSize <= 0 || availableWidth <= 0 || availableHeight <= 0) {
            return;
        }

        String text = getText().toString();
        mMeasurePaint.set(getPaint());
        float size = mMaxTextSize;
        while (size > 1) {
            mMeasurePaint.setTextSize(size);
            Paint.FontMetrics metrics = mMeasurePaint.getFontMetrics();
            if (mMeasurePaint.measureText(text) <= availableWidth && metrics.descent - metrics.ascent <= availableHeight) {
                break;
            }
            size--;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
