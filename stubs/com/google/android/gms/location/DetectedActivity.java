/*
 * Stand-in for Google Play services' DetectedActivity (com.google.android.gms.location): an
 * activity the device may be doing, with a confidence of 0-100.
 */
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int mType;
    private final int mConfidence;

    public DetectedActivity(int type, int confidence) {
        mType = type;
        mConfidence = confidence;
    }

    public int getType() {
        return mType;
    }

    public int getConfidence() {
        return mConfidence;
    }

    @Override
    public String toString() {
        // Prints the type as its number, where Play services prints the type's name, such as
        // STILL.
        return "DetectedActivity [type=" + mType + ", confidence=" + mConfidence + "]";
    }
}
