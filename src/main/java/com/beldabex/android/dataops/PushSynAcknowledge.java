/*
 * Acknowledges a silent push to the server for the given device; it names no broadcast key.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.network.NetworkCalls;

public class PushSynAcknowledge extends CoverOperation {

	String	mSilentPushID,
			mDeviceID;

	public PushSynAcknowledge(Context context, String silentPushID, String deviceID) {
		super(context);
		mSilentPushID = silentPushID;
		mDeviceID = deviceID;
	}

	@Override
	public void doOperation() throws Exception {
		// The argument order differs from the constructor's: the device ID is passed first, then
		// the silent push ID.
		NetworkCalls.acknowledgeSilentPush(getContext(), mDeviceID, mSilentPushID);
	}

	@Override
	public String getBroadcastKey() {
		return null;
	}
}
