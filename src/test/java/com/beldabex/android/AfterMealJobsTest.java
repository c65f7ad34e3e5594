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
import com.beldabex.android.dataops.UserSupressableOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.network.NetworkDataCache;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;

import com.segment.analytics.Analytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** J28 rating a finished meal, J29 meal history, J30 sharing the referral link. */
public class AfterMealJobsTest extends AppTestBase {

	@Before
	public void startAsANewProcess() throws Exception {
		freshProcess();
	}

	@Test
	public void aFinishedMealOpensTheRatingReceiptWhoseRatingsAndZagatOptInAreKept() throws Exception {
		signInAsAnn();
		finishedMealAt101();
		// Any of the app's screens coming to the foreground checks for a pending review.
		Robolectric.buildActivity(ShareActivity.class).setup();

		ZagatRatingReceiptActivity receipt = Robolectric.buildActivity(ZagatRatingReceiptActivity.class,
				nextStarted(ZagatRatingReceiptActivity.class)).setup().get();
		assertEquals("Juniper Kitchen", text(receipt, R.id.textview_restaurant_name));
		rate(receipt, R.id.picker_food, 3);
		rate(receipt, R.id.picker_decor, 1);
		rate(receipt, R.id.picker_service, 2);
		ShadowLog.clear();
		receipt.findViewById(R.id.btn_submit).performClick();
		idleUntil(() -> receipt.findViewById(R.id.btn_ok) != null);
		// The ratings were tracked under their own names.
		assertTrue(logged("service_rating = 2"));
		assertTrue(logged("decor_rating = 1"));

		receipt.findViewById(R.id.btn_ok).performClick();
		idleUntil(() -> annGet("/v0/users").getJSONObject("customer").getJSONObject("preferences").getBoolean("zagat_email_opt_in"));
		assertTrue(receipt.isFinishing());
		assertEquals(0, new JSONArray(annCall("GET", "/v0/customers/1/pending_reviews", null)).length());
	}

	@Test
	public void skippingTheRatingClosesTheReceiptAndTheServerKeepsTheSkip() throws Exception {
		signInAsAnn();
		finishedMealAt101();
		Robolectric.buildActivity(ShareActivity.class).setup();
		ZagatRatingReceiptActivity receipt = Robolectric.buildActivity(ZagatRatingReceiptActivity.class,
				nextStarted(ZagatRatingReceiptActivity.class)).setup().get();

		ArrayList<View> skip = new ArrayList<View>();
		receipt.findViewById(R.id.action_bar).findViewsWithText(skip, receipt.getString(R.string.action_skip), View.FIND_VIEWS_WITH_TEXT);
		skip.get(0).performClick();
		assertTrue(receipt.isFinishing());
		idleUntil(() -> new JSONArray(annCall("GET", "/v0/customers/1/pending_reviews", null)).length() == 0);
	}

	@Test
	public void aRatingTheServerRefusesShowsTheErrorAndKeepsTheReceiptOpen() throws Exception {
		signInAsAnn();
		finishedMealAt101();
		Robolectric.buildActivity(ShareActivity.class).setup();
		ZagatRatingReceiptActivity receipt = Robolectric.buildActivity(ZagatRatingReceiptActivity.class,
				nextStarted(ZagatRatingReceiptActivity.class)).setup().get();
		// The review was skipped meanwhile (on another device).
		int review = new JSONArray(annCall("GET", "/v0/customers/1/pending_reviews", null)).getJSONObject(0).getInt("id");
		annCall("POST", "/v0/customers/1/reviews/" + review + "/skip", "");

		rate(receipt, R.id.picker_food, 0);
		rate(receipt, R.id.picker_decor, 0);
		rate(receipt, R.id.picker_service, 0);
		receipt.findViewById(R.id.btn_submit).performClick();
		idleUntil(() -> text(receipt, R.id.btn_submit).equals(receipt.getString(R.string.lbl_bill_notif_submit)));
		assertFalse(receipt.isFinishing());
	}

