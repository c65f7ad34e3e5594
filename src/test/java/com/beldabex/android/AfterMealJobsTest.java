package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.ZagatReviewCheckPendingOperation;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/** Rating a finished meal, the meal history, and sharing the referral link. */
public class AfterMealJobsTest extends AppTestBase {

	@Test
	public void aFinishedMealOpensTheRatingReceiptWhoseRatingsAndZagatOptInAreKept() throws Exception {
		// The controller is returned, not just the activity, so the test can recreate the screen
		// later as a turned phone would.
		ActivityController<ZagatRatingReceiptActivity> screen = receiptOfAFinishedMeal();
		ZagatRatingReceiptActivity receipt = screen.get();
		assertEquals("Juniper Kitchen", text(receipt, R.id.textview_restaurant_name));
		// Submit, not yet shown, does nothing before all three are rated.
		receipt.findViewById(R.id.btn_submit).performClick();
		// rate clicks the child at that index in the picker's ratings row; the tracked lines below
		// show that index n is logged as rating n.
		rate(receipt, R.id.picker_food, 3);
		rate(receipt, R.id.picker_decor, 1);
		rate(receipt, R.id.picker_service, 2);
		// Cleared here so logged() can only match lines written by this submit.
		ShadowLog.clear();
		receipt.findViewById(R.id.btn_submit).performClick();
		// The submit goes to the server on a worker thread; the opt-in with btn_ok only appears
		// once it returns.
		idleUntil(() -> receipt.findViewById(R.id.btn_ok) != null);
		// The ratings were tracked under their own names.
		assertTrue(logged("service_rating = 2"));
		assertTrue(logged("decor_rating = 1"));

		// The phone is turned while the opt-in shows.
		ZagatRatingReceiptActivity turned = screen.recreate().get();
		turned.findViewById(R.id.btn_ok).performClick();
		// Polls the server, not the screen, until the opt-in is stored in Ann's preferences.
		idleUntil(() -> customer(ANN_TOKEN).getJSONObject("preferences").getBoolean("zagat_email_opt_in"));
		assertTrue(turned.isFinishing());
		// No pending reviews left proves the ratings reached the server.
		assertEquals(0, new JSONArray(http(ANN_TOKEN, "GET", "/v0/customers/1/pending_reviews", null)).length());
	}

