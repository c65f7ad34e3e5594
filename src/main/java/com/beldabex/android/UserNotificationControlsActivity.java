/*
 * Hosts the notification controls fragment in a cover screen that slides in sideways.
 */
package com.beldabex.android;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.UserNotificationControlsFragment;

public class UserNotificationControlsActivity extends AbstractBaseCoverActivity<UserNotificationControlsFragment>
{
	@Override
	public UserNotificationControlsFragment onCreateFragment()
	{
		return new UserNotificationControlsFragment();
	}

	@Override
	public ActivityAnimationStyle getAnimationStyle()
	{
		return ActivityAnimationStyle.SlideSideways;
	}
}
