/*
 * Stand-in for Google Play services' ActivityRecognitionResult (com.google.android.gms.location):
 * reads the activities that ActivityRecognitionApi.reportActivities puts on the PendingIntent,
 * most probable first.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {
    static final String EXTRA_TYPES = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPES";
    static final String EXTRA_CONFIDENCES = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCES";

    private final List<DetectedActivity> mProbableActivities;

    /**
     * Takes the list as it is, even when it is empty, and keeps no time; Play services'
     * constructors also take a time and throw on a null or empty list.
     */
    ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        mProbableActivities = probableActivities;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        List<DetectedActivity> activities = new ArrayList<DetectedActivity>();
        for (int i = 0; i < types.length; i++) {
            activities.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(activities);
    }

    Intent toIntent() {
        int[] types = new int[mProbableActivities.size()];
        int[] confidences = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = mProbableActivities.get(i).getType();
            confidences[i] = mProbableActivities.get(i).getConfidence();
        }
        return new Intent().putExtra(EXTRA_TYPES, types).putExtra(EXTRA_CONFIDENCES, confidences);
    }

    public List<DetectedActivity> getProbableActivities() {
        return mProbableActivities;
    }

    public DetectedActivity getMostProbableActivity() {
        return mProbableActivities.get(0);
    }
}
