package com.beldabex.android.dataops;

import android.content.Context;
import android.text.TextUtils;

import com.parse.ParseInstallation;
import com.beldabex.android.DeviceTokenObserverService;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.SettingsHelper;

/**
 * Registers this device with the server for the signed-in user, with the push token that Parse
 * assigned. Without a token yet, the device is registered without it and
 * DeviceTokenObserverService waits for one, then runs this operation again.
 */
public class DeviceParseInstallOperation extends CoverOperation {

    private String mDeviceToken;
    private boolean mRegistered = false;

    public DeviceParseInstallOperation(Context context) {
        super(context);
    }

    @Override
    public void doOperation() throws Exception {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        mDeviceToken = installation.getString("deviceToken");
        if (!NetworkCalls.isAuthenticated(getContext())) {
            return;
        }
        NetworkCalls.userAddDeviceToken(getContext(), installation.getObjectId(), mDeviceToken);
        mRegistered = true;
    }

    @Override
    public void onOperationSuccess() {
        if (TextUtils.isEmpty(mDeviceToken)) {
            DeviceTokenObserverService.startListening(getContext());
        } else if (mRegistered) {
            // marks the token as sent, which DeviceTokenObserverService.hasSavedDeviceToken reads
            SettingsHelper.getInstance(getContext()).setParseDeviceToken(mDeviceToken);
        }
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }
}
