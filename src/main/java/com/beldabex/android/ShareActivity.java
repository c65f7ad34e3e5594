/*
 * Opens the sharing screen as a slide-up activity hosting ShareFragment. Both entry points log a
 * sharing-promo event with their source before starting it. The second entry point also passes
 * restaurant details and always tags the source as "onboarding".
 */
package com.beldabex.android;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.ShareFragment;
import com.beldabex.android.utils.TrackingUtils;

public class ShareActivity extends AbstractBaseCoverActivity<ShareFragment> {

    @Override
    public ShareFragment onCreateFragment() {
        return new ShareFragment();
    }

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideUp;
    }

    public static void callMe(Context context, String source) {
        // The source goes in the "source" extra and into the tracking event.
        Intent intent = new Intent(context, ShareActivity.class).putExtra("source", source);
        TrackingUtils.sharingPromo(source);
        context.startActivity(intent);
    }

    /**
     * Variant that also passes restaurant details; its source is fixed to "onboarding".
     */
    public static void callMe(Context context, int restaurantId, int newRestaurantCount, boolean isAtRestaurant) {
        Intent intent = new Intent(context, ShareActivity.class)
                .putExtra("RESTAURANT_ID", restaurantId)
                .putExtra("NEW_RESTAURANT_COUNT", newRestaurantCount)
                .putExtra("IS_AT_RESTAURANT", isAtRestaurant)
                .putExtra("source", "onboarding");
        TrackingUtils.sharingPromo("onboarding");
        context.startActivity(intent);
    }
}
