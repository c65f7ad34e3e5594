/*
 * Hosts the user's own profile fragment and handles choosing and uploading a new avatar. The photo
 * select screen returns a file path, size and source under request code 829; a usable result puts
 * the fragment and screen into a loading state and dispatches an upload operation. Launching with
 * the "editphoto" action opens the chooser at once, and keypad taps are passed to a keyboard
 * helper.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.dataops.AvatarUploadOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.fragments.UserProfileFragment;
import com.beldabex.android.utils.CustomKeyboardHelper;

public class UserProfileActivity extends AbstractNetworkMonitorActivity<UserProfileFragment>
{
	/**
	 * Kept across recreation through onSaveInstanceState and restored in onCreate.
	 */
	private String mPhotoPath;
	private CustomKeyboardHelper mCustomKeyboardHelper;

	public static void callMe(Activity parent)
	{
		Intent intent = new Intent(parent, UserProfileActivity.class);
		parent.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			mPhotoPath = savedInstanceState.getString("PHOTO_PATH");
		}

		mCustomKeyboardHelper = new CustomKeyboardHelper(this);

		String action = getIntent().getStringExtra("EXTRA_ACTION");
		// The "editphoto" action opens the photo chooser straight away on first creation.
		if (savedInstanceState == null && "editphoto".equals(action))
		{
			mFragment.choosePhoto(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		state.putString("PHOTO_PATH", mPhotoPath);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// result of the photo selection screen
			case 829:
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					String filePath = data.getStringExtra("extra_file_path");
					// The size defaults to -1 when absent, so a missing extra fails the size check
					// below and nothing is uploaded.
					int fileSize = data.getIntExtra("extra_file_size", -1);
					String fileSource = data.getStringExtra("extra_file_source");

					if (!TextUtils.isEmpty(filePath) && fileSize > 0)
					{
						// Fragment and loading screen are switched before dispatch so progress
						// shows while the upload runs.
						mFragment.onUpdatingPhoto();
						showLoadingScreen(true, false);

						OperationDispatch.runOperation(new AvatarUploadOperation(this, fileSource, filePath, fileSize));
					}
				}
				break;
		}
	}

	@Override
	public ActivityAnimationStyle getAnimationStyle()
	{
		return ActivityAnimationStyle.SlideUp;
	}

	@Override
	public UserProfileFragment onCreateFragment()
	{
		return new UserProfileFragment();
	}

	@Override
	public void showAccountDisabled(boolean standardProcessing)
	{
	}

	public void onKeyPressed(View v)
	{
		// Key handling is left wholly to the keyboard helper.
		mCustomKeyboardHelper.onKeyPressed(v);
	}
}
