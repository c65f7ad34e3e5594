/*
 * Tests geofencing: registering the server's fences, reporting a fence entry with the detected
 * activity, re-registering after leaving the area, and retrying an update while offline.
 * registerTheServersGeofences gives the common start. It sends a location fix and a
 * package-replaced broadcast, fires the update alarm, then waits until the server records
 * monitored fences under key "1". records() reads what the stub server has stored. alarms() wraps
 * the AlarmManager shadow used to inspect and fire alarms.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.beldabex.android.dataops.GeofencesNotifyOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.utils.SettingsHelper;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** The server's geofences, entering one, and the activity that goes with the event. */
public class GeofencingJobsTest extends AppTestBase {

	/** In the Manhattan region, some 700 m from restaurant 101 and outside every fence. */
	private static final double NEAR_LATITUDE = 40.7330, NEAR_LONGITUDE = -73.9990;

	@Test
	public void enteringARestaurantsGeofenceReportsItAndShowsTheRestaurant() throws Exception {
		signInAsAnn();
		registerTheServersGeofences();
		JSONObject monitored = records().getJSONObject("monitored_geofences").getJSONObject("1");
		// Wrapping the csv in commas makes ",101," match id 101 as a whole entry, never part of
		// 1010 or 2101.
		assertTrue(monitored.getString("monitored_geofences_csv"), ("," + monitored.getString("monitored_geofences_csv") + ",").contains(",101,"));

		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		// Three confident walking samples are enough to end the sampling and send one event.
		for (int sample = 0; sample < 3; sample++) {
			assertEquals(1, ActivityRecognition.ActivityRecognitionApi.reportActivities(new DetectedActivity(DetectedActivity.WALKING, 80)));
			idle();
		}
		// Exactly one event, even though three samples were reported.
		idleUntil(() -> records().getJSONArray("geofence_events").length() == 1);
		JSONObject event = records().getJSONArray("geofence_events").getJSONObject(0);
		assertEquals(101, event.getInt("geofence_id"));
		assertEquals("enter", event.getString("event_type"));
		assertEquals("Walking", event.getString("activity_type"));
		assertEquals(80, event.getInt("confidence"));

		// Replays the push the server stub recorded, delivering it as the device would receive it.
		push(records().getJSONArray("pushes").getJSONObject(0).toString());
		// The notification's id is the geofence's id, 101.
		idleUntil(() -> notifications().getNotification(101) != null);
		Notification notification = notifications().getNotification(101);
		assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("Juniper Kitchen"));
		// Tapping opens the restaurant screen with its details dialog, as the extras checked below
		// show.
		tap(notification);
		Intent restaurant = nextStarted();
		assertEquals(RestaurantDisplayActivity.class.getName(), restaurant.getComponent().getClassName());
		assertEquals(101, restaurant.getIntExtra("RESTAURANT_ID", -1));
		assertTrue(restaurant.getBooleanExtra("SHOW_DETAILS_DIALOG", false));
	}

	@Test
	public void sensorSamplesThatTellNothingDontEndTheSamplingBeforeTheSixth() throws Exception {
		signInAsAnn();
		registerTheServersGeofences();
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		// Five tilting samples say nothing about movement, so no notify operation exists after
		// them.
		for (int sample = 0; sample < 5; sample++) {
			ActivityRecognition.ActivityRecognitionApi.reportActivities(new DetectedActivity(DetectedActivity.TILTING, 90));
			idle();
		}
		assertFalse(OperationDispatch.hasOperationInstance(GeofencesNotifyOperation.class));
		// An unknown activity stands for the next likeliest one.
		ActivityRecognition.ActivityRecognitionApi.reportActivities(new DetectedActivity(DetectedActivity.UNKNOWN, 60),
				new DetectedActivity(DetectedActivity.ON_FOOT, 40));
		// The sixth sample ends the sampling: UNKNOWN at 60 is skipped for ON_FOOT at 40, which is
		// reported.
		idleUntil(() -> records().getJSONArray("geofence_events").length() == 1);
		JSONObject event = records().getJSONArray("geofence_events").getJSONObject(0);
		assertEquals("On Foot", event.getString("activity_type"));
		assertEquals(40, event.getInt("confidence"));
	}

	@Test
	public void leavingTheAreaOfTheFencesRegistersTheFencesAroundTheNewPlace() throws Exception {
		signInAsAnn();
		registerTheServersGeofences();
		// The first registration is centred on the device's fix, within a 1e-6 tolerance.
		assertEquals(NEAR_LATITUDE, records().getJSONObject("monitored_geofences").getJSONObject("1").getDouble("latitude"), 1e-6);

		// A fix where the device is, then one some 5 km on, past the farthest fence.
		moveTo(NEAR_LATITUDE, NEAR_LONGITUDE);
		moveTo(40.7800, -73.9700);
		// Compared exactly, since the new centre is the fix's latitude stored unchanged.
		idleUntil(() -> records().getJSONObject("monitored_geofences").getJSONObject("1").getDouble("latitude") == 40.7800);
	}

	@Test
	public void anUpdateDueWhileOfflineIsRetriedAfterADoublingDelay() throws Exception {
		signInAsAnn();
		SettingsHelper.getInstance(context()).setGeofencingEnabled(true);
		// A null active network makes the device offline for every update attempt below.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The boot broadcast schedules the first update with geofencing enabled.
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context().getPackageName()));
		idle();
		// Delays of 5, 10 and 20 s: each failed attempt doubles the next delay, and exactly one
		// alarm is pending each time.
		for (long delay : new long[] {5000, 10000, 20000}) {
			ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
			assertEquals(1, alarms().getScheduledAlarms().size());
			// Set on the wall clock a moment ago.
			assertEquals(delay, alarm.getTriggerAtMs() - System.currentTimeMillis(), 2000);
			// Still offline, so firing fails the update and schedules the next, longer retry.
			alarms().fireAlarm(alarm);
			idle();
		}
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * From a start the system gives the app (its update): the user refresh turns geofencing on,
	 * the update alarm is fired when it is due, and the fences found are registered and reported.
	 */
	private static void registerTheServersGeofences() throws Exception {
		// A fix first, so the update has a position for the fences to be centred on.
		moveTo(NEAR_LATITUDE, NEAR_LONGITUDE);
		context().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context().getPackageName()));
		// Waits for the update alarm scheduled by the refresh that the package broadcast starts.
		idleUntil(() -> alarms().peekNextScheduledAlarm() != null);
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idleUntil(() -> records().getJSONObject("monitored_geofences").has("1"));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}
}
