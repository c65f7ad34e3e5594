/*
 * Drives the onboarding screens under Robolectric against the server that AppTestBase's http
 * helper reaches, and checks that server's state after each flow. The profile tests open
 * OnboardingProfileActivity with a phone number and the signup token that redeemCodeOf returns for
 * it. They then fill in the name and e-mail, tap Next and follow the screen that opens. The
 * first-card tests create the customer directly on the server and swap Segment's Analytics
 * singleton for one whose middleware records each track event into sTracked. The app's own
 * instance is put back after each test.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.segment.analytics.Analytics;
import com.segment.analytics.Middleware;
import com.segment.analytics.integrations.TrackPayload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.ui.ValidatingTextLayout;
import com.beldabex.android.utils.SettingsHelper;

/** The profile sign-up, the floated sign-up with a card, and the first card. */
public class SignupJobsTest extends AppTestBase {

	/**
	 * The profile tests and signInAsNewCustomer both sign up this number.
	 */
	private static final String NEW_PHONE = "2125550199";

	private static Activity openProfile(Intent intent) {
		return Robolectric.buildActivity(OnboardingProfileActivity.class, intent).setup().get();
	}

	/**
	 * Carries only the phone number and its signup token; the floated test opens the same screen
	 * with customer, floater and amount extras added.
	 */
	private static Activity openNewNumbersProfile() throws Exception {
		return openProfile(new Intent(context(), OnboardingProfileActivity.class).putExtra("EXTRA_PHONE_NUMBER", NEW_PHONE)
				.putExtra("EXTRA_SIGNUP_TOKEN", redeemCodeOf(NEW_PHONE).getString("token")));
	}

	private static ValidatingTextLayout field(Activity activity, int id) {
		return (ValidatingTextLayout) activity.findViewById(id);
	}

	/**
	 * Both fields are set before Next is tapped, so the screen checks exactly these values; an
	 * empty string leaves the field empty, which the refusal test relies on.
	 */
	private static void fillProfile(Activity profile, String name, String email) {
		field(profile, R.id.onboarding_profile_name).getEditText().setText(name);
		field(profile, R.id.onboarding_profile_email).getEditText().setText(email);
		tapText(profile, R.string.next);
	}

	/**
	 * Reads email_address.available from the validation endpoint's JSON; the sign-up test expects
	 * false once the account exists.
	 */
	private static boolean emailIsFree(String email) throws Exception {
		return new JSONObject(http("GET", "/v0/validations?email_address=" + email, null)).getJSONObject("email_address").getBoolean("available");
	}

	@Test
	public void aNewUserFillsInTheProfileWithAPhotoAndSignsUp() throws Exception {
		Activity profile = openNewNumbersProfile();
		// The avatar tap starts the photo picker for a result; the temp file in the app's cache is
		// written before that result hands back its path.
		profile.findViewById(R.id.onboarding_profile_avatar).performClick();
		File photo = File.createTempFile("photo", ".jpg", context().getCacheDir());
		Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		// The intent the avatar tap started is taken here and passed back to receiveResult, so the
		// profile can match the result to its request.
		Intent selectPhoto = nextStarted();
		assertEquals(UserProfilePhotoSelectActivity.class.getName(), selectPhoto.getComponent().getClassName());
		shadowOf(profile).receiveResult(selectPhoto, Activity.RESULT_OK,
				new Intent().putExtra("extra_file_path", photo.getPath()).putExtra("extra_file_source", "gallery"));

		fillProfile(profile, "Cleo Park", "cleo.park@example.com");

		// Waits until the profile starts its next screen; only then are the server's address check
		// and the stored credentials read.
		idleUntil(() -> peekNextStarted() != null);
		assertFalse(emailIsFree("cleo.park@example.com"));
		assertTrue(NetworkCalls.isAuthenticated(context()));
		// A new customer has no card yet: the router opens the first-card screen.
		assertStarted(OnboardingCreditCardActivity.class);
		// The avatar URL shows on the loaded user only later, so it is checked last and awaited
		// rather than asserted at once.
		idleUntil(() -> NetworkCalls.userGetInfo(context()).customer.avatarUrl != null);
	}

