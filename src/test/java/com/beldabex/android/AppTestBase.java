package com.beldabex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import backend.BackendServer;

import com.beldabex.android.cache.ReservationsInvitesCache;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserRefreshOperation;
import com.beldabex.android.dataops.UserSupressableOperation;
import com.beldabex.android.geofencing.GeofenceCache;
import com.beldabex.android.geofencing.GeofenceLog;
import com.beldabex.android.geofencing.GeofenceManager;
import com.beldabex.android.network.NetworkCalls;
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
	public void stopServer() {
		server.stop();
	}

	/**
	 * The app keeps its session, settings, caches and operation queue in singletons that outlive
	 * one test's application (an earlier test's queue waits for results posted to its main thread).
	 */
	private static void forgetSingletons() throws Exception {
		Object[][] singletons = {{AppParams.class, "instance", null}, {SettingsHelper.class, "sSelf", null},
				{OperationDispatch.class, "sSelf", null}, {AbstractBaseActivity.class, "sVisibleActivityCount", 0},
				{TrackingUtils.class, "sCurrentIdentity", null}, {ReservationsInvitesCache.class, "sSelf", null},
				{GeofenceManager.class, "sSelf", null}, {GeofenceCache.class, "sSelf", null}, {GeofenceLog.class, "sSelf", null},
				{OnboardingPhoneConfirmationActivity.class, "sSelf", null}, {LocalBroadcastManager.class, "mInstance", null},
				{UserRefreshOperation.class, "lastCall", 0L}};
		for (Object[] singleton : singletons) {
			Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
			field.setAccessible(true);
			field.set(null, singleton[2]);
		}
		NetworkCalls.getDataCache().clear();
		UserSupressableOperation.resetSuppressCount();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void signInAsAnn() {
		AppParams params = AppParams.getParams(context());
		params.setToken(ANN_TOKEN);
		params.setTokenSecret(ANN_SECRET);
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

	/** Calls the stand-in directly, as a phone or the restaurant would (the /stub/ routes). */
	protected static String http(String method, String path, String formBody) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
			connection.setRequestMethod(method);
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
}
