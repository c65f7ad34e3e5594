/*
 * Hosts CreditCardAddFragment inside the network-monitoring activity with a sideways slide
 * animation. Key presses from the custom keyboard go to CustomKeyboardHelper. The static callMe
 * methods start the activity for a result from a fragment.
 */
package com.beldabex.android;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.beldabex.android.animations.ActivityAnimationStyle;
import com.beldabex.android.fragments.AbstractCreditCardAddFragment;
import com.beldabex.android.fragments.CreditCardAddFragment;
import com.beldabex.android.utils.CustomKeyboardHelper;

public class CreditCardAddActivity extends AbstractNetworkMonitorActivity<AbstractCreditCardAddFragment> {
    private CustomKeyboardHelper mCustomKeyboardHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built after super.onCreate, so onKeyPressed relies on onCreate having run.
        mCustomKeyboardHelper = new CustomKeyboardHelper(this);
    }

    @Override
    public AbstractCreditCardAddFragment onCreateFragment() {
        return new CreditCardAddFragment();
    }

    @Override
    public ActivityAnimationStyle getAnimationStyle() {
        return ActivityAnimationStyle.SlideSideways;
    }

    /**
     * Has the public void method(View) form that an XML android:onClick attribute requires, and
     * passes the pressed key view to the helper.
     */
    public void onKeyPressed(View v) {
        mCustomKeyboardHelper.onKeyPressed(v);
    }


    public static void callMe(Fragment fragment, int requestCode) {
        // Default overload: sideways animation and a null header text.
        callMe(fragment, ActivityAnimationStyle.SlideSideways, null, requestCode);
    }

    public static void callMe(Fragment fragment, ActivityAnimationStyle animationStyle, String headerText, int requestCode) {
        // The result goes to the calling fragment's onActivityResult with this requestCode; the
        // animation is passed as its getValue() under the inherited EXTRA_ANIMATION_STYLE key.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), CreditCardAddActivity.class)
                .putExtra(EXTRA_ANIMATION_STYLE, animationStyle.getValue())
                .putExtra("EXTRA_HEADER_TEXT", headerText), requestCode);
    }
}
