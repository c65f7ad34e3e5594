/*
 * Exercises the actions of ReservationDetailActivity, the live table screen: tip, guests, invites,
 * card, cancel or leave, and a fellow diner's page. Most tests open a walk-in table for the
 * ANN_TOKEN customer through the app's own NetworkCalls and open the screen with openTable. They
 * tap through it with tap, which settles the looper after each click, then read the server's copy
 * of the reservation through reservation() or myPayment() until it matches. Screens started for a
 * result, such as the tip keypad and the confirm dialog, are built or answered by hand, and their
 * result is fed back with receiveResult.
 */
package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldabex.android.data.Reservation;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ReservationCreditCardSwitchOperation;
import com.beldabex.android.dataops.ReservationTipUpdateOperation;
import com.beldabex.android.fragments.ReservationDetailFragment;
import com.beldabex.android.fragments.ReservationInvitePickerFragment;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.ui.views.SearchBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** What a diner does with the actions of the live table screen. */
public class TableActionJobsTest extends AppTestBase {

	// ------------------------------------------------------------ tip

	@Test
	public void choosingAPresetTipIsKeptByTheServerAndShown() throws Exception {
		int table = annOpensTableAt(101);
		ReservationDetailActivity activity = openTable(table);

		// Opening the tip action shows its options; tip_value_1 is the preset the server stores as
		// 0.15 and the action shows as 15%.
		tap(activity, R.id.reservation_action_tip);
		tap(activity, R.id.tip_value_1);

		// The double read from the server's JSON is compared with ==, so the wait ends only on
		// exactly 0.15.
		idleUntil(() -> myPayment(table).getDouble("tip_percent") == 0.15);
		assertEquals("15%", tipShown(activity));
	}

	@Test
	public void typingAnotherPercentOrAnAmountSetsThatTip() throws Exception {
		int table = annOpensTableAt(101);
		ReservationDetailActivity activity = openTable(table);

		// The "other" option takes whole percents: the keys 2 and 5 give 0.25.
		typeTip(activity, R.id.tip_value_other, "25");
		idleUntil(() -> myPayment(table).getDouble("tip_percent") == 0.25);
		assertEquals("25%", tipShown(activity));

		// The amount option reads the keys as cents, so 1250 becomes 12.50; the server then drops
		// tip_percent and keeps a fixed tip_amount, shown as $12.50.
		typeTip(activity, R.id.tip_value_amount, "1250");
		idleUntil(() -> !myPayment(table).has("tip_percent") && myPayment(table).getDouble("tip_amount") == 12.5);
		assertEquals("$12.50", tipShown(activity));
	}

	@Test
	public void aTipTheKeypadRefusesOrTheUserDropsIsNotSent() throws Exception {
		int table = annOpensTableAt(101);
		ReservationDetailActivity activity = openTable(table);

		// A third percent digit is refused: 1, 2, 5 gives 12%, never 125%.
		typeTip(activity, R.id.tip_value_other, "125");
		// The existing 12% is what the back press below must leave untouched.
		idleUntil(() -> myPayment(table).getDouble("tip_percent") == 0.12);

		// Leaving the keypad with back keeps the tip as it was.
		tap(activity, R.id.reservation_action_tip);
		tap(activity, R.id.tip_value_other);
		// Done by hand instead of through typeTip, so that back is pressed on the keypad where
		// typeTip would tap Done.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<TipSelectActivity> keypad = Robolectric.buildActivity(TipSelectActivity.class, picker).setup();
		tapKey(keypad.get().findViewById(android.R.id.content), "3");
		keypad.get().onBackPressed();
		// Whatever result code and intent the keypad set on back are handed to the table screen,
		// as the system would deliver them.
		shadowOf(activity).receiveResult(picker, shadowOf(keypad.get()).getResultCode(), shadowOf(keypad.get()).getResultIntent());
		settle();
		// No tip update may be queued, and both the server and the label must still hold the 12%
		// from before.
		assertFalse(OperationDispatch.hasOperationInstance(ReservationTipUpdateOperation.class));
		assertEquals(0.12, myPayment(table).getDouble("tip_percent"), 0.0001);
		assertEquals("12%", tipShown(activity));
	}

