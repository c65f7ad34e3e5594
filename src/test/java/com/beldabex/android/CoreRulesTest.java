/*
 * Tests that drive the core classes through the app's screens and its singletons. A refused credit
 * code's error stays hidden while the profile screen is paused and appears on resume. An empty
 * restaurant search shows the out-of-city view. OperationDispatch runs queued operations strictly
 * in turn. The invites and geofence file caches outlive their in-memory instances. The tests wait
 * on background work with AppTestBase's idle and idleUntil.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.beldabex.android.cache.ReservationsInvitesCache;
import com.beldabex.android.data.Invitee;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.geofencing.CoverGeofence;
import com.beldabex.android.geofencing.GeofenceCache;
import com.beldabex.android.ui.ValidatingTextLayout;

/**
 * The rules the core classes carry (operations and their dispatch, delayed receivers, file caches,
 * loaders), through the screens and classes of the app that rest on them.
 */
public class CoreRulesTest extends AppTestBase {

	@Test
	public void aRefusedCodeWhileTheProfileIsPausedShowsItsErrorOnceTheProfileResumes() {
		// The profile screen's loader needs a signed-in user; the wait on the name below ends only
		// after that load has finished.
		signInAsAnn();
		ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class).setup();
		final UserProfileActivity activity = controller.get();
		// Nothing is cached: the name comes from the screen's UserProfileLoader.
		final TextView name = activity.findViewById(R.id.user_name);
		// idleUntil runs the looper until the condition holds, so the credits row is opened only
		// on a fully loaded screen.
		idleUntil(() -> "Ann Lee".equals(name.getText().toString()));

		activity.findViewById(R.id.user_credits_row).performClick();
		ValidatingTextLayout code = activity.findViewById(R.id.user_credits_code_input);
		code.setText("NOSUCHCODE");
		// The received broadcasts mark when the server's answer has arrived, whatever the screen
		// chooses to show.
		final List<Intent> results = new ArrayList<Intent>();
		// Registered before confirm is clicked, so the answer's broadcast cannot be missed.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, new IntentFilter("USER_CREDIT_ADDED"));
		activity.findViewById(R.id.user_credits_code_confirm).performClick();
		// The user leaves the screen before the server has answered.
		controller.pause();
		// Running the paused main looper past the 175 ms delay lets the submit go out while the
		// screen is not in the foreground.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // confirm submits after 175 ms
		idleUntil(() -> !results.isEmpty());
		// The answer has arrived, but a paused screen must keep its error hidden.
		assertFalse(code.getErrorText().isShown());

		controller.resume();
		// After resume, idle delivers the result that was held back while paused.
		idle();
		assertTrue(code.getErrorText().isShown());
		// The server's 400 picks the invalid-code message over the generic one.
		assertEquals(activity.getString(R.string.credit_add_invalid), code.getErrorText().getText().toString());
	}

	@Test
	public void withNoRestaurantFoundTheRestaurantScreenShowsTheOutOfCityView() {
		signInAsAnn();
		final RestaurantDisplayActivity activity = Robolectric.buildActivity(RestaurantDisplayActivity.class).setup().get();
		// Chicago: outside every region, so the search finds no closest restaurant (data result -1).
		moveTo(41.8781, -87.6298);
		// The out-of-city view starts as a ViewStub, so the check first requires it to be inflated
		// before reading its visibility.
		idleUntil(() -> !(activity.getOutOfCityView() instanceof ViewStub)
				&& activity.getOutOfCityView().getVisibility() == View.VISIBLE);
		// Passes if the out-of-area view is still a stub or is not shown, so only one of the two
		// views appears.
		assertFalse(!(activity.getOutOfAreaView() instanceof ViewStub) && activity.getOutOfAreaView().isShown());
	}

	@Test
	public void operationsRunOneAtATimeInTheOrderTheyCame() {
		// Synchronized because doOperation adds events off the test thread; it must, since the
		// first one blocks on the latch without stalling the test.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		// Holds the first operation inside doOperation until released, so the second is queued
		// while the first is still running.
		final CountDownLatch release = new CountDownLatch(1);
		OperationDispatch.runOperation(new CoverOperation(context()) {
			@Override
			public void doOperation() throws Exception {
				events.add("first runs");
				release.await();
			}

			@Override
			public void onOperationFinished() {
				// Keeps CoverOperation's own finish handling before recording the event.
				super.onOperationFinished();
				events.add("first finished");
			}

			@Override
			public String getBroadcastKey() {
				return null;
			}
		});
		OperationDispatch.runOperation(new CoverOperation(context()) {
			@Override
			public void onOperationStarting() {
				events.add("second starts");
			}

			@Override
			public void doOperation() {
				events.add("second runs");
			}

			@Override
			public String getBroadcastKey() {
				return null;
			}
		});
		// Checked while the first is blocked: the queued second has not even reached
		// onOperationStarting.
		assertFalse(events.contains("second starts"));

		release.countDown();
		idleUntil(() -> events.contains("second runs"));
		// The exact order proves that "first finished" comes before "second starts", so one
		// operation fully ends before the next begins.
		assertEquals(Arrays.asList("first runs", "first finished", "second starts", "second runs"), events);
	}

	@Test
	public void theFileCachesKeepTheirDataForTheNextInstance() throws Exception {
		ReservationsInvitesCache invites = ReservationsInvitesCache.getInstance();
		invites.saveInvitesForReservation(7, Collections.singletonList(invitee("42", "2125550111")));
		// Two saves under reservation 7 accumulate: invitee 42, then 43, read back as size 2 with
		// 43 at index 1.
		invites.saveInvitesForReservation(7, Collections.singletonList(invitee("43", "2125550112")));
		// Logging out drops the caches kept in memory; the files stay.
		invites.resetUser();
		List<Invitee> kept = invites.getInvitesForReservation(7);
		assertEquals(2, kept.size());
		assertEquals("43", kept.get(1).mID);
		assertEquals("2125550112", kept.get(1).getPhoneNumbers());
		// A reservation with nothing saved reads as an empty list, not null.
		assertTrue(invites.getInvitesForReservation(8).isEmpty());

		CoverGeofence fence = new CoverGeofence();
		fence.mID = 101;
		fence.mLatitude = 40.7368;
		fence.mLongitude = -73.9917;
		fence.mNotifyOnEnter = true;
		assertTrue(GeofenceCache.getInstance().saveGeofencesToCache(Collections.singletonList(fence)));
		// GeofenceCache is reset by clearing its private sSelf field, so the next getInstance
		// builds a fresh instance that must read the file.
		Field self = GeofenceCache.class.getDeclaredField("sSelf");
		self.setAccessible(true);
		self.set(null, null);
		List<CoverGeofence> fences = GeofenceCache.getInstance().getCachedGeofences();
		// Compared through toString, so every field it prints must survive the file round trip.
		assertEquals(fence.toString(), fences.get(0).toString());

		// An empty list writes an empty body, which reads as no geofences.
		GeofenceCache.getInstance().saveGeofencesToCache(new ArrayList<CoverGeofence>());
		// Unlike the invites cache's empty list, an empty geofence file reads back as null.
		assertNull(GeofenceCache.getInstance().getCachedGeofences());
	}

	/**
	 * Relies on Invitee's constructor creating mPhoneNumbers.
	 */
	private static Invitee invitee(String id, String phone) {
		Invitee invitee = new Invitee();
		invitee.mID = id;
		invitee.mPhoneNumbers.add(phone);
		return invitee;
	}
}
