package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.segment.analytics.Analytics;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

import com.beldabex.android.cache.ReservationsInvitesCache;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserRefreshOperation;
import com.beldabex.android.dataops.UserSupressableOperation;
import com.beldabex.android.geofencing.ActivityTransitionReceiver;
import com.beldabex.android.geofencing.GeofenceCache;
import com.beldabex.android.geofencing.GeofenceLog;
import com.beldabex.android.geofencing.GeofenceManager;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.network.NetworkDataCache;
import com.beldabex.android.notifications.NotificationReceiver;
import com.beldabex.android.ui.ValidatingCCLayout;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;

/**
 * Runs each test against a fresh backend stand-in on the port base_server_url names, and gives
 * the tests the few steps the app's host would take: sign in, move the device, let the main
 * thread and the operations' worker threads run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final int PORT = 8765;
	/** Seeded customer Ann Lee (phone 2125550101) and her OAuth token and secret. */
	protected static final String ANN_TOKEN = "ann-key";
	protected static final String ANN_SECRET = "ann-secret";
	/** In the service region, at restaurant 101. */
	protected static final double AT_101_LATITUDE = 40.7368, AT_101_LONGITUDE = -73.9917;

	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		forgetSingletons();
		server = BackendServer.start(PORT);
		// As the installer does: normal permissions, and the ones the user allows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context().getPackageManager()
				.getPackageInfo(context().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	@After
	public void stopServer() throws Exception {
		// Loads still running finish against this test's server and main thread, not the next test's.
		ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (long end = System.currentTimeMillis() + 5000; loads.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
			idle();
			Thread.sleep(20);
		}
		idle();
		server.stop();
	}

	/**
	 * The app keeps its session, settings, caches and operation queue in singletons, and its screens
	 * and operations keep flags and counters, that outlive one test's application (an earlier test's
	 * queue waits for results posted to its main thread): back to how a new process has them.
	 */
	private static void forgetSingletons() throws Exception {
		Object[][] singletons = {{AppParams.class, "instance", null}, {SettingsHelper.class, "sSelf", null},
				{OperationDispatch.class, "sSelf", null}, {AbstractBaseActivity.class, "sVisibleActivityCount", 0},
				{AbstractBaseActivity.class, "sSessionSource", AbstractBaseActivity.SessionSource.DIRECT},
				{TrackingUtils.class, "sCurrentIdentity", null}, {ReservationsInvitesCache.class, "sSelf", null},
				{GeofenceManager.class, "sSelf", null}, {GeofenceCache.class, "sSelf", null}, {GeofenceLog.class, "sSelf", null},
				{OnboardingPhoneConfirmationActivity.class, "sSelf", null}, {LocalBroadcastManager.class, "mInstance", null},
				{UserRefreshOperation.class, "lastCall", 0L}, {NetworkCalls.class, "dataCache", new NetworkDataCache()},
				{VersionGateActivity.class, "sIsShowing", false}, {ZagatRatingReceiptActivity.class, "sIsShowing", false},
				{ReservationDetailActivity.class, "sCurrentlyActive", false},
				{ActivityTransitionReceiver.class, "sActivityUpdating", false}, {ActivityTransitionReceiver.class, "sActivityUpdateCount", 0}};
		for (Object[] singleton : singletons) {
			Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
			field.setAccessible(true);
			field.set(null, singleton[2]);
		}
		UserSupressableOperation.resetSuppressCount();
		ActivityTransitionReceiver.clearQueue();
		// Segment's client finishes its start, and its worker runs, on an earlier test's application.
		Field analytics = Analytics.class.getDeclaredField("singleton");
		analytics.setAccessible(true);
		Analytics last = (Analytics) analytics.get(null);
		analytics.set(null, null);
		if (last != null) {
			last.shutdown();
		}
		Field clients = Analytics.class.getDeclaredField("INSTANCES");
		clients.setAccessible(true);
		((List<?>) clients.get(null)).clear();
		// A phone is in touch mode: focus goes to the fields, not to the action bar.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void signInAsAnn() {
		signInAs(ANN_TOKEN, ANN_SECRET);
	}

	protected static void signInAs(String token, String secret) {
		AppParams params = AppParams.getParams(context());
		params.setToken(token);
		params.setTokenSecret(secret);
	}

	/** Sets where the device is, as its location provider would. */
	protected static void moveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while worker threads talk to the server. */
	protected static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting");
				}
				idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Like idleUntil, and lets the main looper's clock run too, so animations and delayed steps finish. */
	protected static void runUntil(Callable<Boolean> condition) {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.call();
		});
	}

	/** Lets animations and the steps posted after them run on the main looper's clock. */
	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The next activity the app started, or null. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next activity the app started, or null, left for nextStarted(). */
	protected static Intent peekNextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	protected static void assertStarted(Class<?> expected) {
		Intent next = nextStarted();
		assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
	}

	/** Waits for the app to start an activity of the type, passing over others it starts on the way. */
	protected static Intent nextStarted(Class<? extends Activity> type) {
		Intent[] found = new Intent[1];
		Callable<Boolean> look = () -> {
			for (Intent next; (next = nextStarted()) != null; ) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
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

	/** Starts the app from its launcher icon and returns the screen that it starts. */
	protected static Intent openTheApp() {
		Robolectric.buildActivity(DispatchStartActivity.class).setup();
		return nextStarted();
	}

	/** Runs the screen that the intent names, as the system starts it. */
	protected static Activity startScreen(Intent intent) {
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The row of the card list that shows the card's last four digits. */
	protected static View cardRow(ViewGroup cards, String lastFour) {
		for (int i = 0; i < cards.getChildCount(); i++) {
			if (text(cards.getChildAt(i), R.id.creditcardlistitem_lastfour).endsWith(lastFour)) {
				return cards.getChildAt(i);
			}
		}
		throw new AssertionError("no card " + lastFour);
	}

	/** Taps the control that shows the given text. */
	protected static void tapText(Activity activity, int textId) {
		View view = findText(activity.getWindow().getDecorView(), activity.getString(textId));
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the key (tagged with its value) of the keypad in the view's window. */
	protected static void tapKey(View window, String key) {
		window.getRootView().findViewWithTag(key).performClick();
		idle();
	}

	/** Taps the keys of the keypad in the view's window, one a character. */
	protected static void tapKeys(View window, String keys) {
		for (char key : keys.toCharArray()) {
			tapKey(window, String.valueOf(key));
		}
	}

	/** Types the card, expiry, code and zip on the card form's keypad, as the user does. */
	protected static void typeCard(Activity screen, String... parts) {
		ValidatingCCLayout card = (ValidatingCCLayout) screen.findViewById(R.id.card_info_layout);
		card.getFieldHolder().getChildEdit().requestFocus();
		for (String part : parts) {
			tapKeys(screen.getWindow().getDecorView(), part);
		}
	}

	/** Opens the table screen of the table at restaurant 101. */
	protected static Intent tableIntent(int id) {
		return new Intent(context(), ReservationDetailActivity.class).putExtra("RESERVATION_ID", id).putExtra("RESTAURANT_ID", 101);
	}

	/** Sends a push as Parse's receiver hands it on: action "a", the payload in com.parse.Data. */
	protected static void push(String json) {
		context().sendBroadcast(new Intent("a").setPackage(context().getPackageName()).putExtra("com.parse.Data", json));
		idle();
	}

	protected static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Taps the notification: its content intent starts NotificationReceiver, which is run. */
	protected static void tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		idle();
		Intent intent = nextStarted();
		assertEquals(NotificationReceiver.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(NotificationReceiver.class, intent).setup();
	}

	/** What the stand-in recorded: devices, pushes and their events, geofences and their events. */
	protected static JSONObject records() throws JSONException {
		return new JSONObject(http("GET", "/stub/records", null));
	}

	/** Calls the stand-in directly, as a phone or the restaurant would (the /stub/ routes). */
	protected static String http(String method, String path, String formBody) {
		return http(null, method, path, formBody);
	}

	/**
	 * Calls the stand-in as the customer the token names (null: nobody), as that customer's phone
	 * would (her oauth_token; the stand-in checks no signature), and returns the reply's body.
	 */
	protected static String http(String token, String method, String path, String formBody) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
			connection.setRequestMethod(method);
			if (token != null) {
				connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
			}
			if (formBody != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(formBody.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Asks the stand-in as a customer's phone would, to read or set what the server keeps. */
	protected static JSONObject asCustomer(String token, String method, String path, String formBody) throws JSONException {
		return new JSONObject(http(token, method, path, formBody));
	}

	/** The customer the token names, as the server keeps her. */
	protected static JSONObject customer(String token) throws JSONException {
		return asCustomer(token, "GET", "/v0/users", null).getJSONObject("customer");
	}

	/** The table, as the server shows it to the customer the token names. */
	protected static JSONObject reservation(String token, int id) throws JSONException {
		return asCustomer(token, "POST", "/v0/reservations/" + id, null);
	}

	/** The customer the token names opens a walk-in table at the restaurant; returns the table's id. */
	protected static int walkIn(String token, int restaurantId) throws JSONException {
		return asCustomer(token, "POST", "/v0/walkins", "merchant_id=" + restaurantId).getInt("id");
	}

	/** The restaurant moves the table on: seated, bill_submitted (with amount and tax) or finished. */
	protected static void restaurantMovesTable(int id, String state) {
		http("POST", "/stub/reservations/" + id + "/state", "state=" + state);
	}

	/** Has the stand-in text a code to the phone and redeems it, as the phone sign-in does; returns the reply. */
	protected static JSONObject redeemCodeOf(String phone) throws JSONException {
		http("POST", "/v0/phone_numbers/" + phone + "/send_confirmation_code", "");
		String code = new JSONObject(http("GET", "/stub/codes/" + phone, null)).getString("code");
		return new JSONObject(http("POST", "/v0/phone_numbers/" + phone + "/redeem_confirmation_code", "code=" + code));
	}

	/** Signs a new customer up through the stand-in as their phone would, and returns their token. */
	protected static String signUp(String phone, String name) throws JSONException {
		return new JSONObject(http("POST", "/v0/customers", "password=" + redeemCodeOf(phone).getString("token") + "&phone_number=" + phone
				+ "&name=" + name.replace(' ', '+') + "&email_address=" + phone + "@example.com")).getString("key");
	}

	/** A content provider of the phone that the app only reads from. */
	public abstract static class ReadOnlyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
