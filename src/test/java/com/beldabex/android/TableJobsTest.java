/*
 * Follows a table from the restaurant screen: Dine Here, starting or joining a table from the list
 * or from a link, adding a missing card, and the live table screen as the server moves the meal
 * on. Every screen is built through build(), which records its controller so closeScreens can
 * destroy it after the test. Server-side changes go through restaurantMovesTable and asCustomer.
 * waitForRefresh then lets the screen's user refresh run again so the change shows.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldabex.android.dataops.UserRefreshOperation;
import com.beldabex.android.network.NetworkCalls;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Dine here, open or join a table, and follow the live meal. */
public class TableJobsTest extends AppTestBase {

	/** The screens a test opens, closed after it so that their loaders don't answer in the next test. */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	private static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		screens.add(controller);
		return controller;
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) {
			// Destroys the screens in the order they were built, then empties the shared list.
			screen.destroy();
		}
		screens.clear();
	}

	/** Opens the restaurant screen at restaurant 101, signed in as Ann, and waits for its detail part. */
	private View atJuniperKitchen() {
		signInAsAnn();
		return atJuniperKitchenSignedIn();
	}

	private View atJuniperKitchenSignedIn() {
		// The location is set at restaurant 101 both before the screen is built and again once it
		// is running.
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		final RestaurantDisplayActivity activity = build(RestaurantDisplayActivity.class, new Intent(context(), RestaurantDisplayActivity.class)).setup().get();
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		// The wait ends when the fragment tagged "REST" shows either Dine Here or the tables list;
		// a test whose customer already has a table there finds the list without tapping Dine
		// Here.
		idleUntil(() -> {
			Fragment f = activity.getFragmentManager().findFragmentByTag("REST");
			return f != null && f.getView() != null && (f.getView().findViewById(R.id.restaurant_detail_dine_here).isShown()
					|| f.getView().findViewById(R.id.restaurant_detail_reservation_list_container).isShown());
		});
		return activity.getFragmentManager().findFragmentByTag("REST").getView();
	}

	/** Taps Dine Here and waits for the list of tables. */
	private ListView dineHere(View detail) {
		detail.findViewById(R.id.restaurant_detail_dine_here).performClick();
		final ListView list = (ListView) detail.findViewById(android.R.id.list);
		// The list is ready once its adapter holds a row; the first row is the "Start a new table"
		// entry the tests check.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Taps the row shown at the index of rows(list), as the user taps it. */
	private static void tapRow(ListView list, int index) {
		// index counts shown children while position counts adapter items; with the first visible
		// position at 2, index 1 is item 3.
		int position = list.getFirstVisiblePosition() + index;
		list.performItemClick(list.getChildAt(index), position, list.getItemIdAtPosition(position));
	}

	/** Waits for the card form and types a card, expiry, code and zip on its keypad, as the user does. */
	private static void typeCardOnceShown(Activity screen) {
		runUntil(() -> screen.findViewById(R.id.card_info_layout).isShown());
		// Always types the same card, expiry, code and zip, so the tests can check last four 1881
		// on the server.
		typeCard(screen, "4012888888881881", "1230", "123", "10003");
	}

	private static String tableState(int id) throws Exception {
		return reservation(ANN_TOKEN, id).getString("state");
	}

	/** The names on the rows of the tables list, as the user reads them. */
	private static List<String> rows(ListView list) {
		// Measures and lays out the list at 480 by 1600 so that it creates its child views before
		// they are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
			// A row without a tv_name view is itself a TextView, and its own text is used.
			names.add(name != null ? name.getText().toString() : ((TextView) list.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private static ReservationDetailActivity openTable(Intent intent) {
		ReservationDetailActivity activity = build(ReservationDetailActivity.class, intent).setup().get();
		// The table screen counts as open once its started message shows.
		idleUntil(() -> activity.findViewById(R.id.reservation_message_started).isShown());
		return activity;
	}

	/**
	 * Lets ten seconds pass, so the screen's user refresh runs again. Its throttle reads the wall
	 * clock, which the looper's clock doesn't move, so its last call is set back by as much.
	 */
	private static void waitForRefresh() throws Exception {
		// Moves the throttle's last call ten seconds back on the wall clock, then advances the
		// looper's clock by the same ten seconds so delayed work runs.
		ReflectionHelpers.setStaticField(UserRefreshOperation.class, "lastCall", System.currentTimeMillis() - 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@Test
	public void dineHereShowsTheRestaurantsTables() throws Exception {
		// Another customer opens a table at 101 first; it is listed under the owner's first name
		// and last initial.
		walkIn(signUp("2125550177", "Cal Diaz"), 101);
		View detail = atJuniperKitchen();
		ListView list = dineHere(detail);
		assertTrue(detail.findViewById(R.id.restaurant_detail_reservation_list_container).isShown());
		runUntil(() -> rows(list).contains("Cal D."));
		// The "Start a new table" row comes before any open table.
		assertEquals("Start a new table", rows(list).get(0));
	}

	@Test
	public void dineHereAsksForACardOrAboutATableElsewhereFirst() throws Exception {
		String cal = signUp("2125550177", "Cal Diaz");
		// This customer signs in with no card on file, so Dine Here first starts the card screen,
		// whose header names the restaurant.
		signInAs(cal, "any");
		View detail = atJuniperKitchenSignedIn();
		Activity screen = (Activity) detail.getContext();
		detail.findViewById(R.id.restaurant_detail_dine_here).performClick();
		Intent card = nextStarted(DineHereCreditCardActivity.class);
		assertEquals("You are checked in at Juniper Kitchen.", card.getStringExtra("EXTRA_HEADER_TEXT"));
		Activity cardScreen = build(DineHereCreditCardActivity.class, card).setup().get();
		typeCardOnceShown(cardScreen);
		runUntil(() -> cardScreen.isFinishing());
		assertEquals("1881", customer(cal).getJSONObject("default_credit_card").getString("last_four"));
		// The card screen's own result is handed back to the restaurant screen, which then shows
		// the tables list.
		shadowOf(screen).receiveResult(card, shadowOf(cardScreen).getResultCode(), shadowOf(cardScreen).getResultIntent());
		runUntil(() -> detail.findViewById(R.id.restaurant_detail_reservation_list_container).isShown());

		// The data cache is emptied before the ANN_TOKEN customer takes over.
		NetworkCalls.getDataCache().clear();
		// A table at restaurant 102 makes Dine Here at 101 warn about a table still open
		// elsewhere.
		walkIn(ANN_TOKEN, 102);
		View annAt101 = atJuniperKitchen();
		screen = (Activity) annAt101.getContext();
		View dineHere = annAt101.findViewById(R.id.restaurant_detail_dine_here);
		dineHere.performClick();
		Intent warning = nextStarted(FullScreenDialogActivity.class);
		assertEquals("You still have an open table at Copper Pot.", warning.getStringExtra("BODY"));
		// Cancelling the warning keeps Dine Here on screen; answering the second warning with
		// RESULT_OK goes on and hides it.
		shadowOf(screen).receiveResult(warning, Activity.RESULT_CANCELED, null);
		assertTrue(dineHere.isShown());
		dineHere.performClick();
		shadowOf(screen).receiveResult(nextStarted(FullScreenDialogActivity.class), Activity.RESULT_OK, null);
		runUntil(() -> !dineHere.isShown());
	}

	@Test
	public void startANewTable() throws Exception {
		View detail = atJuniperKitchen();
		ListView list = dineHere(detail);
		assertEquals("Start a new table", rows(list).get(0));
		assertTrue(detail.findViewById(R.id.restaurant_detail_empty_text).isShown());
		tapRow(list, 0);
		// Tapping the first row creates the table and opens it; the server stores it as requested
		// and created by customer id 1.
		int id = nextStarted(ReservationDetailActivity.class).getIntExtra("RESERVATION_ID", -1);
		assertEquals("requested", tableState(id));
		assertEquals(1, reservation(ANN_TOKEN, id).getJSONObject("created_by").getInt("id"));
	}

	@Test
	public void joinATableFromTheList() throws Exception {
		int id = walkIn(signUp("2125550177", "Cal Diaz"), 101);
		ListView list = dineHere(atJuniperKitchen());
		runUntil(() -> rows(list).contains("Cal D."));
		// lastIndexOf finds the row among the shown children; tapping another customer's table
		// joins it, which makes the party 2.
		tapRow(list, rows(list).lastIndexOf("Cal D."));
		assertEquals(id, nextStarted(ReservationDetailActivity.class).getIntExtra("RESERVATION_ID", -1));
		assertEquals(2, reservation(ANN_TOKEN, id).getInt("party_size"));
	}

	@Test
	public void tappingYourOwnTableOpensItWithoutJoining() throws Exception {
		signInAsAnn();
		int mine = walkIn(ANN_TOKEN, 101);
		ListView list = (ListView) atJuniperKitchen().findViewById(android.R.id.list);
		// The customer already has a table at 101, so the list is read without tapping Dine Here.
		runUntil(() -> rows(list).contains("Your table"));
		tapRow(list, rows(list).lastIndexOf("Your table"));
		Intent table = nextStarted(ReservationDetailActivity.class);
		assertEquals(mine, table.getIntExtra("RESERVATION_ID", -1));
		// The default is true, so the check fails when the extra is missing as well as when it is
		// true.
		assertFalse(table.getBooleanExtra("JUST_JOINED_OR_CREATED", true));
	}

	@Test
	public void aTableWhoseBillCameMeanwhileIsNotJoined() throws Exception {
		String cal = signUp("2125550177", "Cal Diaz");
		int closing = walkIn(cal, 101);
		View detail = atJuniperKitchen();
		ListView list = dineHere(detail);
		runUntil(() -> rows(list).contains("Cal D."));
		// The bill is submitted after the list has loaded, so the list still offers the table. The
		// join is then refused with an error, and the party stays at 1.
		restaurantMovesTable(closing, "bill_submitted&amount=50");
		tapRow(list, rows(list).lastIndexOf("Cal D."));
		TextView error = ((Activity) detail.getContext()).findViewById(R.id.pwcErrorMessage);
		runUntil(() -> "The table could not be joined.".equals(error.getText().toString()));
		assertEquals(1, reservation(cal, closing).getInt("party_size"));
	}

	@Test
	public void joinATableFromItsLink() throws Exception {
		int id = walkIn(signUp("2125550177", "Cal Diaz"), 101);
		signInAsAnn();
		// The app that opens the link has its user, as after its first screen (off the main thread, as it loads it).
		Thread load = new Thread(() -> NetworkCalls.getDataCache().forceUserInfoReload(context()));
		load.start();
		load.join();
		// The reservation id is the link's last path segment. Only create() runs on the director
		// and the card check, and each still starts the next screen.
		build(DeepLinkDirector.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.linkhub.example/join/" + id))).create();
		Intent join = nextStarted(JoinReservationCreditCardCheckActivity.class);
		assertEquals(id, join.getIntExtra("RESERVATION_ID", -1));
		build(JoinReservationCreditCardCheckActivity.class, join).create().start();
		ReservationDetailActivity table = build(ReservationDetailActivity.class, nextStarted(ReservationDetailActivity.class)).setup().get();
		runUntil(() -> table.findViewById(R.id.reservation_message_started).isShown());
		assertEquals(2, reservation(ANN_TOKEN, id).getInt("party_size"));
	}

	@Test
	public void aDinerWithoutACardAddsOneBeforeTheLinkJoinsHer() throws Exception {
		signInAsAnn();
		int id = walkIn(ANN_TOKEN, 101);
		String cal = signUp("2125550177", "Cal Diaz");
		signInAs(cal, "any");
		Intent link = new Intent(context(), JoinReservationCreditCardCheckActivity.class).putExtra("RESERVATION_ID", id);
		// The check screen opens directly with the reservation id; the card form is filled first,
		// and the join is awaited after it.
		Activity check = build(JoinReservationCreditCardCheckActivity.class, link).setup().get();
		typeCardOnceShown(check);
		nextStarted(ReservationDetailActivity.class);
		runUntil(() -> reservation(cal, id).getInt("party_size") == 2);
		assertEquals("1881", customer(cal).getJSONObject("default_credit_card").getString("last_four"));
	}

	@Test
	public void theTableScreenFollowsTheMeal() throws Exception {
		signInAsAnn();
		int id = walkIn(ANN_TOKEN, 101);
		ReservationDetailActivity activity = openTable(tableIntent(id));

		// Each server move is followed by waitForRefresh. The screen then shows the matching
		// message: covered once seated, finished after the bill, and invite friends after
		// finished.
		restaurantMovesTable(id, "seated");
		waitForRefresh();
		runUntil(() -> activity.findViewById(R.id.reservation_message_covered).isShown());

		restaurantMovesTable(id, "bill_submitted&amount=120&tax=10");
		waitForRefresh();
		runUntil(() -> activity.findViewById(R.id.reservation_message_finished).isShown());
		// With an amount of 120 and a tax of 10, the screen shows $141.60 to pay.
		assertEquals("You will pay $141.60.", text(activity.findViewById(R.id.reservation_message_finished), R.id.message_message));

		restaurantMovesTable(id, "finished");
		waitForRefresh();
		runUntil(() -> activity.findViewById(R.id.reservation_action_invite_friends).isShown());
	}

	@Test
	public void creditsComeOffTheBillUpToItsAmount() throws Exception {
		signInAsAnn();
		// Applies the WELCOME10 credit before billing two tables; on the big one, 141.60 less
		// 10.00 leaves 131.60.
		asCustomer(ANN_TOKEN, "POST", "/v0/customers/1/apply_credit", "code=WELCOME10");
		int big = walkIn(ANN_TOKEN, 101);
		int small = walkIn(ANN_TOKEN, 104);
		restaurantMovesTable(big, "bill_submitted&amount=120&tax=10");
		restaurantMovesTable(small, "bill_submitted&amount=5");

		assertEquals("You will pay $131.60. $10.00 of credit applied.", finishedMessage(big));
		// On the small bill the credit covers the whole 5.90, so $0.00 is left to pay.
		assertEquals("You will pay $0.00. $5.90 of your credit applied, and some is left for next time.", finishedMessage(small));
	}

	private static String finishedMessage(int table) {
		// Built through build(), so the screen is destroyed after the test; the finished message
		// is returned once it shows.
		ReservationDetailActivity activity = build(ReservationDetailActivity.class, tableIntent(table)).setup().get();
		View finished = activity.findViewById(R.id.reservation_message_finished);
		runUntil(() -> finished.isShown());
		return text(finished, R.id.message_message);
	}

	@Test
	public void aTableCancelledElsewhereClosesItsScreen() throws Exception {
		signInAsAnn();
		int id = walkIn(ANN_TOKEN, 101);
		ReservationDetailActivity activity = openTable(tableIntent(id));
		// The table is cancelled on the server, not on the screen; after the refresh the screen
		// finishes.
		asCustomer(ANN_TOKEN, "POST", "/v0/reservations/" + id + "/cancel", "");
		waitForRefresh();
		runUntil(() -> activity.isFinishing());
	}

	@Test
	public void aTableLeftElsewhereClosesItsScreen() throws Exception {
		String calToken = signUp("2125550177", "Cal Diaz");
		int cals = walkIn(calToken, 101);
		asCustomer(ANN_TOKEN, "POST", "/v0/reservations/" + cals + "/join", null);
		signInAsAnn();
		ReservationDetailActivity activity = openTable(tableIntent(cals));
		// The customer leaves through the server, not the screen; the refresh has to notice it and
		// close the screen.
		asCustomer(ANN_TOKEN, "POST", "/v0/reservations/" + cals + "/leave", "");
		waitForRefresh();
		runUntil(() -> activity.isFinishing());
	}

	@Test
	public void tellTheServerYouAreSeated() throws Exception {
		signInAsAnn();
		int id = walkIn(ANN_TOKEN, 101);
		ReservationDetailActivity activity = openTable(tableIntent(id));
		// The started message's button reports being seated. The covered message shows at once,
		// and the server's state only reaches told_server later.
		activity.findViewById(R.id.reservation_message_started).findViewById(R.id.message_button).performClick();
		assertTrue(activity.findViewById(R.id.reservation_message_covered).isShown());
		idleUntil(() -> "told_server".equals(tableState(id)));
	}
}

