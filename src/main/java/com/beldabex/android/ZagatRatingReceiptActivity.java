/*
 * Shows a rating receipt cover screen that Back cannot dismiss and that can raise an email opt-in
 * dialog. callMe stores the review in a static slot, starts the screen only when none is open and
 * records a tracking event; the review is then taken once through getPendingReview. The dialog
 * manager built in onCreate always creates the opt-in dialog, and the user's answer is passed on
 * to the fragment.
 */
package com.beldabex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.data.Review;
import com.beldabex.android.dialog.CoverDialogFragment;
import com.beldabex.android.dialog.CoverDialogInterface;
import com.beldabex.android.dialog.CoverDialogManager;
import com.beldabex.android.fragments.ZagatEmailOptInDialogFragment;
import com.beldabex.android.fragments.ZagatRatingReceiptFragment;
import com.beldabex.android.utils.TrackingUtils;

public class ZagatRatingReceiptActivity extends AbstractBaseCoverActivity<ZagatRatingReceiptFragment> implements CoverDialogInterface, ZagatEmailOptInDialogFragment.OnZagatEmailOptedListener
{
	private static Review sPendingReview;
	private static boolean sIsShowing = false;

	public static boolean isShowing()
	{
		return sIsShowing;
	}

	/**
	 * Hands the review out once: the slot is cleared, so a second call returns null until callMe
	 * stores another.
	 */
	public static Review getPendingReview()
	{
		Review pendingReview = sPendingReview;
		sPendingReview = null;

		return pendingReview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		sIsShowing = true;
		// The builder ignores tag and message and always returns the opt-in dialog with this
		// activity as both listener and host.
		mDialogManager = new CoverDialogManager(this, new CoverDialogManager.CoverDialogBuilder()
		{
			@Override
			public CoverDialogFragment createDialogFragment(String tag, String message, boolean animate)
			{
				return ZagatEmailOptInDialogFragment.newInstance(ZagatRatingReceiptActivity.this, ZagatRatingReceiptActivity.this, animate);
			}
		});
	}

	@Override
	public void onOptedIntoEmail(boolean isOptedIn)
	{
		mFragment.onOptedIntoEmail(isOptedIn);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		sIsShowing = false;
	}

	@Override
	public void onBackPressed()
	{
		// block back button
	}

	@Override
	public ActivityAnimationStyle getAnimationStyle()
	{
		return ActivityAnimationStyle.SlideUp;
	}

	@Override
	public ZagatRatingReceiptFragment onCreateFragment()
	{
		return new ZagatRatingReceiptFragment();
	}

	public void showEmailOptInDialog()
	{
		// Empty tag and message are passed because the builder does not use them.
		onDialogShow("", "", true);
	}

	/**
	 * Created in onCreate; the dialog methods below depend on it.
	 */
	CoverDialogManager mDialogManager;

	public void onDialogShow(String tag, String message, boolean animate)
	{
		mDialogManager.onDialogShow(tag, message, animate);
	}

	@Override
	public void onDialogClose(boolean animate)
	{
		mDialogManager.onDialogClose(animate);
	}

	@Override
	public void onDialogAnimated(boolean isAppearing, boolean animating)
	{
		mDialogManager.onDialogAnimated(isAppearing, animating);
	}

	public static void callMe(Context parent, String caller, Review zagatReview)
	{
		// While a screen is showing the call does nothing: the review is not stored and no
		// tracking event is sent.
		if (!sIsShowing)
		{
			sPendingReview = zagatReview;

			Intent intent = new Intent(parent, ZagatRatingReceiptActivity.class)
					.putExtra("source", caller);

			parent.startActivity(intent);

			TrackingUtils.ratingPrompt("",
					zagatReview.mRestaurant,
					zagatReview.mCanSkip,
					zagatReview.mMerchantCategory.toString()
			);
		}
	}
}
