/*
 * Exercises onboarding through real activities built with Robolectric against the local server. It
 * covers the walkthrough inside, outside and beyond the service region, and typing the phone
 * number and confirmation code on the on-screen keypad. It also covers the outcomes of validation
 * (login, outdated phone, new profile, profile with a float) and the one-time notices shown when a
 * signed-in user is routed to the restaurant screen. Codes are read back from the server's
 * /stub/codes endpoint instead of arriving by text or e-mail. Navigation is checked through the
 * intents each activity starts, and a later screen is built only when a test needs it.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.beldabex.android.dataops.OnboardPhoneNumberCodeGetOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.ui.ValidatingTextLayout;
import com.beldabex.android.utils.SettingsHelper;

/** The intro and region gate, the phone code, the outdated phone, the notices and the float explainer. */
public class OnboardingJobsTest extends AppTestBase {

	/**
	 * Unknown to the seeded data, so a confirmed code for it leads to sign-up rather than a login.
	 */
	private static final String NEW_PHONE = "2125550199";

	/** Taps the field, then the keypad keys (tagged with their digit) of its screen. */
	private static void type(ValidatingTextLayout field, String digits) {
		// Focuses the field first so the keypad's digits land in it rather than in another field
		// on the same screen.
		field.getEditText().requestFocus();
		tapKeys(field, digits);
	}

	private static ValidatingTextLayout phoneField(Activity activity) {
		return (ValidatingTextLayout) activity.findViewById(R.id.onboarding_phone_validator);
	}

	private static ValidatingTextLayout codeField(Activity activity) {
		return (ValidatingTextLayout) activity.findViewById(R.id.activity_onboarding_vtext_validator);
	}

	private static String codeSentTo(String to) throws Exception {
		// optString with a null default turns an absent code into null, which the waits and
		// assertNull checks rely on. getString would throw instead.
		return new JSONObject(http("GET", "/stub/codes/" + to, null)).optString("code", null);
	}

	private OnboardingWalkthroughActivity openWalkthroughAt(double latitude, double longitude) {
		moveTo(latitude, longitude);
		final OnboardingWalkthroughActivity activity = Robolectric.buildActivity(OnboardingWalkthroughActivity.class).setup().get();
		// The activity is returned only once the main onboarding view is shown, so callers can
		// interact with it at once.
		idleUntil(() -> activity.findViewById(R.id.onboarding_main).isShown());
		return activity;
	}

	@Test
	public void inTheRegionTheIntroGoesOnToThePhoneNumberWhichSendsTheCode() throws Exception {
		final OnboardingWalkthroughActivity activity = openWalkthroughAt(AT_101_LATITUDE, AT_101_LONGITUDE);
		// The out-of-city view may never have been created, hence the null check before isShown.
		assertFalse(activity.getOutOfCityView() != null && activity.getOutOfCityView().isShown());
		// Starts at 1 because page 0 is already showing, so count − 1 taps on Next reach the last
		// page. For example, four pages need three taps.
		for (int page = 1; page < activity.mAdapter.getCount(); page++) {
			activity.findViewById(R.id.activity_splash_tour_next).performClick();
		}
		// The pager scrolls as the screen draws its frames.
		runUntil(() -> {
			// Drawing into a throwaway 10×10 bitmap pumps frames. The wait ends once the intro
			// container is no longer shown.
			activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
			return !activity.findViewById(R.id.activity_splash_intro_container).isShown();
		});

		type(phoneField(activity), NEW_PHONE);

		// Waits for both the recorded code and the started screen, because the request and the
		// navigation may finish in either order.
		idleUntil(() -> codeSentTo(NEW_PHONE) != null && peekNextStarted() != null);
		Intent next = nextStarted();
		assertEquals(OnboardingPhoneConfirmationActivity.class.getName(), next.getComponent().getClassName());
		// The confirmation screen receives the number exactly as typed: ten digits with no
		// formatting.
		assertEquals(NEW_PHONE, next.getStringExtra("EXTRA_PHONE_NUMBER"));
	}

