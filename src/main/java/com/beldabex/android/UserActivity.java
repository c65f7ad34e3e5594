/*
 * Shows a user's screen inside a network-aware fragment host and lets the Up button close every
 * open copy of this screen at once. Each instance listens for the local "APP_BACK_STACK_DROPPED"
 * broadcast while it lives and finishes when it arrives; Up goes back and then sends that
 * broadcast. The fragment reports each load through networkCallFinished, which toggles the
 * no-network notice.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.UserFragment;

public class UserActivity extends AbstractNetworkMonitorActivity<UserFragment>
{
	private BroadcastReceiver backStackDroppedReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A failure inside finish is logged rather than thrown out of the receiver.
		backStackDroppedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				try
				{
					finish();
				}
				catch (Exception e)
				{
					Log.w(getClass().getSimpleName(), "Logout got weird", e);
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(backStackDroppedReceiver, new IntentFilter("APP_BACK_STACK_DROPPED"));
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered before super.onDestroy so a destroyed instance no longer receives the
		// broadcast.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(backStackDroppedReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				// Sent after going back so any other UserActivity instances registered in onCreate
				// finish as well.
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("APP_BACK_STACK_DROPPED"));

				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public UserFragment onCreateFragment()
	{
		return new UserFragment();
	}

	@Override
	public ActivityAnimationStyle getAnimationStyle()
	{
		return ActivityAnimationStyle.SlideSideways;
	}

	@Override
	public int getActivityTitleID()
	{
		return R.string.title_activity_user;
	}

	public void networkCallFinished(boolean hasData)
	{
		// When a load returns no data the no-network notice is shown instead of hidden.
		if (hasData)
		{
			hideNoNetwork();
		}
		else
		{
			showNoNetwork();
		}
	}

	public static void callMe(Activity parent, int userId, String fullName, String profileUrl)
	{
		// The user id, name and profile URL travel as extras for the screen to read.
		Intent intent = new Intent(parent, UserActivity.class)
				.putExtra("EXTRA_USER_ID", userId)
				.putExtra("EXTRA_USER_NAME", fullName)
				.putExtra("EXTRA_USER_URL", profileUrl);

		parent.startActivity(intent);
	}
}
