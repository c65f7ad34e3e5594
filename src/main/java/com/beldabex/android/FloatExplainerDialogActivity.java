/*
 * Full-screen dialog showing FloatExplainerDialogFragment, with two launchers. One marks the
 * explainer as seen and tracks the caller's source. The other passes startup extras and tracks the
 * source "system".
 */
package com.beldabex.android;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.fragments.FloatExplainerDialogFragment;
import com.beldabex.android.fragments.FullScreenDialogFragment;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;

public class FloatExplainerDialogActivity extends FullScreenDialogActivity {


	@Override
	public FullScreenDialogFragment onCreateFragment() {
		return new FloatExplainerDialogFragment();
	}

	public static void callMe(final Context context, final String source) {

		final Intent floatexplainer = new Intent(context, FloatExplainerDialogActivity.class);
		context.startActivity(floatexplainer);
		
		// Only this launcher records the explainer as seen in settings.
		SettingsHelper.getInstance(context).markFloatExplainerSeen();
		
        TrackingUtils.promotionFloat(source);
	}

	public static void callMe(final Context context, final Boolean fromStartup, final Integer restaurantID, final Integer newRestaurantCount,
							  final Boolean atRestaurant) {

		final Intent floatexplainer = new Intent(context, FloatExplainerDialogActivity.class);
		
		// The restaurant, count and at-restaurant extras, and the no-animation flag, are attached
		// only when fromStartup is non-null. Any of those values may still be null.
		if (fromStartup != null) {
			floatexplainer.putExtra("extra_from_startup", fromStartup);
            floatexplainer.putExtra("RESTAURANT_ID", restaurantID);
            floatexplainer.putExtra("NEW_RESTAURANT_COUNT", newRestaurantCount);
            floatexplainer.putExtra("IS_AT_RESTAURANT", atRestaurant);
			floatexplainer.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

		context.startActivity(floatexplainer);
		
        TrackingUtils.promotionFloat("system");
	}
}