	// ------------------------------------------------------------ guests

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addingAndRemovingAGuestChangesTheTable() throws Exception {
		// A second customer joins the ANN_TOKEN table on the server before the screen opens, so it
		// starts as a party of 2 paid for by one.
		String calToken = signUp("2125550177", "Cal Diaz");
		int table = walkIn(ANN_TOKEN, 101);
		asCustomer(calToken, "POST", "/v0/reservations/" + table + "/join", null);
		signInAsAnn();
		ReservationDetailActivity activity = openTable(table);
		tap(activity, R.id.reservation_action_diners);
		// At 1 of 2 the remove control is hidden; it shows at 2 of 3 and hides again once the
		// removal brings the count back to 1.
		assertFalse(activity.findViewById(R.id.GuestRemove).isShown());
		// At rest the row reads the count once, in its sentence; the count beside it shows only
		// while it pulses.
		assertEquals("Paying for 1 of 2", text(activity, R.id.PayingFor));
		TextView pulse = (TextView) activity.findViewById(R.id.PayingForAnimate);
		// The pulsing count is read through its alpha: 0 at rest, and 255 right after the add tap.
		assertEquals(0, Color.alpha(pulse.getCurrentTextColor()));

		activity.findViewById(R.id.GuestAdd).performClick();
		assertEquals(255, Color.alpha(pulse.getCurrentTextColor()));
		// The add goes to the server; once party_size reaches 3, settle lets the screen redraw
		// before its text and colours are read.
		idleUntil(() -> reservation(ANN_TOKEN, table).getInt("party_size") == 3);
		settle();
		assertEquals("Paying for 2 of 3", text(activity, R.id.PayingFor));
		assertEquals(0, Color.alpha(pulse.getCurrentTextColor()));
		assertEquals("2", text(activity, R.id.PayingForAnimate));
		assertTrue(activity.findViewById(R.id.GuestRemove).isShown());
		// The sentence and the remove control must not overlap; onScreen builds each rectangle
		// from window coordinates.
		assertFalse(Rect.intersects(onScreen(activity.findViewById(R.id.PayingFor)), onScreen(activity.findViewById(R.id.GuestRemove))));

		tap(activity, R.id.GuestRemove);
		idleUntil(() -> reservation(ANN_TOKEN, table).getInt("party_size") == 2);
		assertEquals("1", text(activity, R.id.PayingForAnimate));
		assertFalse(activity.findViewById(R.id.GuestRemove).isShown());
	}

	// ------------------------------------------------------------ invites

