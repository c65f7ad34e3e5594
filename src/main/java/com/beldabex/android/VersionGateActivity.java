/*
 * Shows the version gate fragment as a full-screen dialog and keeps a static flag, set in onCreate
 * and cleared in onDestroy, so other code can ask whether one is open.
 */
package com.beldabex.android;

import android.os.Bundle;

import com.beldabex.android.fragments.FullScreenDialogFragment;
import com.beldabex.android.fragments.VersionGateFragment;

public class VersionGateActivity extends FullScreenDialogActivity
{
	private static boolean sIsShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		sIsShowing = true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		sIsShowing = false;
	}

	/**
	 * Overridden empty so no exit animation runs.
	 */
	@Override
	public void animateOut()
	{
		// noop
	}

	@Override
	public FullScreenDialogFragment onCreateFragment()
	{
		return new VersionGateFragment();
	}

	public static boolean isShowing()
	{
		return sIsShowing;
	}
}
