package com.beldabex.android.utils;

/***
 * Random number generator
 */
public class NumberUtils {
    // Returns a random number between min and max, both inclusive
    public static int randomInt(int min, int max) {
        // Math.random() is in [0, 1), so base is in [0, max-min+1). For (1, 100), results run from
        // 1 to 100.
        double base = Math.random() * (max - min + 1);
        int result = (int) Math.floor(base);
        return result + min;
    }

}
