/*
 * Drives RestaurantDisplayActivity under Robolectric at fixed coordinates. It checks which
 * restaurant the screen decides the user is at, the list of others, search, details, saving, and
 * the details dialog that a link opens. Most tests go through openAt, which signs in, marks the
 * onboarding screens seen and checks that the launcher intent leads to this screen. openAt then
 * calls open, which polls until the REST fragment shows a name. List checks read the sticky list's
 * wrapped ListView after forcing a measure and layout. Saving is always confirmed on the server
 * through savedOnServer, not by the UI alone.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.beldabex.android.fragments.RestaurantListFragment;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.ui.views.SearchBar;
import com.beldabex.android.utils.SettingsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The restaurant you are at, the others nearby, their details, saving one, the "near" dialog. */
public class RestaurantJobsTest extends AppTestBase {

	/** At restaurant 104, Saffron House, about a kilometre from 101. */
	private static final double AT_104_LATITUDE = 40.7425, AT_104_LONGITUDE = -73.9823;
	/** In the service region, some 740 m from the closest restaurant, 101. */
	private static final double NEAR_101_LATITUDE = 40.7330, NEAR_101_LONGITUDE = -73.9990;

	@Test
	public void atARestaurantTheScreenShowsItAndListsTheOthersNearestFirst() {
		// At 101 itself the status is the certain wording. The list holds the other four, ordered
		// by distance from here.
		RestaurantDisplayActivity activity = openAt(AT_101_LATITUDE, AT_101_LONGITUDE);

		assertEquals("Juniper Kitchen", text(restaurantView(activity), R.id.restaurant_name));
		assertEquals("I'm at this restaurant", status(activity));
		idleUntil(() -> !otherRestaurants(activity).isEmpty());
		assertEquals(Arrays.asList("Copper Pot", "Lantern Bar", "Saffron House", "Harbor Oyster Room"), otherRestaurants(activity));
	}

	@Test
	public void fartherThanThreeHundredMetresTheClosestRestaurantIsOnlyThoughtToBeWhereYouAre() {
		RestaurantDisplayActivity activity = openAt(NEAR_101_LATITUDE, NEAR_101_LONGITUDE);

		assertEquals("Juniper Kitchen", text(restaurantView(activity), R.id.restaurant_name));
		assertEquals("I think I'm at this restaurant", status(activity));
	}

	@Test
	public void movingFartherThanFiftyMetresReloadsTheListForTheNewPlace() {
		RestaurantDisplayActivity activity = openAt(AT_101_LATITUDE, AT_101_LONGITUDE);
		idleUntil(() -> !otherRestaurants(activity).isEmpty());

		// The new fix is about a kilometre away, past the reload distance, so the list is rebuilt
		// around it and Saffron House, 104, comes first. The restaurant shown stays Juniper
		// Kitchen, so a move alone does not change it.
		moveTo(AT_104_LATITUDE, AT_104_LONGITUDE);

		idleUntil(() -> otherRestaurants(activity).get(0).equals("Saffron House"));
		assertEquals("Juniper Kitchen", text(restaurantView(activity), R.id.restaurant_name));
	}

	@Test
	public void outsideTheServiceRegionTheOutOfCityViewShows() {
		signInAsAnn();
		// These coordinates lie outside the service region, so the out-of-city view shows and no
		// REST fragment exists. The location is set before and after setup, as open does.
		moveTo(42.3601, -71.0589);
		RestaurantDisplayActivity activity = Robolectric.buildActivity(RestaurantDisplayActivity.class).setup().get();
		moveTo(42.3601, -71.0589);

		idleUntil(() -> activity.findViewById(R.id.pwcOutside).isShown());
		assertNull(restaurantView(activity));
	}

	@Test
	public void withNoLocationForSixSecondsTheScreenAsksForItAndAFixThenShowsTheRestaurant() {
		signInAsAnn();
		RestaurantDisplayActivity activity = Robolectric.buildActivity(RestaurantDisplayActivity.class).setup().get();
		// With no fix, the prompt appears only after six seconds, so idling for seven passes that
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertTrue(activity.findViewById(R.id.pwcEnableLocation).isShown());

		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);

