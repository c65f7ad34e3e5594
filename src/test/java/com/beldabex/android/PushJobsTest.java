/*
 * Feeds push payloads, as JSON strings, through the push helper and checks what the app does with
 * each kind, chosen by the fn field. A restaurant push shows a notification with id m_id and has
 * map and save actions. A bill push is keyed by its reservation and reports being opened. The
 * silent syn and loc_trk pushes post an acknowledgement or change the tracking setting and show
 * nothing. Plain, news and redirect pushes open the app or a link. Each test polls with idleUntil
 * for asynchronous work before asserting on notifications, started intents or the server's
 * records.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.RestaurantBookmarkFromNotificationOperation;
import com.beldabex.android.dataops.UserRefreshOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.SettingsHelper;

import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes as Parse hands them to NotificationInterceptor, their notifications and actions. */
public class PushJobsTest extends AppTestBase {

	@Test
	public void aRestaurantPushShowsItsNotificationAndItsActionsMapAndSave() throws Exception {
		signInAsAnn();
		push("{\"push_id\": 7, \"fn\": \"gfenter\", \"m_id\": 101, \"alert\": \"You are at Juniper Kitchen\"}");
		// Notifications are posted asynchronously, so the test polls until the one whose id equals
		// m_id 101 exists instead of idling once.
		idleUntil(() -> notifications().getNotification(101) != null);
		// Another restaurant's push leaves this notification's intents working.
		push("{\"push_id\": 8, \"fn\": \"gfenter\", \"m_id\": 102, \"alert\": \"You are at Copper Pot\"}");
		// The first notification is read only after the second one is posted, so the checks below
		// run against its intents as they stand after another restaurant's push.
		idleUntil(() -> notifications().getNotification(102) != null);
		Notification notification = notifications().getNotification(101);
		assertEquals("You are at Juniper Kitchen", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("View Map", notification.actions[0].title.toString());
		assertEquals("Save", notification.actions[1].title.toString());

		// The View Map action leads to a VIEW intent whose geo URI begins with restaurant 101's
		// coordinates. idle lets the work behind the pending intent run before nextStarted reads
		// it.
		notification.actions[0].actionIntent.send();
		idle();
		Intent map = nextStarted();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getData().toString(), map.getData().toString().startsWith("geo:40.7368,-73.9917"));
		// Tapping the body instead of an action opens the restaurant with RESTAURANT_ID taken from
		// m_id, 101.
		tap(notification);
		assertEquals(101, nextStarted().getIntExtra("RESTAURANT_ID", -1));

		// The poll waits for both the relabelled button and the server's saved flag for this
		// customer, since either may land first.
		notification.actions[1].actionIntent.send();
		idleUntil(() -> "Saved".equals(notifications().getNotification(101).actions[1].title.toString())
				&& asCustomer(ANN_TOKEN, "GET", "/v0/merchants/101", null).getBoolean("saved"));
		// Once the restaurant is saved, the action has no intent, so tapping Saved does nothing.
		assertNull(notifications().getNotification(101).actions[1].actionIntent);
	}

	@Test
	public void openingABillPushReportsItRefreshesTheUserAndOpensTheMeal() throws Exception {
		signInAsAnn();
		// The walk-in at 101 gives a reservation. Moving its table to bill_submitted makes the
		// server record a push, which is replayed as recorded so the payload is the one the server
		// builds.
		int reservationId = walkIn(ANN_TOKEN, 101);
		restaurantMovesTable(reservationId, "bill_submitted&amount=120&tax=10");
		JSONObject billPush = records().getJSONArray("pushes").getJSONObject(0);
		push(billPush.toString());
		// The notification id is the reservation id. The wait also covers the reservation reaching
		// NetworkCalls' cache.
		idleUntil(() -> notifications().getNotification(reservationId) != null
				&& NetworkCalls.getReservationFromCache(reservationId) != null);

		tap(notifications().getNotification(reservationId));
		// One tap starts two activities: first the meal screen, then the restaurant screen kept
		// below it. The two nextStarted calls read them in that order.
		Intent meal = nextStarted();
		Intent below = nextStarted();
		assertEquals(ReservationDetailActivity.class.getName(), meal.getComponent().getClassName());
		assertEquals(reservationId, meal.getIntExtra("RESERVATION_ID", -1));
		assertEquals(101, meal.getIntExtra("RESTAURANT_ID", -1));
		assertEquals(RestaurantDisplayActivity.class.getName(), below.getComponent().getClassName());
		// The opened event is sent asynchronously and carries the replayed payload's push_id.
		idleUntil(() -> records().getJSONArray("push_events").length() == 1);
		JSONObject event = records().getJSONArray("push_events").getJSONObject(0);
		assertEquals(billPush.getInt("push_id"), event.getInt("push_id"));
		assertEquals("opened", event.getString("event_type"));
	}

