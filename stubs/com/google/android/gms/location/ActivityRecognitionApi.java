/*
 * Stand-in for Google Play services' ActivityRecognitionApi (com.google.android.gms.location). The
 * recognizer runs in the Play Services app, a device host that Robolectric lacks: this stand-in
 * keeps the PendingIntents that ask for updates, and a run reports what the device is doing with
 * reportActivities, which sends each of them the result that ActivityRecognitionResult reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ActivityRecognitionApi {
    private static final Set<PendingIntent> sCallbackIntents = new LinkedHashSet<PendingIntent>();
    private static Context sContext;

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (sCallbackIntents) {
            Context context = client.getContext().getApplicationContext();
            if (context != sContext) {
                sCallbackIntents.clear();
                sContext = context;
            }
            sCallbackIntents.add(callbackIntent);
        }
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        synchronized (sCallbackIntents) {
            sCallbackIntents.remove(callbackIntent);
        }
        return new PendingResult<Status>(new Status(0));
    }

    /**
     * For a run: reports that the device is doing these activities, sending one result to every
     * PendingIntent that asks for updates. Returns how many were sent.
     */
    public static int reportActivities(DetectedActivity... activities) {
        List<DetectedActivity> probableActivities = new ArrayList<DetectedActivity>(Arrays.asList(activities));
        Collections.sort(probableActivities, new Comparator<DetectedActivity>() {
            @Override
            public int compare(DetectedActivity lhs, DetectedActivity rhs) {
                return rhs.getConfidence() - lhs.getConfidence();
            }
        });
        List<PendingIntent> callbackIntents;
        synchronized (sCallbackIntents) {
            callbackIntents = new ArrayList<PendingIntent>(sCallbackIntents);
        }
        int sent = 0;
        for (PendingIntent callbackIntent : callbackIntents) {
            try {
                callbackIntent.send(sContext, 0, new ActivityRecognitionResult(probableActivities).toIntent());
                sent++;
            } catch (PendingIntent.CanceledException e) {
                synchronized (sCallbackIntents) {
                    sCallbackIntents.remove(callbackIntent);
                }
            }
        }
        return sent;
    }
}