		// A fix hides the prompt at once, before the restaurant finishes loading.
		assertFalse(activity.findViewById(R.id.pwcEnableLocation).isShown());
		idleUntil(() -> restaurantView(activity) != null && restaurantView(activity).findViewById(R.id.restaurant_name).isShown());
		assertEquals("Juniper Kitchen", text(restaurantView(activity), R.id.restaurant_name));
	}

	@Test
	public void searchingTheListAndTappingARowShowsThatRestaurant() {
		RestaurantDisplayActivity activity = openTheListAt101();

		// The lowercase "pot" matches "Copper Pot", so matching ignores case. Tapping that row
		// makes Copper Pot the restaurant shown, and Juniper Kitchen moves into the list.
		search(activity, "pot");
		assertEquals(Arrays.asList("Copper Pot"), otherRestaurants(activity));
		tapRow(activity, 0);
		settle();

		idleUntil(() -> text(restaurantView(activity), R.id.restaurant_name).equals("Copper Pot"));
		assertTrue(otherRestaurants(activity).contains("Juniper Kitchen"));
	}

	@Test
	public void searchMatchesTheCategoryTooAndSaysWhenNothingMatches() {
		RestaurantDisplayActivity activity = openTheListAt101();

		// SEAFOOD matches Harbor Oyster Room by its category, not its name. A query that matches
		// nothing empties the list and shows rest_list_search_empty.
		search(activity, "SEAFOOD");
		assertEquals(Arrays.asList("Harbor Oyster Room"), otherRestaurants(activity));
		assertFalse(activity.findViewById(R.id.rest_list_search_empty).isShown());

		search(activity, "sushi");
		assertEquals(Arrays.asList(), otherRestaurants(activity));
		assertTrue(activity.findViewById(R.id.rest_list_search_empty).isShown());
	}

	@Test
	public void theDetailsShowHoursAndPriceAndOpenTheDialerAndTheMap() {
		View detail = restaurantView(openAt(AT_101_LATITUDE, AT_101_LONGITUDE));

		assertTrue(detail.findViewById(R.id.restaurant_hours).isShown());
		assertFalse(text(detail, R.id.restaurant_hours).isEmpty());
		assertEquals("12 E 16th St, New York, NY 10003", text(detail, R.id.restaurant_address));
		ViewGroup price = (ViewGroup) detail.findViewById(R.id.restaurant_price);
		// The price view holds one TextView per price step, and the steps coloured c_primary are
		// counted. Restaurant 101 has two.
		int lit = 0;
		for (int i = 0; i < price.getChildCount(); i++) {
			lit += ((TextView) price.getChildAt(i)).getCurrentTextColor() == context().getColor(R.color.c_primary) ? 1 : 0;
		}
		assertEquals(2, lit);

		// The call row starts ACTION_DIAL, not a call, with the number as digits only. The
		// distance row opens a geo URI that starts with 101's coordinates.
		detail.findViewById(R.id.restaurant_call_wrapper).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:2125550190", dial.getDataString());

		detail.findViewById(R.id.restaurant_distance_wrapper).performClick();
		Intent map = nextStarted();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:40.7368,-73.9917"));
	}

	@Test
	public void savingAndUnsavingTheRestaurantIsKeptByTheServer() throws Exception {
		View detail = restaurantView(openAt(AT_101_LATITUDE, AT_101_LONGITUDE));

		// Each tap flips the saved state. The label is checked only after the server agrees, so it
		// must match the final state.
		detail.findViewById(R.id.restaurant_save_wrapper).performClick();
		idleUntil(() -> savedOnServer(101));
		assertEquals("SAVED", text(detail, R.id.restaurant_save_text));

		detail.findViewById(R.id.restaurant_save_wrapper).performClick();
		idleUntil(() -> !savedOnServer(101));
		assertEquals("SAVE", text(detail, R.id.restaurant_save_text));
	}

	@Test
	public void theHeartOfARowInTheListSavesAndUnsavesThatRestaurant() throws Exception {
		RestaurantDisplayActivity activity = openTheListAt101();
		search(activity, "pot");
		assertEquals(Arrays.asList("Copper Pot"), otherRestaurants(activity));
		// With the filter leaving one row, child 0 is Copper Pot, 102. The same row view is reused
		// for both taps.
		View row = ((StickyListHeadersListView) activity.findViewById(R.id.rest_list_list)).getWrappedList().getChildAt(0);

		row.findViewById(R.id.restaurant_bookmark_particle_canvas_wrapper).performClick();
		idleUntil(() -> savedOnServer(102));
		settle();
		// The filled heart's alpha carries the state: 1 when saved, 0 when not.
		assertEquals(1f, row.findViewById(R.id.restaurant_bookmark_on).getAlpha(), 0f);

		row.findViewById(R.id.restaurant_bookmark_particle_canvas_wrapper).performClick();
		idleUntil(() -> !savedOnServer(102));
		assertEquals(0f, row.findViewById(R.id.restaurant_bookmark_on).getAlpha(), 0f);
	}

	@Test
	public void theNearLinkShowsTheDetailsDialogWhichSavesTheRestaurant() throws Exception {
		signInAsAnn();
		// The link to 103 with the save action starts an intent. The screen is opened with that
		// intent at 101's coordinates, and the link wins over location: Lantern Bar shows and is
		// recorded as the last seen restaurant.
		DeepLinkDirector.linkToMerchant(context(), 103, true, "save");
		RestaurantDisplayActivity activity = open(nextStarted(), AT_101_LATITUDE, AT_101_LONGITUDE);

		assertEquals("Lantern Bar", text(restaurantView(activity), R.id.restaurant_name));
		assertEquals(103, NetworkCalls.getDataCache().getLastSeenRestaurant());
		// The dialog saves the restaurant from the link without any tap, as the server poll below
		// confirms.
		idleUntil(() -> dialog(activity) != null && dialog(activity).getView() != null);
		assertEquals("Lantern Bar", text(dialog(activity).getView(), R.id.dialog_title));
		settle();
		idleUntil(() -> savedOnServer(103));

		// Done dismisses the dialog, so nothing remains under the dialog tag.
		dialog(activity).getView().findViewById(R.id.restaurant_detail_done_button).performClick();
		settle();
		assertNull(dialog(activity));
	}

	@Test
	public void whenTheRestaurantsCannotBeLoadedTheListSaysNoData() {
		signInAsAnn();
		// With the server stopped, the list fragment is hosted alone in a bare Activity. Its empty
		// text reads "No data" once the load fails.
		server.stop();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, RestaurantListFragment.newInstance(101)).commitNow();
		idleUntil(() -> "No data".equals(text(host, R.id.rest_list_empty_text)));
	}

	// ------------------------------------------------------------ helpers

	/**
	 * Ann, signed in and past the onboarding screens, opens the app from the launcher at the
	 * location and waits for the restaurant screen to show the restaurant she is at.
	 */
	private static RestaurantDisplayActivity openAt(double latitude, double longitude) {
		signInAsAnn();
		SettingsHelper settings = SettingsHelper.getInstance(context());
		// These marks skip the onboarding screens, so the launcher intent leads to
		// RestaurantDisplayActivity, as the assert below checks.
		settings.markCreditCardAddScreenSeen();
		settings.markInvitationOfferSeen();
		settings.markFloatExplainerSeen();
		Intent display = openTheApp();
		assertEquals(RestaurantDisplayActivity.class.getName(), display.getComponent().getClassName());
		return open(display, latitude, longitude);
	}

	/** Opens the app at restaurant 101 and taps the list of the others open. */
	private static RestaurantDisplayActivity openTheListAt101() {
		RestaurantDisplayActivity activity = openAt(AT_101_LATITUDE, AT_101_LONGITUDE);
		idleUntil(() -> !otherRestaurants(activity).isEmpty());
		// Clicking the list header opens the list of the other restaurants.
		activity.findViewById(R.id.list_header).performClick();
		settle();
		return activity;
	}

	/** Starts the screen with the intent at the location and waits for the restaurant it shows. */
	private static RestaurantDisplayActivity open(Intent intent, double latitude, double longitude) {
		moveTo(latitude, longitude);
		RestaurantDisplayActivity activity = Robolectric.buildActivity(RestaurantDisplayActivity.class, intent).setup().get();
		moveTo(latitude, longitude);
		// A missing REST fragment or a hidden name both mean the restaurant has not loaded, so the
		// poll checks both.
		idleUntil(() -> restaurantView(activity) != null && restaurantView(activity).findViewById(R.id.restaurant_name).isShown());
		return activity;
	}

	private static View restaurantView(RestaurantDisplayActivity activity) {
		// REST tags the restaurant-details fragment. The result is null while no fragment exists,
		// as outside the service region.
		Fragment fragment = activity.getFragmentManager().findFragmentByTag("REST");
		return fragment == null ? null : fragment.getView();
	}

	/** The line under the restaurant that says whether you are at it. */
	private static String status(RestaurantDisplayActivity activity) {
		TextSwitcher status = (TextSwitcher) restaurantView(activity).findViewById(R.id.restaurant_detail_user_status);
		// A TextSwitcher holds two TextViews, and getCurrentView is the one on screen.
		return ((TextView) status.getCurrentView()).getText().toString();
	}

	/** The names on the rows of the other restaurants' list, as the user reads them. */
	private static List<String> otherRestaurants(RestaurantDisplayActivity activity) {
		StickyListHeadersListView sticky = (StickyListHeadersListView) activity.findViewById(R.id.rest_list_list);
		ListView list = sticky.getWrappedList();
		// A ListView creates its rows only during layout. It is laid out 480 by 3000 so every row
		// in these tests fits; a shorter height would drop the rows past the bottom.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.restaurant_name);
			// Children without restaurant_name are skipped, so only restaurant rows are named.
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private static void search(RestaurantDisplayActivity activity, String query) {
		((SearchBar) activity.findViewById(R.id.rest_list_search)).getEditText().setText(query);
		// idle lets the filter run before the list is read.
		idle();
	}

	private static void tapRow(RestaurantDisplayActivity activity, int position) {
		ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.rest_list_list)).getWrappedList();
		// performItemClick goes through the list's item click listener as a tap does, passing the
		// adapter's position and id.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	private static Fragment dialog(RestaurantDisplayActivity activity) {
		// The details dialog fragment is tagged "dialog". The result is null once it is dismissed.
		return activity.getFragmentManager().findFragmentByTag("dialog");
	}

	/** Whether the server keeps the restaurant among Ann's saved ones, as her phone reads it. */
	private static boolean savedOnServer(int restaurantId) throws Exception {
		// The merchant is read as the signed-in customer, so the saved flag is that customer's.
		return asCustomer(ANN_TOKEN, "GET", "/v0/merchants/" + restaurantId, null).getBoolean("saved");
	}
}