	@Test
	public void signedOutARestaurantPushOnlyOpensTheAppAndItsSaveDoesNothing() throws Exception {
		// The payload has no push_id and nobody is signed in. The notification still shows, but
		// Save queues no bookmark operation, and tapping it opens DispatchStartActivity instead of
		// the restaurant.
		push("{\"fn\": \"gfenter\", \"m_id\": 101, \"alert\": \"You are at Juniper Kitchen\"}");
		idleUntil(() -> notifications().getNotification(101) != null);
		notifications().getNotification(101).actions[1].actionIntent.send();
		idle();
		assertFalse(OperationDispatch.hasOperationInstance(RestaurantBookmarkFromNotificationOperation.class));
		tap(notifications().getNotification(101));
		assertStarted(DispatchStartActivity.class);
	}

	@Test
	public void silentPushesAreAcknowledgedOrSwitchTrackingAndShowNothing() throws Exception {
		signInAsAnn();
		// The syn acknowledgement echoes syn_id and device_id back, and the alert text is never
		// shown.
		push("{\"fn\": \"syn\", \"syn_id\": \"s41\", \"device_id\": \"d9\", \"alert\": \"hidden\"}");
		idleUntil(() -> records().getJSONArray("syn_acks").length() == 1);
		JSONObject ack = records().getJSONArray("syn_acks").getJSONObject(0);
		assertEquals("d9", ack.getString("device_id"));
		assertEquals("s41", ack.getString("syn_id"));

		// The server turned tracking off for Ann, and tells the phone.
		SettingsHelper.getInstance(context()).setGeofencingEnabled(true);
		// The server preference is turned off before the push, so the user refresh that follows
		// finds tracking off too. The setting is checked right after the push and again once
		// UserRefreshOperation is gone.
		http(ANN_TOKEN, "PUT", "/v0/customers/1/preferences?preference=location_tracking_enabled&value=false", null);
		push("{\"fn\": \"loc_trk\", \"value\": false, \"alert\": \"hidden\"}");
		assertFalse(SettingsHelper.getInstance(context()).isGeofencingEnabled(context()));
		idleUntil(() -> !OperationDispatch.hasOperationInstance(UserRefreshOperation.class));
		assertFalse(SettingsHelper.getInstance(context()).isGeofencingEnabled(context()));
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void aPlainPushOpensTheAppAndOneWithoutTextShowsNothing() throws Exception {
		signInAsAnn();
		// A push without alert text posts no notification.
		push("{\"push_id\": 3}");
		assertTrue(notifications().getAllNotifications().isEmpty());

		push("{\"push_id\": 4, \"fn\": \"news\", \"alert\": \"New places nearby\"}");
		// A push with no m_id or reservation is posted under notification id -1.
		tap(notifications().getNotification(-1));
		assertStarted(DispatchStartActivity.class);
	}

	@Test
	public void aRedirectPushOpensAnAppLinkInTheAppAndAnyOtherInTheBrowser() throws Exception {
		signInAsAnn();
		// A URL on the app's link host is routed into the app: restaurant 102, with the details
		// dialog requested. The https URL below goes to a VIEW intent unchanged.
		push("{\"fn\": \"redirect\", \"url\": \"app.linkhub.example/merchant/102/details\", \"alert\": \"Meet Copper Pot\"}");
		tap(notifications().getNotification(-1));
		Intent display = nextStarted();
		assertEquals(RestaurantDisplayActivity.class.getName(), display.getComponent().getClassName());
		assertEquals(102, display.getIntExtra("RESTAURANT_ID", -1));
		assertTrue(display.getBooleanExtra("SHOW_DETAILS_DIALOG", false));

		push("{\"fn\": \"redirect\", \"url\": \"https://example.com/menu\", \"alert\": \"The menu\"}");
		tap(notifications().getNotification(-1));
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/menu", browser.getDataString());
	}

	@Test
	public void theDeviceRegistersWithThePushTokenOnceParseAssignsIt() throws Exception {
		signInAsAnn();
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		// The app registers the device before Parse has a token, so the first record's
		// device_token is null.
		startScreen(openTheApp());
		idleUntil(() -> records().getJSONArray("devices").length() == 1);
		assertTrue(records().getJSONArray("devices").getJSONObject(0).isNull("device_token"));

		// The app waits for a token in DeviceTokenObserverService, which the system runs. The
		// operation starts it once the server has answered.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		// Robolectric only records started services. The test therefore runs
		// DeviceTokenObserverService by hand, and it registers again, adding a second record with
		// Parse's token and object id.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DeviceTokenObserverService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(DeviceTokenObserverService.class, service).create().handleIntent();
		idleUntil(() -> records().getJSONArray("devices").length() == 2);
		JSONObject device = records().getJSONArray("devices").getJSONObject(1);
		assertEquals(ParseInstallation.getCurrentInstallation().getString("deviceToken"), device.getString("device_token"));
		assertEquals(ParseInstallation.getCurrentInstallation().getObjectId(), device.getString("object_id"));
	}
}
