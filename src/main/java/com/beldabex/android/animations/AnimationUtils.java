package com.beldabex.android.animations;

/**
 * Value helpers shared by the animators in this package.
 */
public final class AnimationUtils {

    private AnimationUtils() {
    }

    /**
     * Calculates the value between the start and end value for an elapsed time.
     *
     * @param elapsedTime percentage between animation start and finish (0.0 - 1.0)
     * @param startValue  the value at 0.0
     * @param endValue    the value at 1.0
     * @return the linear value, for example 12.5 halfway between 10 and 15
     */
    public static float calculateTempValue(float elapsedTime, int startValue, int endValue) {
        return startValue + (endValue - startValue) * elapsedTime;
    }

    /**
     * Maps a value of the range fromStart..fromEnd linearly onto the range toStart..toEnd.
     *
     * @return the mapped value, for example 5 of 0..10 onto 100..0 gives 50
     */
    public static float interpolateValue(float value, float fromStart, float fromEnd, float toStart, float toEnd) {
        float fraction = (value - fromStart) / (fromEnd - fromStart);
        return toStart + (toEnd - toStart) * fraction;
    }
}
