/*
 * Hosts the profile edit fragment in a sideways-sliding, network-aware screen that callMe starts
 * with the user's name, email and phone as extras.
 */
package com.beldabex.android;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.UserProfileEditFragment;

public class UserProfileEditActivity extends AbstractNetworkMonitorActivity<UserProfileEditFragment>
{
	@Override
	public UserProfileEditFragment onCreateFragment()
	{
		return new UserProfileEditFragment();
	}

	@Override
	public ActivityAnimationStyle getAnimationStyle()
	{
		return ActivityAnimationStyle.SlideSideways;
	}

	/**
	 * Any Context can launch it; no result is requested back.
	 */
	public static void callMe(Context parent, String name, String email, String phone)
	{
		parent.startActivity(new Intent(parent, UserProfileEditActivity.class)
				.putExtra("EXTRA_USER_NAME", name)
				.putExtra("EXTRA_USER_EMAIL", email)
				.putExtra("EXTRA_USER_PHONE", phone));
	}
}
