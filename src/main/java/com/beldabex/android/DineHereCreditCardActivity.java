/*
 * Credit card entry screen that reuses CreditCardAddActivity with DineHereCreditCardFragment. Its
 * own launchers start it for a result delivered back to a fragment.
 */
package com.beldabex.android;

import android.app.Fragment;
import android.content.Intent;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.DineHereCreditCardFragment;

public class DineHereCreditCardActivity extends CreditCardAddActivity {

	@Override
	public DineHereCreditCardFragment onCreateFragment() {
		return new DineHereCreditCardFragment();
	}

	/**
	 * Opens this screen, not CreditCardAddActivity, whose callMe builds its own class's intent.
	 */
	public static void callMe(Fragment fragment, int requestCode) {
		// Defaults to the sideways slide and no header text.
		callMe(fragment, ActivityAnimationStyle.SlideSideways, null, requestCode);
	}

	/**
	 * Starting through the fragment routes onActivityResult, with requestCode, back to that
	 * fragment rather than its activity.
	 */
	public static void callMe(Fragment fragment, ActivityAnimationStyle animationStyle, String headerText, int requestCode) {
		fragment.startActivityForResult(new Intent(fragment.getActivity(), DineHereCreditCardActivity.class)
				.putExtra(EXTRA_ANIMATION_STYLE, animationStyle.getValue())
				.putExtra("EXTRA_HEADER_TEXT", headerText), requestCode);
	}
}
