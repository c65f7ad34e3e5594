/*
 * Hosts OnboardingFloatCoveredFragment on a cover screen; callMe launches it with the float amount
 * and optional restaurant details as extras.
 */
package com.beldabex.android;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.fragments.OnboardingFloatCoveredFragment;

public class OnboardingFloatCoveredActivity extends AbstractBaseCoverActivity<OnboardingFloatCoveredFragment> {

    @Override
    public OnboardingFloatCoveredFragment onCreateFragment() {
        return new OnboardingFloatCoveredFragment();
    }

    /**
     * floatAmount is always sent; the restaurant id, new restaurant count and at-restaurant flag
     * are added only when non-null.
     */
    public static void callMe(Context context, double floatAmount, Integer restaurantID, Integer newRestaurantCount, Boolean isAtRestaurant) {
        final Intent i = new Intent(context, OnboardingFloatCoveredActivity.class)
                .putExtra("EXTRA_FLOAT_AMOUNT", floatAmount);
        if (restaurantID != null) {
            i.putExtra("RESTAURANT_ID", restaurantID);
        }
        if (newRestaurantCount != null) {
            i.putExtra("NEW_RESTAURANT_COUNT", newRestaurantCount);
        }
        if (isAtRestaurant != null) {
            i.putExtra("IS_AT_RESTAURANT", isAtRestaurant);
        }
        context.startActivity(i);
    }
}
