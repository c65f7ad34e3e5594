/*
 * Runs the app end to end under Robolectric with native graphics, starting from the manifest's
 * launch intent. A local backend server is started first. Install-time permissions are then
 * granted, an optional saved token and secret sign the user in, and a fixed GPS fix is simulated.
 * Each activity that the current one starts is built in turn, up to ten hops. The visible texts of
 * the last screen are then printed and its decor view is drawn into a PNG under target, and the
 * server is stopped in finally whatever happens.
 */
package com.beldabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * The app's host: starts the backend stand-in, launches the launcher activity from the manifest,
 * follows the activities it starts, then prints the screen and saves a screenshot.
 * Run with -Dtest=LauncherRun (add -Dsigned.in=true to start as the seeded customer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {

	@Test
	public void start() throws Exception {
		// Started before any activity is built, so the launcher's first calls find it. The finally
		// block below stops it even if a hop or the screenshot throws.
		BackendServer server = BackendServer.start(8765);
		try {
			Context context = RuntimeEnvironment.getApplication();
			// As the installer does: normal permissions, and the ones the user allows.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
			// Boolean.getBoolean reads the JVM system property, so only -Dsigned.in=true seeds the
			// saved token and secret. Without it the app starts signed out.
			if (Boolean.getBoolean("signed.in")) {
				AppParams.getParams(context).setToken("ann-key");
				AppParams.getParams(context).setTokenSecret("ann-secret");
			}
			// The device's own location: in the service region, at the first seeded restaurant.
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(40.7368);
			location.setLongitude(-73.9917);
			location.setAccuracy(10);
			location.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity activity = null;
			// The loop stops after ten activities, when nothing new was started, or when the
			// started intent names no explicit component, because an implicit intent cannot be
			// mapped to a class here. For example, if the launch activity starts one more and that
			// one starts none, two activities are built and the loop ends.
			for (int hops = 0; hops < 10 && intent != null && intent.getComponent() != null; hops++) {
				// asSubclass throws ClassCastException if the named class is not an Activity, so
				// the run fails instead of building the wrong type.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, intent).setup().get();
				// Gives about two seconds of paused main-looper time (20 × 100 ms) for posted
				// work, interleaved with one real second (20 × 50 ms) of sleep for background
				// threads to answer.
				for (int i = 0; i < 20; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
					Thread.sleep(50);
				}
				// getNextStartedActivity consumes the queued intent, so each intent is followed
				// once, and null ends the loop.
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("On screen: " + activity.getClass().getName());
			printTexts(root);
			// Math.max keeps the bitmap at least 1×1, because createBitmap rejects a zero width or
			// height from a view that was never laid out.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// mkdirs returns false when the folder already exists. The result is ignored because
			// only the folder's presence matters.
			new File("target").mkdirs();
			FileOutputStream out = new FileOutputStream("target/launcher.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: target/launcher.png");
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
