/*
 * Colors text with a vertical two-color gradient that runs from half the text size to the full
 * size, both moved up by a tenth, and clamped beyond that range. At size 40 the gradient spans y
 * 16 to 36.
 */
package com.beldabex.android.ui.views;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class ColorGradientSpan extends CharacterStyle {

    int mStartColor;
    int mEndColor;
    
    public ColorGradientSpan(int startColor, int endColor) {
        mStartColor = startColor;
        mEndColor = endColor;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        float size = tp.getTextSize();
        float offset = size * 0.1f;
        Shader textShader = new LinearGradient(0, (size/2) - offset, 0, size - offset, new int[]{mStartColor, mEndColor}, null, Shader.TileMode.CLAMP);
        tp.setShader(textShader);
    }
}