	@Test
	public void aTurnedScreenKeepsTheSessionSourceThatTheReceiptReports() throws Exception {
		signInAsAnn();
		finishedMealAt101();
		// As tapping a push does before any screen starts.
		AbstractBaseActivity.setSessionSource(AbstractBaseActivity.SessionSource.PUSH_NOTIFICATION);
		ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class).setup();
		// nextStarted(Class) waits for the receipt's intent and drops any other intents started
		// before it.
		assertEquals("push_notification", nextStarted(ZagatRatingReceiptActivity.class).getStringExtra("source"));
		share.recreate();
		// After the rotation the screen checks for a pending review again; waiting until that
		// operation is gone, then idling, lets any receipt it starts be posted.
		idleUntil(() -> !OperationDispatch.hasOperationInstance(ZagatReviewCheckPendingOperation.class));
		idle();
		// Drains every started intent; any receipt started again must still carry the session
		// source set before the first screen.
		for (Intent started; (started = nextStarted()) != null; ) {
			if (started.getComponent().getClassName().equals(ZagatRatingReceiptActivity.class.getName())) {
				assertEquals("push_notification", started.getStringExtra("source"));
			}
		}
	}

	@Test
	public void skippingTheRatingClosesTheReceiptAndTheServerKeepsTheSkip() throws Exception {
		ZagatRatingReceiptActivity receipt = receiptOfAFinishedMeal().get();

		ArrayList<View> skip = new ArrayList<View>();
		// The skip action is found by its label inside the action bar, and the first match is
		// tapped.
		receipt.findViewById(R.id.action_bar).findViewsWithText(skip, receipt.getString(R.string.action_skip), View.FIND_VIEWS_WITH_TEXT);
		skip.get(0).performClick();
		assertTrue(receipt.isFinishing());
		// The skip is sent after the screen finishes, so the test polls the server until no review
		// is pending.
		idleUntil(() -> new JSONArray(http(ANN_TOKEN, "GET", "/v0/customers/1/pending_reviews", null)).length() == 0);
	}

	@Test
	public void aRatingTheServerRefusesShowsTheErrorAndKeepsTheReceiptOpen() throws Exception {
		ZagatRatingReceiptActivity receipt = receiptOfAFinishedMeal().get();
		// The review was skipped meanwhile (on another device).
		int review = new JSONArray(http(ANN_TOKEN, "GET", "/v0/customers/1/pending_reviews", null)).getJSONObject(0).getInt("id");
		http(ANN_TOKEN, "POST", "/v0/customers/1/reviews/" + review + "/skip", "");

		// Index 0 is the first choice in each picker, so all three ratings are given.
		rate(receipt, R.id.picker_food, 0);
		rate(receipt, R.id.picker_decor, 0);
		rate(receipt, R.id.picker_service, 0);
		receipt.findViewById(R.id.btn_submit).performClick();
		// The submit button's label coming back marks the end of the failed request.
		idleUntil(() -> text(receipt, R.id.btn_submit).equals(receipt.getString(R.string.lbl_bill_notif_submit)));
		assertFalse(receipt.isFinishing());
	}

	@Test
	public void theMealHistoryLoadsItsNextPageWhenScrolledToTheEnd() throws Exception {
		signInAsAnn();
		// 21 meals is one more than the 20 the first page shows, so a second page exists.
		for (int i = 0; i < 21; i++) {
			finishedMealAt101();
		}
		ReservationHistoryListActivity history = Robolectric.buildActivity(ReservationHistoryListActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.reservation_history_list);
		// The footer views are taken off the count so that only meal rows are counted.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 20);
		// Selecting row 19, the last of the 20, scrolls to the end and makes the list ask for its
		// next page.
		list.setSelection(19);
		idleUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 21);
	}

	@Test
	public void theMealHistoryListsPastMealsAndOpensOneWithItsDinersAndBill() throws Exception {
		signInAsAnn();
		finishedMealAt101();
		// The newer meal's id is kept: the first row must open it, so the list shows the newest
		// meal first.
		int second = finishedMealAt101();
		ReservationHistoryListActivity history = Robolectric.buildActivity(ReservationHistoryListActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.reservation_history_list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
		View row = list.getChildAt(0);
		assertEquals("Juniper Kitchen", text(row, R.id.reservationParty));

		row.performClick();
		Intent detailIntent = nextStarted(ReservationHistoryDetailActivity.class);
		assertEquals(second, detailIntent.getIntExtra("RESERVATION_ID", -1));
		ReservationHistoryDetailActivity detail = Robolectric.buildActivity(ReservationHistoryDetailActivity.class, detailIntent).setup().get();
		assertEquals("Juniper Kitchen", text(detail, R.id.reservationParty));
		assertEquals("You", text(detail.findViewById(R.id.reservation_action_diners_list_stub), R.id.Name));
		assertEquals("$141.60", text(detail, R.id.reservationBillTotalTextView));
		assertTrue(text(detail, R.id.reservationCC).endsWith("4242"));
	}

	@Test
	public void aFellowDinersPageListsOnlyTheMealsSharedWithThem() throws Exception {
		signInAsAnn();
		// Cal joins Ann's table; Ann opened it, so Cal is the second of its customers.
		String calToken = signUp("2125550177", "Cal Diaz");
		int shared = walkIn(ANN_TOKEN, 101);
		int calId = asCustomer(calToken, "POST", "/v0/reservations/" + shared + "/join", null).getJSONArray("customers").getJSONObject(1).getInt("id");
		finished(shared);
		// 20 newer meals push the shared meal, now the oldest, onto the history's second page.
		for (int i = 0; i < 20; i++) {
			finishedMealAt101();
		}

		// The shared meal is on the history's second page, which the page loads after the first.
		UserActivity cals = pageOf(calId);
		idleUntil(() -> mealsListed(cals) == 1);
		// Customer 2 shares none of Ann's meals, so their page shows the empty text.
		UserActivity never = pageOf(2);
		assertEquals(0, mealsListed(never));
		TextView empty = (TextView) never.findViewById(R.id.fragment_user_empty);
		assertTrue(empty.isShown());
		// The empty text starts below the diner's header, not over their name.
		settle();
		View header = never.findViewById(R.id.user_header_stub);
		// The top plus the top padding is where the empty text's first line begins.
		assertTrue(empty.getTop() + empty.getTotalPaddingTop() > header.getBottom());
	}

	@Test
	public void aPastMealThatIsNotInTheCachedHistoryIsLoadedFromTheServer() throws Exception {
		signInAsAnn();
		int meal = finishedMealAt101();
		ReservationHistoryDetailActivity detail = Robolectric.buildActivity(ReservationHistoryDetailActivity.class,
				new Intent(context(), ReservationHistoryDetailActivity.class).putExtra("RESERVATION_ID", meal)).setup().get();
		idleUntil(() -> text(detail, R.id.reservationParty).equals("Juniper Kitchen"));
		assertEquals("$141.60", text(detail, R.id.reservationBillTotalTextView));
	}

	@Test
	public void sharingTheReferralLinkSendsItToTheChosenAppAndTheClipboard() throws Exception {
		signInAsAnn();
		// The phone has an SMS app and an e-mail app.
		installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")));
		installAppFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:test@test.com?subject=test&body=test")));
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent(context(), ShareActivity.class)
				.putExtra("source", "account")).setup().get();
		idleUntil(() -> text(share, R.id.txt_share_link).contains("/r/"));
		String link = text(share, R.id.txt_share_link);
		assertTrue(link.startsWith("http://127.0.0.1:" + PORT + "/r/"));

		share.findViewById(R.id.btn_share_more).performClick();
		Intent sent = nextStarted();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text ends with a space and then the link.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));

		share.findViewById(R.id.btn_share_sms).performClick();
		String sms = nextStarted().getStringExtra("sms_body");
		assertTrue(sms.endsWith(" " + link));
		// The first and last index of the link match, so the SMS body holds it once.
		assertEquals(sms.indexOf(link), sms.lastIndexOf(link));
		share.findViewById(R.id.btn_share_email).performClick();
		Intent email = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		// The mailto data is URL-encoded, so it is decoded before the suffix check.
		assertTrue(Uri.decode(email.getDataString()).endsWith(" " + link));

		// Tapping the link text copies the link to the clipboard.
		share.findViewById(R.id.txt_share_link).performClick();
		ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	// ------------------------------------------------------------ helpers

	/** Ann finishes a meal at 101, and one of the app's screens opens its rating receipt. */
	private static ActivityController<ZagatRatingReceiptActivity> receiptOfAFinishedMeal() throws Exception {
		signInAsAnn();
		finishedMealAt101();
		// Any of the app's screens coming to the foreground checks for a pending review.
		Robolectric.buildActivity(ShareActivity.class).setup();
		return Robolectric.buildActivity(ZagatRatingReceiptActivity.class, nextStarted(ZagatRatingReceiptActivity.class)).setup();
	}

	/** Ann's walk-in at 101, seated, billed and closed by the restaurant. */
	private static int finishedMealAt101() throws Exception {
		return finished(walkIn(ANN_TOKEN, 101));
	}

	private static int finished(int id) {
		// The order matters: seated, then billed with amount and tax in the same form body, then
		// finished.
		restaurantMovesTable(id, "seated");
		restaurantMovesTable(id, "bill_submitted&amount=120&tax=10");
		restaurantMovesTable(id, "finished");
		return id;
	}

	/** Opens a fellow diner's page, as tapping them at a table does, once it has loaded. */
	private static UserActivity pageOf(int customerId) {
		UserActivity page = Robolectric.buildActivity(UserActivity.class, new Intent(context(), UserActivity.class)
				.putExtra("EXTRA_USER_ID", customerId)).setup().get();
		// The list's adapter only exists once the page has loaded, so callers can count rows
		// straight away.
		idleUntil(() -> ((ListView) page.findViewById(R.id.fragment_user_list_view)).getAdapter() != null);
		return page;
	}

	private static int mealsListed(UserActivity page) {
		ListView list = (ListView) page.findViewById(R.id.fragment_user_list_view);
		// The header and footer views are not meals, so they are taken off the count.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void installAppFor(Intent intent) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.messages";
		app.activityInfo.name = "Compose";
		// Robolectric's package manager then resolves the intent to this entry.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, app);
	}

	private static void rate(Activity activity, int pickerId, int rating) {
		ViewGroup ratings = (ViewGroup) activity.findViewById(pickerId).findViewById(R.id.llRatingsContainer);
		// The rating is used as a child index, so it must lie within the container's children.
		ratings.getChildAt(rating).performClick();
	}

	private static boolean logged(String line) {
		// Only lines under the TrackingUtils tag are searched, and only an exact match counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingUtils")) {
			if (item.msg.equals(line)) {
				return true;
			}
		}
		return false;
	}
}