	@Test
	public void anEmptyAMalformedOrATakenEmailIsRefused() throws Exception {
		Activity profile = openNewNumbersProfile();
		ValidatingTextLayout email = field(profile, R.id.onboarding_profile_email);

		// Refused here, by the e-mail check service, and by the server (taken).
		for (String refused : new String[] { "", "cleo.park@", "cleo.park@example.c", "ann.lee@example.com" }) {
			// Each pass reuses the same screen, and each refused address must leave it open with
			// an error.
			fillProfile(profile, "Cleo Park", refused);
			// After the field turns invalid, one more idle lets any late reply or screen start
			// arrive before the check that nothing opened.
			idleUntil(() -> !email.isValid());
			idle();
			assertNull(peekNextStarted());
			// Only the address starting with "ann" belongs to an existing account and gets the
			// taken message; the other three get the general e-mail error.
			assertEquals(profile.getString(refused.startsWith("ann") ? R.string.activity_register_error_email_taken
					: R.string.activity_register_error_email), email.getErrorText().getText().toString());
		}
		// None of the four attempts may have signed anyone in.
		assertFalse(NetworkCalls.isAuthenticated(context()));
	}

	@Test
	public void aFloatedGuestSettlesUpWithACardWhichCreatesTheAccount() throws Exception {
		// The redeemed code for this number carries customer_id, floater, merchant_name,
		// float_amount and credit_amount besides the token, and each is copied into the profile's
		// extras.
		JSONObject floated = redeemCodeOf("2125550103");
		Activity profile = openProfile(new Intent(context(), OnboardingProfileActivity.class).putExtra("EXTRA_PHONE_NUMBER", "2125550103")
				.putExtra("EXTRA_SIGNUP_TOKEN", floated.getString("token")).putExtra("EXTRA_CUSTOMER_ID", floated.getString("customer_id"))
				.putExtra("EXTRA_FLOATER", floated.getString("floater")).putExtra("EXTRA_FLOATSTAURANT", floated.getString("merchant_name"))
				.putExtra("EXTRA_FLOAT_AMOUNT", floated.getDouble("float_amount")).putExtra("EXTRA_CREDIT_AMOUNT", floated.getDouble("credit_amount")));
		fillProfile(profile, "Dana Cruz", "dana.cruz@example.com");
		// A floated guest is sent to OnboardingCreditCardFloatActivity, and that screen is built
		// from the exact intent the profile started.
		idleUntil(() -> peekNextStarted() != null);
		Intent cardScreen = nextStarted();
		assertEquals(OnboardingCreditCardFloatActivity.class.getName(), cardScreen.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(OnboardingCreditCardFloatActivity.class, cardScreen).setup().get();

		typeCard(activity, "4012888888881881", "1230", "123", "10003");

		// The account exists only once the card is added, so authentication, the name and the
		// card's last four are all checked after the card screen moves on.
		runUntil(() -> peekNextStarted() != null);
		assertTrue(NetworkCalls.isAuthenticated(context()));
		User user = NetworkCalls.userGetInfo(context());
		assertEquals("Dana Cruz", user.name);
		assertEquals("1881", user.customer.defaultCreditCard.lastFour);
	}

	/** Signs a new customer up at the stand-in and loads her, as the profile sign-up does. */
	private static void signInAsNewCustomer() throws Exception {
		// Redeems the token, creates the customer with it as the password, signs in with the
		// returned key and secret, and caches the user. Marking the card screen as due makes
		// callMe route to OnboardingCreditCardActivity.
		String token = redeemCodeOf(NEW_PHONE).getString("token");
		JSONObject keys = new JSONObject(http("POST", "/v0/customers", "password=" + token
				+ "&name=Cleo+Park&email_address=cleo.park%40example.com&phone_number=" + NEW_PHONE));
		signInAs(keys.getString("key"), keys.getString("secret"));
		// The user is fetched after signInAs, so the new customer's credentials are used.
		NetworkCalls.getDataCache().userSetFromOtherCall(NetworkCalls.userGetInfo(context()));
		SettingsHelper.getInstance(context()).markNeedsToSeeCreditCardAddScreen();
	}

	/** The onboarding events the app hands to Segment, as "event skipped=..". */
	private static final List<String> sTracked = new CopyOnWriteArrayList<String>();

	private static Object sAppAnalytics;

	@After
	public void restoreTheAppsAnalytics() throws Exception {
		if (sAppAnalytics != null) {
			analyticsSingleton().set(null, sAppAnalytics);
			sAppAnalytics = null;
		}
	}

	/**
	 * Segment keeps its singleton in a private static field; setAccessible lets the test both read
	 * and replace it.
	 */
	private static Field analyticsSingleton() throws Exception {
		Field singleton = Analytics.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		return singleton;
	}

	/** Opens the first-card screen as the app's start does, with Segment's events recorded. */
	private static Activity openFirstCardScreen() throws Exception {
		// The app's instance is saved before it is replaced so that restoreTheAppsAnalytics can
		// put it back.
		Field singleton = analyticsSingleton();
		sAppAnalytics = singleton.get(null);
		// Each build gets a fresh tag, because Segment refuses a second client whose tag is
		// already in use in the process. Only track payloads are recorded, as "event
		// skipped=value", and the value reads null when the property is absent.
		singleton.set(null, new Analytics.Builder(context(), "test-key").tag("t" + System.nanoTime()).middleware(new Middleware() {
			@Override
			public void intercept(Chain chain) {
				if (chain.payload() instanceof TrackPayload) {
					TrackPayload track = (TrackPayload) chain.payload();
					sTracked.add(track.event() + " skipped=" + track.properties().get("skipped"));
				}
			}
		}).build());
		// Cleared after the new client is installed and before sign-in, so only events from this
		// test's card screen count.
		sTracked.clear();
		signInAsNewCustomer();
		// The bare Activity only serves as the context callMe starts from. The next intent must be
		// the first-card screen, because signInAsNewCustomer marked it as due.
		Activity from = Robolectric.buildActivity(Activity.class).get();
		RestaurantDisplayActivity.callMe(from, 101, 0, true);
		Intent intent = nextStarted();
		assertEquals(OnboardingCreditCardActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OnboardingCreditCardActivity.class, intent).setup().get();
	}

	@Test
	public void theFirstCardAddedIsStoredAsDefault() throws Exception {
		Activity activity = openFirstCardScreen();

		typeCard(activity, "4012888888881881", "1230", "123", "10003");

		runUntil(() -> peekNextStarted() != null);
		assertEquals("1881", NetworkCalls.userGetInfo(context()).customer.defaultCreditCard.lastFour);
		assertStarted(ShareActivity.class);
		// The analytics event may arrive after the screen change, so it is awaited.
		idleUntil(() -> sTracked.contains("Onboarding Add Card skipped=false"));
	}

	@Test
	public void skipGoesOnWithoutACard() throws Exception {
		Activity activity = openFirstCardScreen();

		tapText(activity, R.string.global_skip);

		Intent share = nextStarted();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share screen carries the restaurant id 101 that was given to callMe; -1 would mean
		// the extra is missing.
		assertEquals(101, share.getIntExtra("RESTAURANT_ID", -1));
		// Skipping leaves the customer with no card on file.
		assertTrue(NetworkCalls.userGetInfo(context()).customer.creditCards.isEmpty());
		idleUntil(() -> sTracked.contains("Onboarding Add Card skipped=true"));
	}
}
