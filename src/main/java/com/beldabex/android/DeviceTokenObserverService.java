/*
 * IntentService that waits for the Parse installation to obtain a device token and, for a
 * signed-in user, then dispatches DeviceParseInstallOperation. It does this only when settings
 * hold no saved token. startListening starts the service only if isRunning finds no running
 * instance and no token is saved. onHandleIntent runs on the IntentService worker thread, so its
 * sleeps do not block the UI.
 */
package com.beldabex.android;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.beldabex.android.dataops.DeviceParseInstallOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.SettingsHelper;

public class DeviceTokenObserverService extends IntentService {

	public DeviceTokenObserverService() {
		super(DeviceTokenObserverService.class.getName());
	}

	public DeviceTokenObserverService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!hasSavedDeviceToken(this)) {
			
			final ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
			boolean isSaved = false;
	
			// Retries the save once a second, and only while online. It also sleeps one second
			// after the successful attempt.
			while (!isSaved) {
				if (NetworkCalls.isOnline(this)) {
					try {
						parseInstallation.save();
						isSaved = true;
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			String token;
			
			// The token is read before each five-second sleep, so even a token present at once
			// costs one wait. Polling continues while it is empty.
			do {
				token = parseInstallation.getString("deviceToken");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (TextUtils.isEmpty(token));
			
			// The install operation is dispatched only for a signed-in user.
			if (NetworkCalls.isAuthenticated(this)) {
				OperationDispatch.runOperation(new DeviceParseInstallOperation(getApplication()));
			}
		}
	}
	
    public static boolean hasSavedDeviceToken(final Context context) {
		final SettingsHelper settingsHelper = SettingsHelper.getInstance(context);
		final String token  = settingsHelper.getParseDeviceToken();
		
		return !TextUtils.isEmpty(token);
	}

    /**
     * Checks to see if we are currently listening for a device token.
     * @param context A handle to the main application.
     * @return True if the device token is being listened for.
     */
	public static boolean isRunning(final Context context) {
		boolean wasFound = false;
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for Integer.MAX_VALUE entries keeps any running instance from being cut off the
		// list.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (DeviceTokenObserverService.class.getName().equals(service.service.getClassName())) {
				wasFound = true;
				break;
			}
		}
		return wasFound;
	}

	/**
	 * Begin listening for Parse devicetoken.
	 * @param context A handle to the main application.
	 */
	public static void startListening(final Context context) {
		if (!isRunning(context)) {
			if (!hasSavedDeviceToken(context)) {
				context.startService(new Intent(context,
						DeviceTokenObserverService.class));
			}
		}
	}

}