	@Test
	public void anIncompleteNumberSendsNoCode() throws Exception {
		OnboardingWalkthroughActivity activity = openWalkthroughAt(AT_101_LATITUDE, AT_101_LONGITUDE);

		// Types nine of the ten digits.
		type(phoneField(activity), NEW_PHONE.substring(0, 9));

		// A request sent would be running still, or have reached the server.
		assertFalse(OperationDispatch.hasOperationInstance(OnboardPhoneNumberCodeGetOperation.class));
		assertNull(codeSentTo(NEW_PHONE));
		// No next screen was started either.
		assertNull(nextStarted());
	}

	@Test
	public void outOfTheRegionTheOutOfCityViewShowsAndContinueStillLeadsToThePhoneNumber() throws Exception {
		// Boston: in the US, outside the Manhattan region.
		OnboardingWalkthroughActivity activity = openWalkthroughAt(42.3601, -71.0589);
		// Outside the region this view appears right after setup. Tapping continue and typing a
		// number still sends a code, so being out of the region does not block sign-up.
		assertTrue(activity.getOutOfCityView().isShown());

		activity.getOutOfCityView().findViewById(R.id.continueBtn).performClick();
		type(phoneField(activity), NEW_PHONE);

		idleUntil(() -> codeSentTo(NEW_PHONE) != null);
	}

