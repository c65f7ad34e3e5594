package com.beldabex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.LinkedList;

/**
 * A local receiver that hands broadcasts on only while its screen is active. It starts inactive.
 * Broadcasts that arrive while it is inactive are held, and delivered in arrival order once
 * markActive is called.
 */
public abstract class DelayedBroadcastReceiver extends BroadcastReceiver {

	private boolean mIsReceiverActive = false;
	private final LinkedList<BroadcastInstance> mHeldBroadcasts = new LinkedList<BroadcastInstance>();

	public abstract IntentFilter createFilter();

	public abstract void onReceiveDelayed(Context context, Intent intent);

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (mIsReceiverActive) {
			onReceiveDelayed(context, intent);
		} else {
			mHeldBroadcasts.add(new BroadcastInstance(context, intent));
		}
	}

	/**
	 * Delivers the held broadcasts. A delivery that marks the receiver inactive again keeps the
	 * rest held.
	 */
	public void markActive() {
		mIsReceiverActive = true;
		while (mIsReceiverActive && !mHeldBroadcasts.isEmpty()) {
			BroadcastInstance broadcastInstance = mHeldBroadcasts.poll();
			onReceiveDelayed(broadcastInstance.getContext(), broadcastInstance.getIntent());
		}
	}

	public void markInactive() {
		mIsReceiverActive = false;
	}
}
