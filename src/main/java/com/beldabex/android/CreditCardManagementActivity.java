/*
 * Network-monitoring activity that hosts CreditCardManagementFragment and opens with a sideways
 * slide animation.
 */
package com.beldabex.android;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.CreditCardManagementFragment;

public class CreditCardManagementActivity extends AbstractNetworkMonitorActivity<CreditCardManagementFragment> {
    @Override
    public CreditCardManagementFragment onCreateFragment() {
        return new CreditCardManagementFragment();
    }

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideSideways;
    }
}
