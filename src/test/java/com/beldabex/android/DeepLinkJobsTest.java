/*
 * Tests what DeepLinkDirector starts for a VIEW link. The open helper builds a director for the
 * link and drains the started intents into a list ordered from the bottom screen to the top. The
 * tests cover signed-in links, the texted and emailed verify links, and links that fall back to
 * DispatchStartActivity. They also cover the email tracking link's redirect lookup and the version
 * gate shown at the app's start.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ResolveRedirectOperation;
import com.beldabex.android.network.NetworkCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The links DeepLinkDirector opens, each to its screen, and the version gate at the app's start. */
public class DeepLinkJobsTest extends AppTestBase {

	@Test
	public void eachSignedInLinkOpensItsScreenOverTheRestaurantScreen() {
		signInAsAnn();
		String display = RestaurantDisplayActivity.class.getName();
		String profile = UserProfileActivity.class.getName();
		// Each row holds the link's path, then the expected screen class names from bottom to top.
		// The redirect row expects the same stack as /payment, because its url names that path.
		String[][] links = {
				{"/join/5007", display, JoinReservationCreditCardCheckActivity.class.getName()},
				{"/meal/5007", display, ReservationDetailActivity.class.getName()},
				{"/merchant/102/details?action=save", display},
				{"/profile?action=editphoto", display, profile},
				{"/payment", display, profile, CreditCardManagementActivity.class.getName()},
				{"/notifications", display, profile, UserNotificationControlsActivity.class.getName()},
				{"/invite", display, profile, ShareActivity.class.getName()},
				{"/promo?type=float", display, FloatExplainerDialogActivity.class.getName()},
				{"/redirect?url=app.linkhub.example/payment", display, profile, CreditCardManagementActivity.class.getName()},
		};
		for (String[] link : links) {
			// Every link gets a fresh director, and open drains all started intents, so no row
			// sees the one before it.
			List<Intent> stack = open("https://app.linkhub.example" + link[0]);
			List<String> screens = new ArrayList<String>();
			for (Intent intent : stack) {
				screens.add(intent.getComponent().getClassName());
			}
			List<String> expected = new ArrayList<String>();
			for (int i = 1; i < link.length; i++) {
				expected.add(link[i]);
			}
			// The path is the failure message, naming the row that failed.
			assertEquals(link[0], expected, screens);
			Intent top = stack.get(stack.size() - 1);
			// Only join and meal put the reservation id, 5007 from the path, on their top screen.
			if (link[0].startsWith("/join") || link[0].startsWith("/meal")) {
				assertEquals(5007, top.getIntExtra("RESERVATION_ID", -1));
			}
		}
		// The merchant link starts a single screen, so index 0 is the restaurant screen with id
		// 102 from the path.
		Intent restaurant = open("https://app.linkhub.example/merchant/102/details?action=save").get(0);
		assertEquals(102, restaurant.getIntExtra("RESTAURANT_ID", -1));
		assertTrue(restaurant.getBooleanExtra("SHOW_DETAILS_DIALOG", false));
		assertEquals("save", restaurant.getStringExtra("ACTION"));
		// Profile sits at index 1 above the restaurant screen, and the share screen for /invite at
		// index 2.
		assertEquals("editphoto", open("https://app.linkhub.example/profile?action=editphoto").get(1).getStringExtra("EXTRA_ACTION"));
		assertEquals("deep_link", open("https://app.linkhub.example/invite").get(2).getStringExtra("source"));
	}

	@Test
	public void theTextedVerifyLinkConfirmsThePhoneOnTheOpenConfirmationScreen() throws Exception {
		// The confirmation screen is opened first with the phone number, so the link's code has a
		// live screen to reach.
		ActivityController<OnboardingPhoneConfirmationActivity> confirmation = Robolectric.buildActivity(OnboardingPhoneConfirmationActivity.class,
				new Intent(context(), OnboardingPhoneConfirmationActivity.class).putExtra("EXTRA_PHONE_NUMBER", "2125550101")).setup();
		http("POST", "/v0/phone_numbers/2125550101/send_confirmation_code", "");
		// The stub server keeps the code it sent, so the test can build the link the text would
		// contain.
		String code = new JSONObject(http("GET", "/stub/codes/2125550101", null)).getString("code");

		List<Intent> opened = open("https://app.linkhub.example/verify/" + code);
		assertEquals(1, opened.size());
		// The single intent is handed to the open screen through newIntent rather than starting a
		// new one.
		confirmation.newIntent(opened.get(0));
		idleUntil(() -> NetworkCalls.isAuthenticated(context()));
	}

