/*
 * Drives NetworkCalls directly against the local server from AppTestBase, with no UI involved. One
 * test walks a new phone number from code request through sign-up, search, opening a table and
 * adding a card. The sent code is read back through the server's /stub/codes endpoint instead of
 * an SMS. The other tests check that a wrong code fails with the server's status and leaves nobody
 * signed in. They also check that an existing customer's correct code signs in straight away.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;
import android.location.LocationManager;

import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.User;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.network.PaymentsSystem;
import com.beldabex.android.network.TokenizedCardCallback;
import com.beldabex.android.network.TokenizedCardResult;

import org.json.JSONObject;
import org.junit.Test;

/** The server calls the operations make, through NetworkCalls, against the running stand-in. */
public class NetworkCallsTest extends AppTestBase {

	/**
	 * This number belongs to no seeded customer, so validating its code yields a sign-up token
	 * instead of a login.
	 */
	private static final String NEW_PHONE = "2125550177";

	@Test
	public void aNewNumberSignsUpSearchesOpensATableAndAddsACard() throws Exception {
		NetworkCalls.onboardingPhoneNumberCodeGet(context(), NEW_PHONE);
		// getString throws if the server recorded no code, so a failed send fails the test here.
		String code = new JSONObject(http("GET", "/stub/codes/" + NEW_PHONE, null)).getString("code");
		String signupToken = NetworkCalls.onboardingPhoneNumberCodeValidate(context(), NEW_PHONE, code);
		assertNotNull(signupToken);
		// A sign-up token alone does not authenticate. Only userSignupWithName below does.
		assertFalse(NetworkCalls.isAuthenticated(context()));

		NetworkCalls.userSignupWithName(context(), "Cal Rivera", "cal.rivera@example.com", NEW_PHONE, signupToken);
		assertTrue(NetworkCalls.isAuthenticated(context()));
		User user = NetworkCalls.userGetInfo(context());
		assertEquals("Cal Rivera", user.customer.name);
		assertEquals("cal.rivera@example.com", user.customer.email);

		Location atJuniper = location(AT_101_LATITUDE, AT_101_LONGITUDE);
		((CoverApplication) context()).setLastLocation(atJuniper);
		NetworkCalls.RestaurantLoadResult search = NetworkCalls.restaurantsSearchNearCurrentLocation(context(), atJuniper);
		assertTrue(search.mIsInServiceArea);
		assertEquals(5, search.mRestaurants.size());
		assertEquals("Juniper Kitchen", search.mClosestRestaurant.name);

		Reservation table = NetworkCalls.reservationCreateAtRestaurant(context(), 101, user.customer);
		assertEquals(Integer.valueOf(101), table.restaurant.identifier);

		// Loads the payment systems before tokenizing. Its own result is not asserted.
		NetworkCalls.getPreferredPaymentsSystems(context());
		final TokenizedCardResult card = new TokenizedCardResult();
		// The callback fills the shared result object. wasSuccess is asserted right after the
		// call, so tokenizeCard must have reported by the time it returns.
		NetworkCalls.tokenizeCard(context(), "4111111111111111", "11", "2031", "123", "10003", new TokenizedCardCallback() {
			@Override
			public void onCardTokenized(PaymentsSystem paymentsSystem, String token) {
				card.addTokenizedCard(paymentsSystem, token);
			}

			@Override
			public void onTokenizationError(TokenizedCardResult.Status status) {
				card.setStatus(status);
			}
		});
		assertTrue(card.wasSuccess());
		NetworkCalls.userAddCreditCard(context(), card);
		User reloaded = NetworkCalls.userGetInfo(context());
		// The stored card keeps only the last four digits of 4111111111111111, that is 1111, and
		// the month 11 as an Integer.
		assertEquals("1111", reloaded.customer.defaultCreditCard.lastFour);
		assertEquals(Integer.valueOf(11), reloaded.customer.defaultCreditCard.expirationMonth);
	}

	@Test
	public void aWrongCodeIsRefusedWithTheServersStatusAndLogsNobodyIn() throws Exception {
		NetworkCalls.onboardingPhoneNumberCodeGet(context(), NEW_PHONE);
		try {
			// A code containing a letter cannot match any code the server sent.
			NetworkCalls.onboardingPhoneNumberCodeValidate(context(), NEW_PHONE, "000000x");
			fail("a wrong code was taken");
		} catch (CheckedConnectionException e) {
			// getResponseCode carries the HTTP status the server answered, 400 here, rather than a
			// generic failure.
			assertEquals(400, e.getResponseCode());
		}
		assertFalse(NetworkCalls.isAuthenticated(context()));
		// With no credentials stored, userGetInfo returns null instead of throwing.
		assertNull(NetworkCalls.userGetInfo(context()));
	}

	@Test
	public void anExistingCustomersCodeLogsHerIn() throws Exception {
		NetworkCalls.onboardingPhoneNumberCodeGet(context(), "2125550101");
		String code = new JSONObject(http("GET", "/stub/codes/2125550101", null)).getString("code");

		// For a number already tied to a customer, validation returns no sign-up token (null) and
		// stores the login credentials instead.
		assertNull(NetworkCalls.onboardingPhoneNumberCodeValidate(context(), "2125550101", code));
		assertTrue(NetworkCalls.isAuthenticated(context()));
		assertEquals("Ann Lee", NetworkCalls.userGetInfo(context()).customer.name);
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
