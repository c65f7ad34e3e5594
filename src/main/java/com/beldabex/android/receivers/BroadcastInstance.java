/*
 * Pairs an Intent with a Context, keeping the application context instead of whatever context was
 * passed, so the holder never references a shorter-lived context.
 */
package com.beldabex.android.receivers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class BroadcastInstance {
	private Context context;
	private Intent intent;
	
	public BroadcastInstance(Context context, Intent intent) {
		this.context = context instanceof Application ? context : context.getApplicationContext();
		this.intent = intent;
	}

	public Context getContext() {
		return this.context;
	}
	public Intent getIntent() {
		return this.intent;
	}
}