	/** The device's geocoder, placing every location in Canada. */
	@Implements(Geocoder.class)
	public static class CanadianGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CANADA);
			address.setCountryCode("CA");
			address.setCountryName("Canada");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = CanadianGeocoder.class)
	public void outsideTheUnitedStatesTheOutOfCountryViewShows() {
		// The coordinates do not decide the country here; the shadow geocoder answers Canada for
		// any point.
		moveTo(43.6532, -79.3832);
		final OnboardingWalkthroughActivity activity = Robolectric.buildActivity(OnboardingWalkthroughActivity.class).setup().get();

		// The out-of-country view may be created late, so both null and not shown count as not
		// there yet.
		idleUntil(() -> activity.getOutOfCountryView() != null && activity.getOutOfCountryView().isShown());
	}

	private OnboardingPhoneConfirmationActivity openCodeScreenFor(String phone) {
		// Requests a code through the server's endpoint with an empty body, so the code screen
		// opens with a code already sent and readable through codeSentTo.
		http("POST", "/v0/phone_numbers/" + phone + "/send_confirmation_code", "");
		Intent intent = new Intent(context(), OnboardingPhoneConfirmationActivity.class).putExtra("EXTRA_PHONE_NUMBER", phone);
		return Robolectric.buildActivity(OnboardingPhoneConfirmationActivity.class, intent).setup().get();
	}

	@Test
	public void theRightCodeOfACustomerLogsInAndOpensTheRestaurantScreen() throws Exception {
		// Marks the invitation offer as seen, so routing after login skips it and goes on to the
		// float explainer.
		SettingsHelper.getInstance(context()).markInvitationOfferSeen();
		OnboardingPhoneConfirmationActivity activity = openCodeScreenFor("2125550101");

		type(codeField(activity), codeSentTo("2125550101"));

		runUntil(() -> peekNextStarted() != null);
		assertTrue(NetworkCalls.isAuthenticated(context()));
		// The login stores a new token, not the seeded ANN_TOKEN.
		assertNotEquals(ANN_TOKEN, AppParams.getParams(context()).getToken());
		// On the way to the restaurant screen, the router first shows the explainer Ann has not seen.
		assertStarted(FloatExplainerDialogActivity.class);
	}

	@Test
	public void anOutdatedPhoneShowsTheMaskedEmailAndTheEmailedLinkLogsIn() throws Exception {
		SettingsHelper.getInstance(context()).markInvitationOfferSeen();
		// This seeded number is an outdated phone, so the right code leads to the outdated-phone
		// screen instead of a login.
		OnboardingPhoneConfirmationActivity codeScreen = openCodeScreenFor("2125550102");
		type(codeField(codeScreen), codeSentTo("2125550102"));
		idleUntil(() -> peekNextStarted() != null);
		Intent outdated = nextStarted();
		assertEquals(OnboardingPhoneOutdatedActivity.class.getName(), outdated.getComponent().getClassName());
		ActivityController<OnboardingPhoneOutdatedActivity> controller = Robolectric.buildActivity(OnboardingPhoneOutdatedActivity.class, outdated).setup();
		Activity activity = controller.get();
		// The body shows the account's e-mail masked, keeping only the first letter and the
		// domain.
		assertTrue(text(activity, R.id.fragment_dialog_fullscreen_body).contains("b***@example.com"));

		// The link in the e-mail, as DeepLinkDirector hands it on.
		String token = codeSentTo("ben.ortiz@example.com");
		// callMe starts the link's intent. It is then handed to newIntent, as a link would reach
		// the running screen.
		OnboardingPhoneOutdatedActivity.callMe(activity, "ben.ortiz@example.com", token);
		Intent link = nextStarted();
		// newIntent delivers the intent to the existing activity instead of building a second one.
		controller.newIntent(link);

		runUntil(() -> peekNextStarted() != null);
		assertTrue(NetworkCalls.isAuthenticated(context()));
		assertStarted(FloatExplainerDialogActivity.class);
	}

	@Test
	public void theSmsLinkWithTheRightCodeOfANewNumberOpensTheProfileScreen() throws Exception {
		http("POST", "/v0/phone_numbers/" + NEW_PHONE + "/send_confirmation_code", "");
		ActivityController<OnboardingPhoneConfirmationActivity> controller = Robolectric.buildActivity(OnboardingPhoneConfirmationActivity.class,
				new Intent(context(), OnboardingPhoneConfirmationActivity.class).putExtra("EXTRA_PHONE_NUMBER", NEW_PHONE)).setup();

		// The link in the text, as DeepLinkDirector hands it on.
		OnboardingPhoneConfirmationActivity.validate(controller.get(), codeSentTo(NEW_PHONE));
		// validate only starts an intent. Feeding that intent back through newIntent is what makes
		// the running screen act on the code.
		controller.newIntent(nextStarted());

		runUntil(() -> peekNextStarted() != null);
		Intent next = nextStarted();
		assertEquals(OnboardingProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(NEW_PHONE, next.getStringExtra("EXTRA_PHONE_NUMBER"));
		// The sign-up token travels on to the profile screen, and nobody is authenticated until
		// sign-up completes.
		assertTrue(next.getStringExtra("EXTRA_SIGNUP_TOKEN").length() > 0);
		assertFalse(NetworkCalls.isAuthenticated(context()));
	}

	@Test
	public void theRightCodeOfAFloatedNumberOpensTheProfileWithTheFloat() throws Exception {
		// This seeded number has a float waiting from another customer, so its profile intent
		// carries the restaurant, the amount and who paid.
		OnboardingPhoneConfirmationActivity activity = openCodeScreenFor("2125550103");

		type(codeField(activity), codeSentTo("2125550103"));

		runUntil(() -> peekNextStarted() != null);
		Intent next = nextStarted();
		assertEquals(OnboardingProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("3", next.getStringExtra("EXTRA_CUSTOMER_ID"));
		assertEquals("Juniper Kitchen", next.getStringExtra("EXTRA_FLOATSTAURANT"));
		assertEquals(24.5, next.getDoubleExtra("EXTRA_FLOAT_AMOUNT", 0), 0.001);
		assertTrue(next.getStringExtra("EXTRA_FLOATER").startsWith("Ann"));
		assertTrue(next.getStringExtra("EXTRA_SIGNUP_TOKEN").length() > 0);
	}

	@Test
	public void aWrongCodeShowsTheErrorAndResendSendsANewCode() throws Exception {
		final OnboardingPhoneConfirmationActivity activity = openCodeScreenFor(NEW_PHONE);
		final String first = codeSentTo(NEW_PHONE);
		final ValidatingTextLayout code = codeField(activity);

		assertFalse(code.getErrorText().isShown());
		// Picks a six-digit code sure to differ from the sent one: if the sent code is 000000,
		// 111111 is typed, otherwise 000000.
		type(code, first.equals("000000") ? "111111" : "000000");
		idleUntil(() -> code.getErrorText().isShown());
		// The error keeps the user on this screen, so no activity was started.
		assertNull(nextStarted());

		tapText(activity, R.string.resend_verification_code);
		// Resending replaces the stored code, so the wait ends once the server holds a different
		// one.
		idleUntil(() -> !first.equals(codeSentTo(NEW_PHONE)));
	}

	/** Ann, loaded as after a login, whose pending screens the app's start opens from an activity. */
	private static Activity signedInAnn() throws Exception {
		signInAsAnn();
		// Puts the fetched user into the data cache, so routing decides from a loaded user as it
		// would after a login.
		NetworkCalls.getDataCache().userSetFromOtherCall(NetworkCalls.userGetInfo(context()));
		// A bare Activity that is never set up, used only as the context that starts the routed
		// screen.
		return Robolectric.buildActivity(Activity.class).get();
	}

	/** Routes as the app's start does, and opens the screen it starts. */
	private static Activity route(Activity from, Integer restaurantId, Boolean isAtRestaurant) throws Exception {
		// Routes through RestaurantDisplayActivity.callMe, the app's own entry, so a pending
		// notice is started in place of the restaurant screen.
		RestaurantDisplayActivity.callMe(from, restaurantId, 0, isAtRestaurant);
		return startScreen(nextStarted());
	}

	@Test
	public void theFloatCoveredNoticeShowsTheAmountOnceAndGoesOnToSharing() throws Exception {
		Activity from = signedInAnn();
		// A stored sign-up float amount makes the float-covered notice the next routed screen.
		SettingsHelper.getInstance(context()).setSignUpFloatAmount(24.5f);

		Activity notice = route(from, 101, false);
		assertTrue(notice instanceof OnboardingFloatCoveredActivity);
		// 24.5 is shown as $24.50 with two decimals. The message is also the assertion text, so a
		// failure prints it.
		assertTrue(text(notice, R.id.on_boarding_float_covered_message), text(notice, R.id.on_boarding_float_covered_message).contains("$24.50"));
		notice.findViewById(R.id.on_boarding_float_covered_confirm).performClick();

		assertStarted(ShareActivity.class);
		// Routing again goes straight to sharing, which shows the notice appears only once.
		assertTrue(route(from, 101, false) instanceof ShareActivity);
	}

	@Test
	public void theSignUpCreditNoticeShowsTheCreditOnceAndGoesOnToSharing() throws Exception {
		Activity from = signedInAnn();
		// Stores 5 in credits from the named referrer. The sub header shows it as $5, with no
		// decimals.
		SettingsHelper.getInstance(context()).setSignUpCredits(5f, "Ann");

		Activity notice = route(from, 101, false);
		assertTrue(notice instanceof InviteContactsCreditActivity);
		assertTrue(text(notice, R.id.fragment_dialog_fullscreen_sub_header).contains("$5"));
		notice.findViewById(R.id.fragment_dialog_fullscreen_confirm).performClick();

		assertStarted(ShareActivity.class);
		// Routing again skips the credit notice, which is shown only once.
		assertTrue(route(from, 101, false) instanceof ShareActivity);
	}

	@Test
	public void theFloatExplainerShowsOnceAndThenOpensTheRestaurantScreen() throws Exception {
		Activity from = signedInAnn();
		// Marks the invitation offer as seen, leaving the explainer as the only pending screen.
		SettingsHelper.getInstance(context()).markInvitationOfferSeen();

		Activity explainer = route(from, 101, false);
		assertTrue(explainer instanceof FloatExplainerDialogActivity);
		explainer.findViewById(R.id.fragment_dialog_fullscreen_confirm).performClick();

		Intent display = nextStarted();
		assertEquals(RestaurantDisplayActivity.class.getName(), display.getComponent().getClassName());
		assertEquals(101, display.getIntExtra("RESTAURANT_ID", -1));
		assertFalse(display.getBooleanExtra("IS_AT_RESTAURANT", true));
		// After the explainer is confirmed, a second routing leads straight to the restaurant
		// screen.
		RestaurantDisplayActivity.callMe(from, 101, 0, false);
		assertStarted(RestaurantDisplayActivity.class);
	}
}