	@Test
	public void theEmailedVerifyLinkOpensThePhoneOutdatedScreenWithItsToken() {
		Intent outdated = open("https://app.linkhub.example/verify_email?email_address=ben.ortiz%40example.com&token=abc123").get(0);
		assertEquals(OnboardingPhoneOutdatedActivity.class.getName(), outdated.getComponent().getClassName());
		assertEquals("ben.ortiz@example.com", outdated.getStringExtra("EXTRA_EMAIL"));
		assertEquals("abc123", outdated.getStringExtra("EXTRA_TOKEN"));
	}

	@Test
	public void aLinkThatCantBeOpenedResumesTheApp() {
		String dispatch = DispatchStartActivity.class.getName();
		// Signed out, a signed-in link and a code with no confirmation screen open just the app.
		assertEquals(dispatch, open("https://app.linkhub.example/meal/5007").get(0).getComponent().getClassName());
		assertEquals(dispatch, open("https://app.linkhub.example/verify/123456").get(0).getComponent().getClassName());
		signInAsAnn();
		// Cases: an unknown path, a non-numeric merchant id, an unknown promo type and reservation
		// id 0. Each yields exactly one intent, for the dispatch screen.
		for (String path : new String[] {"/somewhere", "/merchant/abc", "/promo?type=other", "/join/0"}) {
			List<Intent> opened = open("https://app.linkhub.example" + path);
			assertEquals(path, 1, opened.size());
			assertEquals(path, dispatch, opened.get(0).getComponent().getClassName());
		}
	}

	@Test
	public void anEmailTrackingLinkWaitsOnTheLoadingScreenWhileItsRedirectIsLookedUp() {
		signInAsAnn();
		// Built directly rather than through open, so its spinner and finishing state can be
		// checked.
		DeepLinkDirector director = Robolectric.buildActivity(DeepLinkDirector.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://email.linkhub.example/c/ab12"))).setup().get();
		assertEquals(View.VISIBLE, director.getLoadingSpinner().getVisibility());
		// The link's host can't be reached here, so the lookup ends with no redirect to follow,
		// and the loading screen closes.
		idleUntil(() -> !OperationDispatch.hasOperationInstance(ResolveRedirectOperation.class));
		assertTrue(director.isFinishing());
		// No screen follows when the lookup finds no redirect.
		assertEquals(null, nextStarted());
	}

	@Test
	public void anAppVersionTheServerNoLongerTakesOpensTheUpdateGate() {
		((CoverApplication) RuntimeEnvironment.getApplication()).appVersion = "0.9";
		// The walkthrough opens first; the gate arrives later, once the version check returns,
		// hence the wait below.
		Activity intro = startScreen(openTheApp());
		assertEquals(OnboardingWalkthroughActivity.class, intro.getClass());
		idleUntil(() -> peekNextStarted() != null);
		Intent gate = nextStarted();
		assertEquals(VersionGateActivity.class.getName(), gate.getComponent().getClassName());
		VersionGateActivity screen = Robolectric.buildActivity(VersionGateActivity.class, gate).setup().get();
		assertEquals(context().getString(R.string.version_gate_header), text(screen, R.id.fragment_dialog_fullscreen_header));
	}

	// ------------------------------------------------------------------ helpers

	/** Opens the link as the browser does (VIEW) and returns the screens started, bottom first. */
	private static List<Intent> open(String link) {
		// setup runs the director's lifecycle, which starts its screens before the drain below.
		Robolectric.buildActivity(DeepLinkDirector.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		List<Intent> started = new ArrayList<Intent>();
		// nextStarted hands back the latest start first; inserting each at index 0 reverses the
		// list to bottom-first order.
		for (Intent intent; (intent = nextStarted()) != null; ) {
			started.add(0, intent);
		}
		return started;
	}
}
