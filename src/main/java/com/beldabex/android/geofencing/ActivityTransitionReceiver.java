/*
 * Holds geofence transitions in a static queue until activity recognition has produced enough
 * updates, then sends each one with the last detected activity. startUpdating marks a collection
 * in progress, and each onReceive updates sLastActivity from the result and counts the update.
 * Collection ends once an update is authoritative at the third count or later, or after six
 * updates regardless. At that point activity updates are cancelled, the count and flag reset, and
 * processCachedGeofenceEvents dispatches one GeofencesNotifyOperation per queued geofence before
 * clearing the queue.
 */
package com.beldabex.android.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.dataops.GeofencesNotifyOperation;
import com.beldabex.android.dataops.OperationDispatch;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ActivityTransitionReceiver extends BroadcastReceiver {
	private static boolean sActivityUpdating = false;
	private static int sActivityUpdateCount;

	private static DetectedActivity sLastActivity;

	/**
	 * Keyed by geofence ID, so a later transition for the same fence replaces the earlier one: an
	 * Enter and then an Exit for fence 12 sends only Exit.
	 */
	private static HashMap<Integer, GeofenceEventType> sGeofenceIDs = new HashMap<Integer, GeofenceEventType>();

	private enum GeofenceEventType {
		Enter, Exit, None
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofenceLog.log("Received Activity Update | Listing all options");
		// Starts true only when the intent carries a recognition result. The checks below can
		// clear it for this update only.
		boolean pHasAuthoritativeActivity = ActivityRecognitionResult.hasResult(intent);

		// Loop through and collect data
		if (pHasAuthoritativeActivity) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			List<DetectedActivity> detectedActivitiesList = result.getProbableActivities();
			DetectedActivity mostProb = result.getMostProbableActivity();

			// Tilting is an invalid result
			if (mostProb.getType() == DetectedActivity.TILTING) {
				pHasAuthoritativeActivity = false;
			}

			// Unknown is a possible invalid result... depends
			if (mostProb.getType() == DetectedActivity.UNKNOWN) {
				// An UNKNOWN top result still counts when another activity is listed, and in that
				// case the list's second entry becomes sLastActivity.
				if (detectedActivitiesList.size() <= 1) {
					pHasAuthoritativeActivity = false;
				} else {
					sLastActivity = detectedActivitiesList.get(1);
				}
			} else if (mostProb.getType() != DetectedActivity.TILTING) {
				// TILTING is skipped here, so sLastActivity keeps the last result that could
				// count as authoritative.
				sLastActivity = result.getMostProbableActivity();
			}

			if (GeofenceManager.DEBUGGING) {
				for (DetectedActivity activity : detectedActivitiesList) {
					String activityString = getTypeString(activity.getType());
					int confidence = activity.getConfidence();

					GeofenceLog.log("Type = " + activityString + " | Confidence = " + confidence + " | Update Count = " + sActivityUpdateCount);
				}
			}
		}

		// Check for completion
		sActivityUpdateCount++;
		// Example: two valid updates and then a tilting one reach count 3 without completing, and
		// a fourth valid update completes. Six updates end collection even if none was valid.
		if ((pHasAuthoritativeActivity && sActivityUpdateCount >= 3) || (sActivityUpdateCount >= 6)) {
			GeofenceManager.getInstance(context).cancelActivityUpdates();
			sActivityUpdating = false;
			sActivityUpdateCount = 0;
			// Events are sent with whatever sLastActivity holds at this moment, which is null if
			// no update since the last flush recorded an activity.
			processCachedGeofenceEvents();
		}
	}

	public static void startUpdating() {
		sActivityUpdating = true;
	}

	public static boolean isUpdating() {
		return sActivityUpdating;
	}

	public static void processCachedGeofenceEvents() {
		GeofenceLog.log("Sending Off Geofence Events");
		Set<Integer> pGeofenceIDs = sGeofenceIDs.keySet();
		for (int geofenceID : pGeofenceIDs) {
			GeofenceEventType eventType = sGeofenceIDs.get(geofenceID);
			if (eventType != null && eventType != GeofenceEventType.None) {
				OperationDispatch.runOperation(new GeofencesNotifyOperation(CoverApplication.getContext(), geofenceID, eventType == GeofenceEventType.Enter, sLastActivity));
			}
		}
		// Clearing the queue after the loop and then resetting sLastActivity makes the next batch
		// start empty.
		clearQueue();
		sLastActivity = null;
	}

	/**
	 * Map detected activity types to strings
	 * 
	 * @param activityType
	 *            The detected activity type
	 * @return A user-readable name for the type
	 */
	public static String getTypeString(int activityType) {
		switch (activityType) {
			case DetectedActivity.IN_VEHICLE:
				return "In Vehicle";
			case DetectedActivity.ON_BICYCLE:
				return "On Bicycle";
			case DetectedActivity.ON_FOOT:
				return "On Foot";
			case DetectedActivity.STILL:
				return "Still";
			case DetectedActivity.UNKNOWN:
				return "Unknown";
			case DetectedActivity.TILTING:
				return "Tilting";
			case DetectedActivity.WALKING:
				return "Walking";
			case DetectedActivity.RUNNING:
				return "Running";
		}
		return "Unknown";
	}

	public static void addGeofenceToQueue(int geofenceID, boolean enter) {
		sGeofenceIDs.put(geofenceID, enter ? GeofenceEventType.Enter : GeofenceEventType.Exit);
	}

	public static void clearQueue() {
		sGeofenceIDs.clear();
	}
}
