package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.SettingsHelper;

/** Opening the app. */
public class DispatchStartActivityTest extends AppTestBase {

	@Test
	public void aNewUserLandsOnTheIntroWalkthrough() {
		DispatchStartActivity activity = Robolectric.buildActivity(DispatchStartActivity.class).setup().get();

		Intent next = nextStarted();
		assertEquals(OnboardingWalkthroughActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// The restaurant screen, opened signed out, routes to the walkthrough too.
		assertTrue(Robolectric.buildActivity(RestaurantDisplayActivity.class).setup().get().isFinishing());
		assertStarted(OnboardingWalkthroughActivity.class);
	}

	@Test
	public void aSignedInUserGoesToTheFirstScreenNotYetSeenAndTheForegroundChecksReachTheServer() throws Exception {
		signInAsAnn();

		// Before the user is loaded, nothing counts as unseen.
		Intent first = openTheApp();
		assertEquals(RestaurantDisplayActivity.class.getName(), first.getComponent().getClassName());

		// The screen coming to the foreground registers the device and loads the user.
		Robolectric.buildActivity(RestaurantDisplayActivity.class, first).setup();
		idleUntil(() -> NetworkCalls.getUserInfoFromCache() != null && records().getJSONArray("devices").length() > 0);
		JSONArray devices = records().getJSONArray("devices");
		assertEquals(1, devices.getJSONObject(0).getInt("customer_id"));

		// Ann has a card, so the invitation offer is the first screen she has not seen.
		assertEquals(ShareActivity.class.getName(), openTheApp().getComponent().getClassName());
	}

	@Test
	public void theRouterOpensThePendingScreensInOrder() throws Exception {
		signInAsAnn();
		NetworkCalls.getDataCache().userSetFromOtherCall(NetworkCalls.userGetInfo(context()));
		SettingsHelper settings = SettingsHelper.getInstance(context());
		Activity from = Robolectric.buildActivity(Activity.class).get();
		settings.markNeedsToSeeCreditCardAddScreen();
		settings.setSignUpFloatAmount(24.5f);
		settings.setSignUpCredits(5f, "Ann");

		// Ann has a card: the first-card screen counts as seen.
		assertEquals(OnboardingFloatCoveredActivity.class, routeFrom(from));
		settings.removeSignUpFloat();
		assertEquals(InviteContactsCreditActivity.class, routeFrom(from));
		settings.removeSignUpCredits();
		assertEquals(ShareActivity.class, routeFrom(from));
		settings.markInvitationOfferSeen();
		assertEquals(FloatExplainerDialogActivity.class, routeFrom(from));
		settings.markFloatExplainerSeen();
		assertEquals(RestaurantDisplayActivity.class, routeFrom(from));
	}

	private static Class<?> routeFrom(Activity from) throws Exception {
		RestaurantDisplayActivity.callMe(from, null, null, null);
		Intent next = nextStarted();
		assertNotNull(next);
		return Class.forName(next.getComponent().getClassName());
	}
}
