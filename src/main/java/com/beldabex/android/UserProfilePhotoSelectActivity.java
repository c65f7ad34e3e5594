/*
 * Lets the user pick a new avatar photo and returns it to the screen that launched it. The
 * fragment calls startCamera, startGalleryPicker or requestPhotoFromFacebook, each handled by
 * AvatarManager, and every activity result is forwarded to that manager. When the manager has a
 * bitmap ready, its callback sets an OK result carrying the temporary path, size and source, then
 * finishes.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.UserProfilePhotoSelectFragment;
import com.beldabex.android.utils.AvatarManager;

public class UserProfilePhotoSelectActivity extends AbstractBaseCoverActivity<UserProfilePhotoSelectFragment>
{
	private AvatarManager mAvatarManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mAvatarManager = new AvatarManager(this, mAvatarCallbacks);
	}

	/**
	 * Field initializers run before onCreate, so these callbacks exist when the manager is built
	 * there.
	 */
	private AvatarManager.ActivityCallbacks mAvatarCallbacks = new AvatarManager.ActivityCallbacks()
	{
		@Override
		public void onBitmapReady(String tempPath, int size, String source)
		{
			Intent intent = new Intent();
			// These extra names match the ones UserProfileActivity reads for request code 829.
			intent.putExtra("extra_file_path", tempPath);
			intent.putExtra("extra_file_size", size);
			intent.putExtra("extra_file_source", source);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mAvatarManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public UserProfilePhotoSelectFragment onCreateFragment()
	{
		return new UserProfilePhotoSelectFragment();
	}

	@Override
	public ActivityAnimationStyle getAnimationStyle()
	{
		return ActivityAnimationStyle.SlideSideways;
	}

	public void startCamera()
	{
		mAvatarManager.startCamera();
	}

	public void startGalleryPicker()
	{
		mAvatarManager.startGalleryPicker();
	}

	public void requestPhotoFromFacebook()
	{
		mAvatarManager.requestPhotoFromFacebook();
	}

	public static void callMe(Activity parent, int callbackCode)
	{
		Intent intent = new Intent(parent, UserProfilePhotoSelectActivity.class);
		// The caller picks the request code, which comes back to its own onActivityResult.
		parent.startActivityForResult(intent, callbackCode);
	}
}
