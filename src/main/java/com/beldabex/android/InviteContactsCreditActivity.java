/*
 * Launches a full-screen dialog screen that hosts InviteContactsCreditFragment and slides up into
 * view; callMe is the entry point that packs the credit details into the intent as extras.
 */
package com.beldabex.android;

import android.app.Activity;
import android.content.Intent;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.FullScreenDialogFragment;
import com.beldabex.android.fragments.InviteContactsCreditFragment;

public class InviteContactsCreditActivity extends FullScreenDialogActivity {

	@Override
	public FullScreenDialogFragment onCreateFragment() {
		return new InviteContactsCreditFragment();
	}

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideUp;
    }

	/**
	 * The credit amount is always sent, while each nullable argument becomes an extra only when
	 * non-null, so a missing extra means not supplied rather than a default.
	 */
	public static void callMe(Activity context, double creditReceived, Integer restaurantID, Integer newRestaurantCount, Boolean isAtRestaurant, Boolean shouldAnimate) {
        Intent i = new Intent(context, InviteContactsCreditActivity.class)
                .putExtra("CREDIT_RECEIVED", creditReceived);
        if (restaurantID != null) {
            i.putExtra("RESTAURANT_ID", restaurantID);
        }
        if (newRestaurantCount != null) {
            i.putExtra("NEW_RESTAURANT_COUNT", newRestaurantCount);
        }
        if (isAtRestaurant != null) {
            i.putExtra("IS_AT_RESTAURANT", isAtRestaurant);
        }
        // Only an explicit false turns off the transition; null or true keep the default one.
        if (shouldAnimate != null && !shouldAnimate) {
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        context.startActivity(i);
	}
}
