/*
 * Tells the server, through NetworkCalls.notifyPushEvent with the event "opened", that the push
 * with mPushID was opened; it names no broadcast key.
 */
package com.beldabex.android.dataops;

import android.app.Application;

import com.beldabex.android.network.NetworkCalls;

public class PushNotifyOpenedOperation extends CoverOperation {
	int	mPushID;

	public PushNotifyOpenedOperation(Application context, int pushID) {
		super(context);
		mPushID = pushID;
	}

	@Override
	public void doOperation() throws Exception {
		NetworkCalls.notifyPushEvent(getContext(), mPushID, "opened");
	}

	@Override
	public String getBroadcastKey() {
		return null;
	}
}
