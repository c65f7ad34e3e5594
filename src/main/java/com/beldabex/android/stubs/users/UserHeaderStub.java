package com.beldabex.android.stubs.users;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.AbstractBaseCoverActivity;
import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;
import com.beldabex.android.data.Customer;
import com.beldabex.android.data.User;
import com.beldabex.android.dataops.AvatarUploadOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.utils.AvatarHelper;

/**
 * UserHeaderStub is a CoverStub that controls ui related to the header of the user account.
 * This stub contains the views of a header such as {@link #vAvatarContainer},
 * {@link #vAvatarEdit}, {@link #vAvatarLoading}, {@link #vName}, {@link #vEmail},
 * and {@link #vPhone}. The avatar views control the state of
 * the avatar and whether it appears in the header. The name, email, and phone views are
 * holders for the information they represent. 
 */
public class UserHeaderStub extends CoverStub {

	/**
	 * The view fields below are looked up in vParent right after super() returns, so vParent must
	 * be set by then.
	 */
	public UserHeaderStub(Activity activity, View parent) {
		super(activity, parent);
	}

	@Override
	public int getStubID() {
		return R.id.user_header_stub;
	}

	/**
	 * The FrameLayout vAvatarContainer holds the avatar views; it is clickable
	 * while no avatar upload is running.
	 */
	FrameLayout vAvatarContainer = (FrameLayout) vParent
			.findViewById(R.id.avatar_container);

	/**
	 * The ImageView vAvatar displays the user's avatar from
	 * their user profile.
	 */
	ImageView vAvatar = (ImageView) vParent.findViewById(R.id.user_avatar);

	/**
	 * The View vAvatarEdit is shown if the user has no avatar
	 * and no avatar upload is running.
	 */
	View vAvatarEdit = vParent.findViewById(R.id.user_avatar_edit);

	/**
	 * The View vAvatarLoading is shown while an avatar
	 * upload is running and the loading screen is not showing.
	 */
	View vAvatarLoading = vParent.findViewById(R.id.user_avatar_loading);

	/**
	 * TextView vName displays the given name information of the user account.
	 */
	TextView vName = (TextView) vParent.findViewById(R.id.user_name);

	/**
	 * TextView vEmail displays the email information of the user account.
	 * This element is hidden when laying out a customer.
	 */
	TextView vEmail = (TextView) vParent.findViewById(R.id.user_email);

	/**
	 * TextView vPhone displays the phone information of the user account.
	 * This element is hidden when laying out a customer.
	 */
	TextView vPhone = (TextView) vParent.findViewById(R.id.user_phone);


	/**
	 * Lays out this stub using the given user data.
	 * 
	 * @param user
	 *            The user data to layout
	 */
	public void layoutStub(User user) {

		// user must not be null.
		vName.setText(user.name);

		vEmail.setText(user.emailAddress);

		vPhone.setText(user.getFormattedPhoneNumber());

		// A running AvatarUploadOperation counts as having an avatar for display, even before a
		// URL exists.
		boolean uploadingAvatar = OperationDispatch
				.hasOperationInstance(AvatarUploadOperation.class);

		boolean hasAvatar = user.customer != null && !TextUtils.isEmpty(user.customer.avatarUrl);

		if ((uploadingAvatar || hasAvatar)) {

			vAvatarEdit.setVisibility(View.GONE);
			vAvatarContainer.setForeground(getContext().getResources().getDrawable(R.drawable.circle_dark_big));

			// During an upload without a URL the image is not reloaded.
			if (hasAvatar) {

				loadAvatar(user.customer);

			}

		} else {

			vAvatarEdit.setVisibility(View.VISIBLE);
			vAvatarContainer.setForeground(getContext().getResources().getDrawable(android.R.color.transparent));

		}

		// disable some function when editing
		vAvatarContainer.setClickable(!uploadingAvatar);
		// getContext() must be an AbstractBaseCoverActivity. The small loading indicator stays
		// hidden while the full loading screen is showing.
		vAvatarLoading
		.setVisibility(uploadingAvatar && !((AbstractBaseCoverActivity) getContext()).isLoadingScreenShowing() ? View.VISIBLE
				: View.GONE);
	}
	/**
	 * Lays out this stub using the given customer data.
	 * 
	 * @param customer
	 *            The customer data to layout
	 */
	public void layoutStub(Customer customer) {

		vName.setText(customer.name);

		// layoutStub(User) sets only the text of these views, never their visibility, so once
		// hidden here they stay hidden.
		vEmail.setVisibility(View.GONE);

		vPhone.setVisibility(View.GONE);

		vAvatarEdit.setVisibility(View.GONE);

		vAvatarLoading.setVisibility(View.GONE);


		loadAvatar(customer);

	}

	/**
	 * Loads a customer avatar into the avatar field.
	 * @param customer customer to be passed to avatar fetching and loading.
	 */
	public void loadAvatar(Customer customer) {

		// The application context is passed here, not the activity.
		AvatarHelper.loadAvatar(CoverApplication.getContext(), vAvatar, customer);

	}

	/**
	 * Sets an onclick listener for the avatar container.
	 * @param onClickListener onClickListener to be set to the avatar container vAvatarContainer.
	 */
	public void setAvatarOnClickListener(View.OnClickListener onClickListener) {

		vAvatarContainer.setOnClickListener(onClickListener);

	}

}
