package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.fragments.RestaurantDetailDialogFragment;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.SettingsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Issue 5: the rules the added UI classes carry, through the screens that use them. */
public class UiRulesTest extends AppTestBase {

	/** The app keeps its settings, session and cached user in singletons that outlive one test's application. */
	@Before
	public void forgetEarlierTests() throws Exception {
		for (Object[] field : new Object[][] {{AppParams.class, "instance", null}, {SettingsHelper.class, "sSelf", null},
				{AbstractBaseActivity.class, "sVisibleActivityCount", 0}}) {
			Field declared = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			declared.setAccessible(true);
			declared.set(null, field[2]);
		}
		NetworkCalls.getDataCache().clear();
	}

	/** Taps the keypad keys (tagged with their value) of the screen. */
	private static void type(Activity activity, String digits) {
		for (char digit : digits.toCharArray()) {
			tap(activity, String.valueOf(digit));
		}
	}

	private static void tap(Activity activity, String key) {
		activity.getWindow().getDecorView().findViewWithTag(key).performClick();
		idle();
	}

	/** Calls the server as the customer the token names. */
	private static JSONObject as(String token, String method, String path, String formBody) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
		if (formBody != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(formBody.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	private static JSONObject annsCard(String lastFour) throws Exception {
		JSONArray cards = as(ANN_TOKEN, "GET", "/v0/users", null).getJSONObject("customer").getJSONArray("credit_cards");
		for (int i = 0; i < cards.length(); i++) {
			if (lastFour.equals(cards.getJSONObject(i).getString("last_four"))) {
				return cards.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void theCardFormRefusesABadNumberAndSendsTheExpiryAsDigits() throws Exception {
		signInAsAnn();
		Activity activity = Robolectric.buildActivity(CreditCardAddActivity.class).setup().get();
		TextView error = (TextView) activity.findViewById(R.id.validated_edit_error_text);

		// The user taps the card number field, then the keypad.
		activity.findViewById(R.id.card_num).requestFocus();
		type(activity, "5555555555554445");
		assertTrue(error.isShown());
		assertEquals(activity.getString(R.string.error_invalid_card_no), error.getText().toString());

		// The last digit mended, the number gives way to the expiry, where 4 becomes month 04.
		tap(activity, "-1");
		tap(activity, "4");
		type(activity, "430");
		assertEquals("04/30", ((TextView) activity.findViewById(R.id.expiration)).getText().toString());
		type(activity, "123" + "10001");

		idleUntil(() -> annsCard("4444") != null);
		JSONObject card = annsCard("4444");
		assertEquals(4, card.getInt("expiration_month"));
		assertEquals(2030, card.getInt("expiration_year"));
	}

	@Test
	public void tappingNextThroughTheIntroEndsItOnItsLastPage() {
		OnboardingWalkthroughActivity activity = Robolectric.buildActivity(OnboardingWalkthroughActivity.class).setup().get();
		View intro = activity.findViewById(R.id.activity_splash_intro_container);
		assertTrue(intro.isShown());

		for (int page = 1; page < activity.mAdapter.getCount(); page++) {
			assertTrue(intro.isShown());
			activity.findViewById(R.id.activity_splash_tour_next).performClick();
			// The pager settles as the display draws its frames.
			for (int frame = 0; frame < 20; frame++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
			}
		}

		assertFalse(intro.isShown());
		assertTrue(activity.mFinishedOnBoarding);
	}

	@Test
	public void theCardListShowsEachCard() throws Exception {
		signInAsAnn();
		as(ANN_TOKEN, "POST", "/v0/credit_cards", "is_default=false&tokenized_cards_csv=balanced,btok_MasterCard_5454_11_2031_x");
		Activity activity = Robolectric.buildActivity(CreditCardManagementActivity.class).setup().get();

		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.user_credit_card_items);
		idleUntil(() -> rows.getChildCount() == 2);
		Set<String> shown = new TreeSet<>();
		for (int row = 0; row < 2; row++) {
			String lastFour = ((TextView) rows.getChildAt(row).findViewById(R.id.creditcardlistitem_lastfour)).getText().toString();
			shown.add(lastFour.substring(lastFour.length() - 4));
		}
		assertEquals(new TreeSet<>(Arrays.asList("4242", "5454")), shown);
	}

	@Test
	public void theNearDialogShowsTheSaveIconOfAnUnsavedRestaurant() {
		signInAsAnn();
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		Intent intent = new Intent(context(), RestaurantDisplayActivity.class).putExtra("SHOW_DETAILS_DIALOG", true);
		Activity activity = Robolectric.buildActivity(RestaurantDisplayActivity.class, intent).setup().get();
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);

		idleUntil(() -> dialogView(activity) != null && dialogView(activity).findViewById(R.id.restaurant_address) != null
				&& ((TextView) dialogView(activity).findViewById(R.id.restaurant_address)).length() > 0);
		ImageView notSaved = (ImageView) dialogView(activity).findViewById(R.id.restaurant_bookmark_off);
		assertEquals(255, notSaved.getImageAlpha());
		assertEquals(1f, notSaved.getAlpha(), 0f);
		assertEquals(0f, dialogView(activity).findViewById(R.id.restaurant_bookmark_on).getAlpha(), 0f);
	}

	private static View dialogView(Activity activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof RestaurantDetailDialogFragment) {
				return fragment.getView();
			}
		}
		return null;
	}
}
