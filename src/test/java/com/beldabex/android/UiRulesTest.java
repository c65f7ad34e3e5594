/*
 * Drives real screens under Robolectric as the signed-in test customer and checks what they show
 * or send: the card form's number check and expiry formatting, paging through the intro, the card
 * list, and the save icon in the restaurant detail dialog. Each test builds its activity with
 * setup(). It then waits with idleUntil for asynchronous work to land before it asserts. The card
 * tests read the customer's stored cards back as JSON through customer(ANN_TOKEN).
 */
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** The rules the added UI classes carry, through the screens that use them. */
public class UiRulesTest extends AppTestBase {

	/**
	 * Returns the first of Ann's cards whose last_four matches, or null when none does, so
	 * idleUntil can poll it until the saved card appears.
	 */
	private static JSONObject annsCard(String lastFour) throws Exception {
		JSONArray cards = customer(ANN_TOKEN).getJSONArray("credit_cards");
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
		View keypad = activity.getWindow().getDecorView();
		// One digit off from 5555555555554444, which the test enters next and expects to be saved,
		// so the complete number must raise the invalid-card error.
		tapKeys(keypad, "5555555555554445");
		assertTrue(error.isShown());
		assertEquals(activity.getString(R.string.error_invalid_card_no), error.getText().toString());

		// The last digit mended, the number gives way to the expiry, where 4 becomes month 04.
		tapKey(keypad, "-1");
		tapKey(keypad, "4");
		// A lone 4 becomes month 04 and 30 the year, so the field reads 04/30 and the stored card
		// later holds expiration_month 4 and expiration_year 2030.
		tapKeys(keypad, "430");
		assertEquals("04/30", text(activity, R.id.expiration));
		// No submit button is tapped; the test relies on the form sending the card once these last
		// fields are filled.
		tapKeys(keypad, "123" + "10001");

		// The card is saved asynchronously, so the main looper is idled until it shows up among
		// Ann's cards.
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

		// Starting at 1 taps Next getCount()-1 times: with 4 pages, three taps go from page 0 to
		// page 3, after which the intro must already be hidden.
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
		// Adds a second card, so the list must hold two rows: this one ending 5454 and Ann's
		// existing 4242.
		asCustomer(ANN_TOKEN, "POST", "/v0/credit_cards", "is_default=false&tokenized_cards_csv=balanced,btok_MasterCard_5454_11_2031_x");
		Activity activity = Robolectric.buildActivity(CreditCardManagementActivity.class).setup().get();

		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.user_credit_card_items);
		idleUntil(() -> rows.getChildCount() == 2);
		Set<String> shown = new TreeSet<>();
		for (int row = 0; row < 2; row++) {
			String lastFour = text(rows.getChildAt(row), R.id.creditcardlistitem_lastfour);
			// Keeps only the last four characters, since the row's text can carry more than the
			// digits.
			shown.add(lastFour.substring(lastFour.length() - 4));
		}
		// The TreeSet makes the row order irrelevant.
		assertEquals(new TreeSet<>(Arrays.asList("4242", "5454")), shown);
	}

	@Test
	public void theNearDialogShowsTheSaveIconOfAnUnsavedRestaurant() {
		signInAsAnn();
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		Intent intent = new Intent(context(), RestaurantDisplayActivity.class).putExtra("SHOW_DETAILS_DIALOG", true);
		Activity activity = Robolectric.buildActivity(RestaurantDisplayActivity.class, intent).setup().get();
		// Reported again after setup, so the location also reaches what the activity registered
		// while it started.
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);

		// A non-empty address shows that the restaurant's details have loaded into the dialog.
		idleUntil(() -> dialogView(activity) != null && dialogView(activity).findViewById(R.id.restaurant_address) != null
				&& ((TextView) dialogView(activity).findViewById(R.id.restaurant_address)).length() > 0);
		ImageView notSaved = (ImageView) dialogView(activity).findViewById(R.id.restaurant_bookmark_off);
		// Both the image alpha and the view alpha are checked, since either one could hide the
		// icon.
		assertEquals(255, notSaved.getImageAlpha());
		assertEquals(1f, notSaved.getAlpha(), 0f);
		assertEquals(0f, dialogView(activity).findViewById(R.id.restaurant_bookmark_on).getAlpha(), 0f);
	}

	/**
	 * Gives null until the detail fragment is attached, which the wait condition above allows for.
	 */
	private static View dialogView(Activity activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof RestaurantDetailDialogFragment) {
				return fragment.getView();
			}
		}
		return null;
	}
}