	@Test
	public void theMealHistoryLoadsItsNextPageWhenScrolledToTheEnd() throws Exception {
		signInAsAnn();
		for (int i = 0; i < 21; i++) {
			finishedMealAt101();
		}
		ReservationHistoryListActivity history = Robolectric.buildActivity(ReservationHistoryListActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.reservation_history_list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 20);
		list.setSelection(19);
		idleUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 21);
	}

	@Test
	public void theMealHistoryListsPastMealsAndOpensOneWithItsDinersAndBill() throws Exception {
		signInAsAnn();
		finishedMealAt101();
		int second = finishedMealAt101();
		ReservationHistoryListActivity history = Robolectric.buildActivity(ReservationHistoryListActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.reservation_history_list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
		View row = list.getChildAt(0);
		assertEquals("Juniper Kitchen", ((TextView) row.findViewById(R.id.reservationParty)).getText().toString());

		row.performClick();
		Intent detailIntent = nextStarted(ReservationHistoryDetailActivity.class);
		assertEquals(second, detailIntent.getIntExtra("RESERVATION_ID", -1));
		ReservationHistoryDetailActivity detail = Robolectric.buildActivity(ReservationHistoryDetailActivity.class, detailIntent).setup().get();
		assertEquals("Juniper Kitchen", text(detail, R.id.reservationParty));
		assertEquals("You", ((TextView) detail.findViewById(R.id.reservation_action_diners_list_stub).findViewById(R.id.Name)).getText().toString());
		assertEquals("$141.60", text(detail, R.id.reservationBillTotalTextView));
		assertTrue(text(detail, R.id.reservationCC).endsWith("4242"));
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
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));

		share.findViewById(R.id.btn_share_sms).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("sms_body").endsWith(" " + link));
		share.findViewById(R.id.btn_share_email).performClick();
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertTrue(Uri.decode(email.getDataString()).endsWith(" " + link));

		share.findViewById(R.id.txt_share_link).performClick();
		ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	// ------------------------------------------------------------ helpers

	/** The app's own static state starts as in a new process (Robolectric keeps it between tests). */
	static void freshProcess() throws Exception {
		setStatic(AbstractBaseActivity.class, "sVisibleActivityCount", 0);
		setStatic(ZagatRatingReceiptActivity.class, "sIsShowing", false);
		setStatic(OperationDispatch.class, "sSelf", null);
		setStatic(SettingsHelper.class, "sSelf", null);
		UserSupressableOperation.resetSuppressCount();
		setStatic(TrackingUtils.class, "sCurrentIdentity", null);
		setStatic(NetworkCalls.class, "dataCache", new NetworkDataCache());
		// The analytics client's worker would still use the last test's application.
		Field analytics = Analytics.class.getDeclaredField("singleton");
		analytics.setAccessible(true);
		Analytics last = (Analytics) analytics.get(null);
		if (last != null) {
			analytics.set(null, null);
			last.shutdown();
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Ann's walk-in at 101, seated, billed and closed by the restaurant. */
	private static int finishedMealAt101() throws Exception {
		int id = new JSONObject(annCall("POST", "/v0/walkins", "merchant_id=101")).getInt("id");
		http("POST", "/stub/reservations/" + id + "/state", "state=seated");
		http("POST", "/stub/reservations/" + id + "/state", "state=bill_submitted&amount=120&tax=10");
		http("POST", "/stub/reservations/" + id + "/state", "state=finished");
		return id;
	}

	/** The next activity the app started of this type (others started meanwhile are passed over). */
	static Intent nextStarted(Class<? extends Activity> type) {
		Intent[] found = new Intent[1];
		idleUntil(() -> {
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void installAppFor(Intent intent) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.messages";
		app.activityInfo.name = "Compose";
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, app);
	}

	private static void rate(Activity activity, int pickerId, int rating) {
		ViewGroup ratings = (ViewGroup) activity.findViewById(pickerId).findViewById(R.id.llRatingsContainer);
		ratings.getChildAt(rating).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean logged(String line) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingUtils")) {
			if (item.msg.equals(line)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject annGet(String path) throws Exception {
		return new JSONObject(annCall("GET", path, null));
	}

	/** Calls the stand-in's v0 routes as Ann's app does (her OAuth token names her). */
	static String annCall(String method, String path, String formBody) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + ANN_TOKEN + "\"");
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
		return body.toString("UTF-8");
	}
}
