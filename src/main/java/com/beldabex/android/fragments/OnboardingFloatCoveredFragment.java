/*
 * Onboarding screen confirming that the float amount from "EXTRA_FLOAT_AMOUNT" is covered, with an
 * animated image. onCreateView inflates the layout, finds the views and wires the confirm button.
 * The button clears the stored sign-up float, opens ShareActivity with the restaurant extras and
 * finishes the activity. onActivityCreated fills in the amount and starts the image animation, so
 * it depends on the views found in onCreateView.
 */
package com.beldabex.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.ShareActivity;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;

public class OnboardingFloatCoveredFragment extends AbstractBaseFragment {

	View vBase;
	TextView vAmount;
	View vImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		vBase = inflater.inflate(R.layout.fragment_on_boarding_float_covered, container, false);
		vImage = vBase.findViewById(R.id.on_boarding_float_covered_image);
		vAmount = (TextView) vBase.findViewById(R.id.on_boarding_float_covered_message);

		View vConfirm = vBase.findViewById(R.id.on_boarding_float_covered_confirm);
		vConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Activity context = getActivity();
				if (context != null ) {
					SettingsHelper.getInstance(context).removeSignUpFloat();
					Intent intent = context.getIntent();
					ShareActivity.callMe(context, 
					intent.getIntExtra("RESTAURANT_ID", -1),
					intent.getIntExtra("NEW_RESTAURANT_COUNT", 0),
					intent.getBooleanExtra("IS_AT_RESTAURANT", false));
					context.finish();
				}
			}
		});

		return vBase;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		double floatAmount = getActivity().getIntent().getDoubleExtra("EXTRA_FLOAT_AMOUNT", 0);
		vAmount.setText(StringUtils.highlightDollarAmounts(getActivity(), StringUtils.format(getActivity(), R.string.on_boarding_float_covered_message,
				StringUtils.formatDollarAmount(floatAmount, false))));


		// Hidden at once so nothing shows during the 1000 ms delay before the animation.
		vImage.setAlpha(0f);
		vImage.postDelayed(new Runnable() {
			
			@Override
			public void run() {

				// Scale is reset to 0 so the image grows from nothing. The first phase fades in
				// and scales toward 0.8 over 400 ms, and overshoot tension 7 carries it past 0.8
				// before it settles.
				vImage.setScaleX(0);
				vImage.setScaleY(0);
				vImage.animate().alpha(1).scaleX(0.8f).scaleY(0.8f).setInterpolator(new OvershootInterpolator(7)).setDuration(400).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						super.onAnimationEnd(animator);

						// Snaps to exactly 0.8, then a second 200 ms phase grows it to full size,
						// slowing near the end.
						vImage.setScaleX(0.8f);
						vImage.setScaleY(0.8f);
						// setListener(null) is needed because ViewPropertyAnimator keeps its
						// listener for later animations. Without it, this onAnimationEnd would
						// fire again and restart the second phase forever.
						vImage.animate().scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator())
								.setDuration(200).setListener(null);
					}
				});
			}
		}, 1000);

	}

}
