/*
 * Maps activity open and close animation styles to fixed integer codes and back, so a style can
 * travel as a plain int; getStyle returns None for any code it does not know.
 */
package com.beldabex.android.animations;

/**
 * Style of animation to begin or end activity.
 *
 */
public enum ActivityAnimationStyle {
    None(0),
    SlideSideways(1),
    SlideUp(2),
    FadeBack(3);

    private final int mValue;

    ActivityAnimationStyle(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static ActivityAnimationStyle getStyle(int value) {
        switch (value) {
            case 0:
                return None;
            case 1:
                return SlideSideways;
            case 2:
                return SlideUp;
            case 3:
                return FadeBack;
        }
        return None;
    }
}
