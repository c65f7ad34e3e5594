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

import android.support.v4.content.LocalBroadcastManager;

import com.beldabex.android.dataops.UserRefreshOperation;
import com.beldabex.android.dataops.UserSupressableOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.ui.ValidatingCCLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs J16-J21: dine here, open or join a table, and follow the live meal. */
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
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
		final RestaurantDisplayActivity activity = build(RestaurantDisplayActivity.class, new Intent(context(), RestaurantDisplayActivity.class)).setup().get();
		moveTo(AT_101_LATITUDE, AT_101_LONGITUDE);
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
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Taps the row shown at the index of rows(list), as the user taps it. */
	private static void tapRow(ListView list, int index) {
		int position = list.getFirstVisiblePosition() + index;
		list.performItemClick(list.getChildAt(index), position, list.getItemIdAtPosition(position));
	}

	/** Like idleUntil, and lets the looper's clock run too, for what the app posts with a delay. */
	private static void runUntil(Callable<Boolean> condition) {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.call();
		});
	}

	/** Waits for the app to start the screen, passing over others it starts on the way. */
	private static Intent started(Class<?> screen) {
		final Intent[] found = new Intent[1];
		Callable<Boolean> look = () -> {
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (next.getComponent().getClassName().equals(screen.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		};
		try {
			if (!look.call()) {
				runUntil(look);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return found[0];
	}

	/** Calls the server as the customer the token names, as that customer's phone would. */
	private static JSONObject as(String token, String method, String path, String formBody) {
		try {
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
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Signs a new customer up through the phone code and returns the token. */
	private static String newDiner(String phone, String name) throws Exception {
		http("POST", "/v0/phone_numbers/" + phone + "/send_confirmation_code", "");
		String code = new JSONObject(http("GET", "/stub/codes/" + phone, null)).getString("code");
		String signup = new JSONObject(http("POST", "/v0/phone_numbers/" + phone + "/redeem_confirmation_code", "code=" + code)).getString("token");
		return new JSONObject(http("POST", "/v0/customers", "password=" + signup + "&name=" + name + "&email_address=" + phone + "@example.com")).getString("key");
	}

	/** Waits for the card form and types a card, expiry, code and zip on its keypad, as the user does. */
	private static void typeCard(Activity screen) {
		ValidatingCCLayout card = (ValidatingCCLayout) screen.findViewById(R.id.card_info_layout);
		runUntil(() -> card.isShown());
		card.getFieldHolder().getChildEdit().requestFocus();
		for (char key : "4012888888881881123012310003".toCharArray()) {
			screen.getWindow().getDecorView().findViewWithTag(String.valueOf(key)).performClick();
			idle();
		}
	}

	private static String tableState(int id) throws Exception {
		return as(ANN_TOKEN, "POST", "/v0/reservations/" + id, "").getString("state");
	}

	/** The names on the rows of the tables list, as the user reads them. */
	private static List<String> rows(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
			names.add(name != null ? name.getText().toString() : ((TextView) list.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private static ReservationDetailActivity openTable(Intent intent) {
		ReservationDetailActivity activity = build(ReservationDetailActivity.class, intent).setup().get();
		idleUntil(() -> activity.findViewById(R.id.reservation_message_started).isShown());
		return activity;
	}

	private static Intent tableIntent(int id) {
		return new Intent(context(), ReservationDetailActivity.class).putExtra("RESERVATION_ID", id).putExtra("RESTAURANT_ID", 101);
	}

	/**
	 * Lets ten seconds pass, so the screen's user refresh runs again. Its throttle reads the wall
	 * clock, which the looper's clock doesn't move, so its last call is set back by as much.
	 */
	private static void waitForRefresh() throws Exception {
		setStatic(UserRefreshOperation.class, "lastCall", System.currentTimeMillis() - 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/**
	 * Besides what AppTestBase forgets: the refresh throttle, the suppression count an earlier
	 * test's unfinished operation leaves, and the local broadcast receivers of earlier tests.
	 */
	@Before
	public void forgetEarlierTests() throws Exception {
		setStatic(UserRefreshOperation.class, "lastCall", 0L);
		UserSupressableOperation.resetSuppressCount();
		setStatic(LocalBroadcastManager.class, "mInstance", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void dineHereShowsTheRestaurantsTables() throws Exception {
		as(newDiner("2125550177", "Cal Diaz"), "POST", "/v0/walkins", "merchant_id=101");
		View detail = atJuniperKitchen();
		ListView list = dineHere(detail);
		assertTrue(detail.findViewById(R.id.restaurant_detail_reservation_list_container).isShown());
		runUntil(() -> rows(list).contains("Cal D."));
		assertEquals("Start a new table", rows(list).get(0));
	}

	@Test
	public void dineHereAsksForACardOrAboutATableElsewhereFirst() throws Exception {
		String cal = newDiner("2125550177", "Cal Diaz");
		AppParams.getParams(context()).setToken(cal);
		AppParams.getParams(context()).setTokenSecret("any");
		View detail = atJuniperKitchenSignedIn();
		Activity screen = (Activity) detail.getContext();
		detail.findViewById(R.id.restaurant_detail_dine_here).performClick();
		Intent card = started(DineHereCreditCardActivity.class);
		assertEquals("You are checked in at Juniper Kitchen.", card.getStringExtra("EXTRA_HEADER_TEXT"));
		Activity cardScreen = build(DineHereCreditCardActivity.class, card).setup().get();
		typeCard(cardScreen);
		runUntil(() -> cardScreen.isFinishing());
		assertEquals("1881", as(cal, "GET", "/v0/users", null).getJSONObject("customer").getJSONObject("default_credit_card").getString("last_four"));
		shadowOf(screen).receiveResult(card, shadowOf(cardScreen).getResultCode(), shadowOf(cardScreen).getResultIntent());
		runUntil(() -> detail.findViewById(R.id.restaurant_detail_reservation_list_container).isShown());

		NetworkCalls.getDataCache().clear();
		as(ANN_TOKEN, "POST", "/v0/walkins", "merchant_id=102");
		View annAt101 = atJuniperKitchen();
		screen = (Activity) annAt101.getContext();
		View dineHere = annAt101.findViewById(R.id.restaurant_detail_dine_here);
		dineHere.performClick();
		Intent warning = started(FullScreenDialogActivity.class);
		assertEquals("You still have an open table at Copper Pot.", warning.getStringExtra("BODY"));
		shadowOf(screen).receiveResult(warning, Activity.RESULT_CANCELED, null);
		assertTrue(dineHere.isShown());
		dineHere.performClick();
		shadowOf(screen).receiveResult(started(FullScreenDialogActivity.class), Activity.RESULT_OK, null);
		runUntil(() -> !dineHere.isShown());
	}

	@Test
	public void startANewTable() throws Exception {
		ListView list = dineHere(atJuniperKitchen());
		assertEquals("Start a new table", rows(list).get(0));
		tapRow(list, 0);
		int id = started(ReservationDetailActivity.class).getIntExtra("RESERVATION_ID", -1);
		assertEquals("requested", tableState(id));
		assertEquals(1, as(ANN_TOKEN, "POST", "/v0/reservations/" + id, "").getJSONObject("created_by").getInt("id"));
	}

	@Test
	public void joinATableFromTheList() throws Exception {
		int id = as(newDiner("2125550177", "Cal Diaz"), "POST", "/v0/walkins", "merchant_id=101").getInt("id");
		ListView list = dineHere(atJuniperKitchen());
		runUntil(() -> rows(list).contains("Cal D."));
		tapRow(list, rows(list).lastIndexOf("Cal D."));
		assertEquals(id, started(ReservationDetailActivity.class).getIntExtra("RESERVATION_ID", -1));
		assertEquals(2, as(ANN_TOKEN, "POST", "/v0/reservations/" + id, "").getInt("party_size"));
	}

	@Test
	public void tappingYourOwnTableOpensItWithoutJoining() throws Exception {
		signInAsAnn();
		int mine = as(ANN_TOKEN, "POST", "/v0/walkins", "merchant_id=101").getInt("id");
		ListView list = (ListView) atJuniperKitchen().findViewById(android.R.id.list);
		runUntil(() -> rows(list).contains("Your table"));
		tapRow(list, rows(list).lastIndexOf("Your table"));
		Intent table = started(ReservationDetailActivity.class);
		assertEquals(mine, table.getIntExtra("RESERVATION_ID", -1));
		assertFalse(table.getBooleanExtra("JUST_JOINED_OR_CREATED", true));
	}

	@Test
	public void aTableWhoseBillCameMeanwhileIsNotJoined() throws Exception {
		String cal = newDiner("2125550177", "Cal Diaz");
		int closing = as(cal, "POST", "/v0/walkins", "merchant_id=101").getInt("id");
		View detail = atJuniperKitchen();
		ListView list = dineHere(detail);
		runUntil(() -> rows(list).contains("Cal D."));
		http("POST", "/stub/reservations/" + closing + "/state", "state=bill_submitted&amount=50");
		tapRow(list, rows(list).lastIndexOf("Cal D."));
		TextView error = ((Activity) detail.getContext()).findViewById(R.id.pwcErrorMessage);
		runUntil(() -> "The table could not be joined.".equals(error.getText().toString()));
		assertEquals(1, as(cal, "POST", "/v0/reservations/" + closing, "").getInt("party_size"));
	}

	@Test
	public void joinATableFromItsLink() throws Exception {
		int id = as(newDiner("2125550177", "Cal Diaz"), "POST", "/v0/walkins", "merchant_id=101").getInt("id");
		signInAsAnn();
		// The app that opens the link has its user, as after its first screen (off the main thread, as it loads it).
		Thread load = new Thread(() -> NetworkCalls.getDataCache().forceUserInfoReload(context()));
		load.start();
		load.join();
		build(DeepLinkDirector.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.linkhub.example/join/" + id))).create();
		Intent join = started(JoinReservationCreditCardCheckActivity.class);
		assertEquals(id, join.getIntExtra("RESERVATION_ID", -1));
		build(JoinReservationCreditCardCheckActivity.class, join).create().start();
		ReservationDetailActivity table = build(ReservationDetailActivity.class, started(ReservationDetailActivity.class)).setup().get();
		runUntil(() -> table.findViewById(R.id.reservation_message_started).isShown());
		assertEquals(2, as(ANN_TOKEN, "POST", "/v0/reservations/" + id, "").getInt("party_size"));
	}

	@Test
	public void aDinerWithoutACardAddsOneBeforeTheLinkJoinsHer() throws Exception {
		signInAsAnn();
		int id = as(ANN_TOKEN, "POST", "/v0/walkins", "merchant_id=101").getInt("id");
		String cal = newDiner("2125550177", "Cal Diaz");
		AppParams.getParams(context()).setToken(cal);
		AppParams.getParams(context()).setTokenSecret("any");
		Intent link = new Intent(context(), JoinReservationCreditCardCheckActivity.class).putExtra("RESERVATION_ID", id);
		Activity check = build(JoinReservationCreditCardCheckActivity.class, link).setup().get();
		typeCard(check);
		started(ReservationDetailActivity.class);
		runUntil(() -> as(cal, "POST", "/v0/reservations/" + id, "").getInt("party_size") == 2);
		assertEquals("1881", as(cal, "GET", "/v0/users", null).getJSONObject("customer").getJSONObject("default_credit_card").getString("last_four"));
	}

	@Test
	public void theTableScreenFollowsTheMeal() throws Exception {
		signInAsAnn();
		int id = as(ANN_TOKEN, "POST", "/v0/walkins", "merchant_id=101").getInt("id");
		ReservationDetailActivity activity = openTable(tableIntent(id));

		http("POST", "/stub/reservations/" + id + "/state", "state=seated");
		waitForRefresh();
		runUntil(() -> activity.findViewById(R.id.reservation_message_covered).isShown());

		http("POST", "/stub/reservations/" + id + "/state", "state=bill_submitted&amount=120&tax=10");
		waitForRefresh();
		runUntil(() -> activity.findViewById(R.id.reservation_message_finished).isShown());
		assertEquals("You will pay $141.60.", ((TextView) activity.findViewById(R.id.reservation_message_finished).findViewById(R.id.message_message)).getText().toString());

		http("POST", "/stub/reservations/" + id + "/state", "state=finished");
		waitForRefresh();
		runUntil(() -> activity.findViewById(R.id.reservation_action_invite_friends).isShown());
	}

	@Test
	public void creditsComeOffTheBillUpToItsAmount() throws Exception {
		signInAsAnn();
		as(ANN_TOKEN, "POST", "/v0/customers/1/apply_credit", "code=WELCOME10");
		int big = as(ANN_TOKEN, "POST", "/v0/walkins", "merchant_id=101").getInt("id");
		int small = as(ANN_TOKEN, "POST", "/v0/walkins", "merchant_id=104").getInt("id");
		http("POST", "/stub/reservations/" + big + "/state", "state=bill_submitted&amount=120&tax=10");
		http("POST", "/stub/reservations/" + small + "/state", "state=bill_submitted&amount=5");

		assertEquals("You will pay $131.60. $10.00 of credit applied.", finishedMessage(big));
		assertEquals("You will pay $0.00. $5.90 of your credit applied, and some is left for next time.", finishedMessage(small));
	}

	private static String finishedMessage(int table) {
		ReservationDetailActivity activity = build(ReservationDetailActivity.class, tableIntent(table)).setup().get();
		View finished = activity.findViewById(R.id.reservation_message_finished);
		runUntil(() -> finished.isShown());
		return ((TextView) finished.findViewById(R.id.message_message)).getText().toString();
	}

	@Test
	public void aTableCancelledElsewhereClosesItsScreen() throws Exception {
		signInAsAnn();
		int id = as(ANN_TOKEN, "POST", "/v0/walkins", "merchant_id=101").getInt("id");
		ReservationDetailActivity activity = openTable(tableIntent(id));
		as(ANN_TOKEN, "POST", "/v0/reservations/" + id + "/cancel", "");
		waitForRefresh();
		runUntil(() -> activity.isFinishing());
	}

	@Test
	public void tellTheServerYouAreSeated() throws Exception {
		signInAsAnn();
		int id = as(ANN_TOKEN, "POST", "/v0/walkins", "merchant_id=101").getInt("id");
		ReservationDetailActivity activity = openTable(tableIntent(id));
		activity.findViewById(R.id.reservation_message_started).findViewById(R.id.message_button).performClick();
		assertTrue(activity.findViewById(R.id.reservation_message_covered).isShown());
		idleUntil(() -> "told_server".equals(tableState(id)));
	}
}