	@Test
	public void invitingAContactSeatsThemAndUninvitingTakesThemOff() throws Exception {
		// Registers PhoneBook under the contacts authority for this test, so the picker lists its
		// four fixed rows.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		int table = annOpensTableAt(101);
		ReservationDetailActivity activity = openTable(table);

		tap(activity, R.id.reservation_action_diners);
		tap(activity, R.id.reservation_action_diners_invite_header);
		// A number still being typed shows as a row that can't be ticked yet.
		EditText search = ((SearchBar) activity.findViewById(R.id.search_parse_contact)).getEditText();
		// Digits are appended one at a time, as typing would; "212555" shows as 212-555 in a row
		// that can't be clicked.
		for (char digit : "212555".toCharArray()) {
			search.append(String.valueOf(digit));
		}
		ListView typed = picker(activity).vSearchList;
		View typing = typed.getAdapter().getView(0, null, typed);
		assertEquals("212-555", text(typing, R.id.tv_name));
		assertFalse(typing.isClickable());
		// Clearing the search brings back the contact list before one contact is ticked.
		search.setText("");
		pickContactsAndInvite(activity, 1);

		// The invite shows up as a second customer in the fragment's reservation; the new diner's
		// row comes first in the diners list and shows the formatted number, not a name.
		runUntil(() -> fragment(activity).getReservation().customers.size() == 2);
		settle();
		ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.reservation_action_diners_list)).getChildAt(0);
		assertEquals("(212) 555-0188", text(row, R.id.Name));
		// Index 1 in the server's customers is the invited contact, flagged as floated; tapping
		// its row opens the float explainer.
		assertTrue(diners(table).getJSONObject(1).getBoolean("is_floated"));
		row.performClick();
		assertEquals(FloatExplainerDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The removal waits a few seconds for an undo before it is sent.
		row.findViewById(R.id.DeleteSelector).performClick();
		runUntil(() -> diners(table).length() == 1);
	}

	@Test
	public void coveringMoreFriendsThanTheLimitInvitesTheRestAndSaysSo() throws Exception {
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		int table = annOpensTableAt(101);
		ReservationDetailActivity activity = openTable(table);

		tap(activity, R.id.reservation_action_diners);
		tap(activity, R.id.reservation_action_diners_invite_header);
		// Four contacts are picked against a limit of three. The first three become customers, 4
		// with the host, and the fourth, the 2125550186 contact, stays a pending invite.
		pickContactsAndInvite(activity, 4);

		// The screen states the limit in its dialog fragment tagged "dialog".
		runUntil(() -> activity.getDialogManager().isShowing());
		View dialog = activity.getFragmentManager().findFragmentByTag("dialog").getView();
		assertEquals("You can cover at most 3 friends.", text(dialog, R.id.text_message));
		JSONObject served = reservation(ANN_TOKEN, table);
		assertEquals(4, served.getJSONArray("customers").length());
		assertEquals("2125550186", served.getJSONArray("pending_invites").getJSONObject(0).getString("recipient_phone_number"));
	}

	// ------------------------------------------------------------ card

	@Test
	public void payingWithAnotherCardSwitchesTheTablesCard() throws Exception {
		signInAsAnn();
		// A second, non-default card is added on the server first, so the card list has a 5454 row
		// to pick.
		asCustomer(ANN_TOKEN, "POST", "/v0/credit_cards", "is_default=false&tokenized_cards_csv=balanced,btok_MasterCard_5454_11_2031_x");
		int table = annOpensTableAt(101);
		ReservationDetailActivity activity = openTable(table);

		tap(activity, R.id.creditCardTypeAction);
		cardRow((ViewGroup) activity.findViewById(R.id.user_credit_card_items), "5454").performClick();
		settle();

		// The switch reaches the server asynchronously, so the payment's card is awaited before
		// the label is checked; the label puts an asterisk before the last four.
		idleUntil(() -> "5454".equals(myPayment(table).getJSONObject("credit_card").getString("last_four")));
		assertEquals("*5454", actionLabel(activity, R.id.creditCardTypeAction));
	}

	@Test
	public void aCardAddedInlinePaysForTheMeal() throws Exception {
		int table = annOpensTableAt(101);
		ReservationDetailActivity activity = openTable(table);

		tap(activity, R.id.creditCardTypeAction);
		tap(activity, R.id.creditCardHeader);
		// The four fields of the inline form are filled directly, and no submit tap follows.
		View form = activity.findViewById(R.id.addCreditCardForm);
		((TextView) form.findViewById(R.id.card_num)).setText("5555555555554444");
		((TextView) form.findViewById(R.id.expiration)).setText("11/31");
		((TextView) form.findViewById(R.id.security_code)).setText("123");
		((TextView) form.findViewById(R.id.zip_code)).setText("10003");

		// Waits both for the label and for no card switch operation to be queued, so the server
		// has the switch before it is read back.
		runUntil(() -> "*4444".equals(actionLabel(activity, R.id.creditCardTypeAction))
				&& !OperationDispatch.hasOperationInstance(ReservationCreditCardSwitchOperation.class));
		// The new card became the default; the table keeps it even when the old one is the default again.
		asCustomer(ANN_TOKEN, "PUT", "/v0/credit_cards/9001", "is_default=true");
		assertEquals("4444", myPayment(table).getJSONObject("credit_card").getString("last_four"));
	}

	// ------------------------------------------------------------ cancel or leave

	@Test
	public void cancellingYourTableCancelsItOnTheServer() throws Exception {
		int table = annOpensTableAt(101);
		ReservationDetailActivity activity = openTable(table);

		confirmCancelOrLeave(activity, "Cancel");

		// The screen finishes once the server has the table cancelled.
		idleUntil(() -> "cancelled".equals(reservation(ANN_TOKEN, table).getString("state")));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingATableYouJoinedTakesYouOffIt() throws Exception {
		String calToken = signUp("2125550177", "Cal Diaz");
		int table = walkIn(calToken, 101);
		signInAsAnn();
		// The ANN_TOKEN customer joins the other customer's table through the app's own join call
		// before opening it.
		NetworkCalls.reservationJoin(context(), table, NetworkCalls.userGetInfo(context()).customer);
		ReservationDetailActivity activity = openTable(table);

		confirmCancelOrLeave(activity, "Leave");

		// Leaving removes only the one who leaves: the table is back to one customer and stays
		// requested.
		idleUntil(() -> reservation(calToken, table).getJSONArray("customers").length() == 1);
		assertEquals("requested", reservation(calToken, table).getString("state"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onceSeatedOnlyADinerWhoJoinedMayStillLeave() throws Exception {
		String calToken = signUp("2125550177", "Cal Diaz");
		int mine = walkIn(ANN_TOKEN, 101);
		int cals = walkIn(calToken, 102);
		asCustomer(ANN_TOKEN, "POST", "/v0/reservations/" + cals + "/join", null);
		// Both tables are moved to seated. The host's own table then shows no action, while the
		// table joined as a guest still offers Leave.
		restaurantMovesTable(mine, "seated");
		restaurantMovesTable(cals, "seated");
		signInAsAnn();

		assertEquals(View.GONE, cancelOrLeave(openTable(mine)).getVisibility());
		TextView leave = cancelOrLeave(openTable(cals));
		assertEquals(View.VISIBLE, leave.getVisibility());
		assertEquals("Leave", leave.getText().toString());
	}

	// ------------------------------------------------------------ a fellow diner

	@Test
	public void tappingAFellowDinerOpensTheirPage() throws Exception {
		String calToken = signUp("2125550177", "Cal Diaz");
		int table = annOpensTableAt(101);
		// The join response lists the host first and the joiner at index 1; the user page must
		// receive that id.
		int calId = asCustomer(calToken, "POST", "/v0/reservations/" + table + "/join", null).getJSONArray("customers").getJSONObject(1).getInt("id");
		ReservationDetailActivity activity = openTable(table);

		tap(activity, R.id.reservation_action_diners);
		ViewGroup diners = (ViewGroup) activity.findViewById(R.id.reservation_action_diners_list);
		// In the diners drawer the first row is the fellow diner, not the signed-in host.
		diners.getChildAt(0).performClick();

		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(calId, page.getIntExtra("EXTRA_USER_ID", -1));
		UserActivity user = Robolectric.buildActivity(UserActivity.class, page).setup().get();
		assertEquals("Cal Diaz", text(user, R.id.user_name));
		// The empty view turns visible only later, so it is awaited.
		idleUntil(() -> user.findViewById(R.id.fragment_user_empty).getVisibility() == View.VISIBLE);
	}

	// ------------------------------------------------------------ helpers

	/** The phone's contacts, as the contacts provider hands out their numbers. */
	public static class PhoneBook extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query gets the same four phone rows, whatever its uri, projection or
			// selection; the numbers are written in four different formats.
			MatrixCursor phones = new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.STARRED});
			phones.addRow(new Object[] {"7", "Dee Park", "+1 (212) 555-0188", Phone.TYPE_MOBILE, 0});
			phones.addRow(new Object[] {"8", "Eve Ng", "212-555-0184", Phone.TYPE_HOME, 0});
			phones.addRow(new Object[] {"9", "Fay Orr", "212 555 0185", Phone.TYPE_WORK, 0});
			phones.addRow(new Object[] {"10", "Gus Poe", "(212) 555-0186", Phone.TYPE_MOBILE, 0});
			return phones;
		}
	}

	/** Ann, signed in, opens a walk-in table at the restaurant as the app's create call does. */
	private static int annOpensTableAt(int restaurantId) throws Exception {
		// Signs in first, because the create call uses the customer that userGetInfo returns; the
		// method returns the new reservation's id.
		signInAsAnn();
		User user = NetworkCalls.userGetInfo(context());
		Reservation reservation = NetworkCalls.reservationCreateAtRestaurant(context(), restaurantId, user.customer);
		return reservation.identifier;
	}

	private static ReservationDetailActivity openTable(int reservationId) {
		ReservationDetailActivity activity = Robolectric.buildActivity(ReservationDetailActivity.class, tableIntent(reservationId)).setup().get();
		// Waits until the fragment has both the reservation and the user, then settles so the
		// actions are laid out before any tap.
		idleUntil(() -> fragment(activity).getReservation() != null && fragment(activity).getUser() != null);
		settle();
		return activity;
	}

	private static ReservationDetailFragment fragment(ReservationDetailActivity activity) {
		// The table screen keeps its main fragment under "BASE_FRAGMENT_TAG".
		return (ReservationDetailFragment) activity.getFragmentManager().findFragmentByTag("BASE_FRAGMENT_TAG");
	}

	private static Rect onScreen(View view) {
		// getLocationInWindow fills [x, y]; a 100 by 40 view at (20, 300) gives Rect(20, 300, 120,
		// 340).
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/** Picks the tip option, types on the keypad it opens, taps Done and hands the keypad's result back. */
	private static void typeTip(ReservationDetailActivity activity, int option, String keys) {
		tap(activity, R.id.reservation_action_tip);
		tap(activity, option);
		// The option starts TipSelectActivity for a result; the same intent builds the keypad and
		// later carries its result back.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		TipSelectActivity keypad = Robolectric.buildActivity(TipSelectActivity.class, picker).setup().get();
		tapKeys(keypad.findViewById(android.R.id.content), keys);
		// Done sets the keypad's result, whose code and intent are then handed back as the system
		// would.
		keypad.findViewById(R.id.value_prompt_done).performClick();
		shadowOf(activity).receiveResult(picker, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
		settle();
	}

	/** Ticks the first contacts the diners drawer's picker lists, and taps Invite. */
	private static void pickContactsAndInvite(ReservationDetailActivity activity, int count) {
		ReservationInvitePickerFragment picker = picker(activity);
		// Waits until the adapter holds at least count rows, then ticks them in list order by
		// clicking the views the adapter builds.
		idleUntil(() -> picker.vList.getAdapter() != null && picker.vList.getAdapter().getCount() >= count);
		for (int i = 0; i < count; i++) {
			picker.vList.getAdapter().getView(i, null, picker.vList.getWrappedList()).performClick();
		}
		activity.findViewById(R.id.btn_invite).performClick();
	}

	/** The diners drawer's contact picker. */
	private static ReservationInvitePickerFragment picker(ReservationDetailActivity activity) {
		// The picker lives in the diners drawer's fragment holder.
		return (ReservationInvitePickerFragment) activity.getFragmentManager().findFragmentById(R.id.reservation_action_diners_fragment_holder);
	}

	private static TextView cancelOrLeave(Activity activity) {
		// Cancel or Leave is the first view among the action bar's actions.
		return (TextView) ((ViewGroup) activity.findViewById(R.id.actionbar_actions)).getChildAt(0);
	}

	/** Taps the action bar's Cancel or Leave and confirms it on the dialog that opens. */
	private static void confirmCancelOrLeave(ReservationDetailActivity activity, String label) {
		TextView action = cancelOrLeave(activity);
		assertEquals(label, action.getText().toString());
		action.performClick();
		// Peeks at the started intent without taking it, and answers the confirm dialog with
		// RESULT_OK, as if confirmed.
		Intent dialog = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(FullScreenDialogActivity.class.getName(), dialog.getComponent().getClassName());
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent());
		settle();
	}

	private static String actionLabel(Activity activity, int actionId) {
		return text(activity.findViewById(actionId), R.id.reservationActionLabel);
	}

	private static String tipShown(Activity activity) {
		View tip = activity.findViewById(R.id.reservation_action_tip);
		return text(tip, R.id.reservationActionIconText);
	}

	private static JSONArray diners(int table) throws Exception {
		return reservation(ANN_TOKEN, table).getJSONArray("customers");
	}

	private static JSONObject myPayment(int table) throws Exception {
		// Idles first, so queued work reaches the server before its copy of the bill's payment is
		// read.
		idle();
		return reservation(ANN_TOKEN, table).getJSONObject("bill").getJSONObject("payment");
	}
}
