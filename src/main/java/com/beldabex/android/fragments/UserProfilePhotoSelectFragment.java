/*
 * Shows the choice of profile photo source and forwards a tap on each of the three options to the
 * hosting UserProfilePhotoSelectActivity. That activity fetches the photo from Facebook, the
 * camera or the gallery.
 */
package com.beldabex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.UserProfilePhotoSelectActivity;
import com.beldabex.android.utils.StringUtils;

public class UserProfilePhotoSelectFragment extends AbstractBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each click handler casts getActivity, so this fragment must be hosted by
		// UserProfilePhotoSelectActivity or a tap throws a ClassCastException.
		View base = inflater.inflate(R.layout.fragment_user_profile_photo_select, container, false);
		
		assert base != null;
		
		((TextView) base.findViewById(R.id.fragment_user_profile_photo_select_from_facebook)).setText(
				StringUtils.mutliNexaTypefaceSpan(getActivity(), R.string.fragment_user_profile_photo_select_from_facebook, 8, R.string.fragment_user_profile_photo_select_from_facebook2, 10)
		);
		
		((TextView) base.findViewById(R.id.fragment_user_profile_photo_select_from_facebook)).setOnClickListener(new View.OnClickListener() {
			
			// Asks the host to fetch the photo from Facebook.
			@Override
			public void onClick(View v) {
				((UserProfilePhotoSelectActivity) getActivity()).requestPhotoFromFacebook();
			}
		});
		
		base.findViewById(R.id.fragment_user_profile_photo_select_from_camera).setOnClickListener(new View.OnClickListener() {
			
			// Asks the host to start the camera.
			@Override
			public void onClick(View v) {
				((UserProfilePhotoSelectActivity) getActivity()).startCamera();
			}
		});
		
		base.findViewById(R.id.fragment_user_profile_photo_select_from_library).setOnClickListener(new View.OnClickListener() {
			
			// Asks the host to open the gallery picker.
			@Override
			public void onClick(View v) {
				((UserProfilePhotoSelectActivity) getActivity()).startGalleryPicker();
			}
		});
		return base;
	}
	
}
