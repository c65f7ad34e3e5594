/*
 * Card-entry step of onboarding that can be skipped from the action bar. Whether the host intent
 * carried a positive "CREDIT_RECEIVED" decides the next screen after a card is added. With
 * credits, InviteContactsCreditActivity receives the credit and restaurant extras. Without them,
 * as on skip, goToInvitesScreen marks the screen seen, clears sign-up credits and opens
 * ShareActivity. Both routes finish the host activity when it is attached.
 */
package com.beldabex.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.beldabex.android.InviteContactsCreditActivity;
import com.beldabex.android.R;
import com.beldabex.android.ShareActivity;
import com.beldabex.android.stubs.CoverActionBarTextAction;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;

public class OnboardingCreditCardFragment extends AbstractCreditCardAddFragment {
	
	/**
	 * Set in onActivityCreated, which runs after onViewCreated builds the skip action. The
	 * listener reads it only at click time.
	 */
	private boolean mHadCredits = false;
	
	CoverActionBarTextAction vSkip;
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		vActionBar.setTitle(R.string.on_boarding_credit_card_title);
		vActionBar.hideBack();
		vSkip = vActionBar.addAction(R.string.global_skip, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				goToInvitesScreen();
				// The first argument true marks a skip; onCreditCardAdded passes false.
				TrackingUtils.onboardingAddCard(true, mHadCredits);
				
			}
		});
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
		double creditReceived = getActivity().getIntent().getDoubleExtra("CREDIT_RECEIVED", 0);
        mHadCredits = creditReceived > 0;
	}
	
	
	@Override
	public void onCreditCardAdded() {
		
		// Tracking happens before the null check, so it is recorded even when the fragment is
		// detached.
		TrackingUtils.onboardingAddCard(false, mHadCredits);
	
		Activity context = getActivity();
		if (context != null ) {
			
			Intent intent = context.getIntent();
			// The credits path keeps the stored sign-up credits; only goToInvitesScreen removes
			// them.
			if (mHadCredits) {

                SettingsHelper.getInstance(context).markCreditCardAddScreenSeen();

                InviteContactsCreditActivity.callMe(context,
                			intent.getDoubleExtra("CREDIT_RECEIVED", 0),
                            intent.getIntExtra("RESTAURANT_ID", -1),
                            intent.getIntExtra("NEW_RESTAURANT_COUNT", 0),
                            intent.getBooleanExtra("IS_AT_RESTAURANT", false), true);
				context.finish();
				
			} else {
				goToInvitesScreen();
			}
		}
	}
	
	

	public void goToInvitesScreen() {
		Activity context = getActivity();
		if (context != null ) {
			SettingsHelper.getInstance(getActivity()).markCreditCardAddScreenSeen();
			SettingsHelper.getInstance(getActivity()).removeSignUpCredits();
			
			Intent intent = context.getIntent();
			ShareActivity.callMe(context,
                    intent.getIntExtra("RESTAURANT_ID", -1), 
                    intent.getIntExtra("NEW_RESTAURANT_COUNT", 0),
                    intent.getBooleanExtra("IS_AT_RESTAURANT", false));
			
			context.finish();
		}
	}

}
