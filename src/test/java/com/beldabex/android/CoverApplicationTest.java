package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.beldabex.android.dataops.DeviceParseInstallOperation;
import com.beldabex.android.dataops.OperationDispatch;

/** The app's start as the manifest names it: CoverApplication with MultiDex, Crashlytics and Parse. */
public class CoverApplicationTest extends AppTestBase {

	@Test
	public void theManifestsApplicationStartsCrashlyticsAndParseAndKeepsItsVersion() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		assertTrue(application instanceof CoverApplication);
		assertSame(application, CoverApplication.getContext());
		// The manifest's versionName, as the app's requests and profile show it.
		assertEquals("1.0", ((CoverApplication) application).appVersion);
		boolean launchLogged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
			launchLogged |= "Cover launched".equals(item.msg);
		}
		assertTrue(launchLogged);

		// Parse was initialized by the start: the installation saves (as DeviceTokenObserverService
		// does), and the device registers with the token it was given.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.save();
		signInAsAnn();
		OperationDispatch.runOperation(new DeviceParseInstallOperation(application));
		idleUntil(() -> records().getJSONArray("devices").length() == 1);
		JSONObject device = records().getJSONArray("devices").getJSONObject(0);
		assertEquals(installation.getString("deviceToken"), device.getString("device_token"));
		assertEquals(installation.getObjectId(), device.getString("object_id"));
	}
}
