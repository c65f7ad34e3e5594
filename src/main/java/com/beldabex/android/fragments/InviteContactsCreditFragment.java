/*
 * Shows a full-screen dialog about sign-up credit. The amount comes from the host activity's
 * "CREDIT_RECEIVED" extra, which is 0 when absent, and is used for both the sub-header and the
 * large hero number. Confirming clears the stored sign-up credits, opens ShareActivity with the
 * restaurant extras passed on, and finishes the host activity.
 */
package com.beldabex.android.fragments;

import android.app.Activity;
import android.content.Intent;

import com.beldabex.android.R;
import com.beldabex.android.ShareActivity;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.StringUtils;

public class InviteContactsCreditFragment extends FullScreenDialogFragment {



    @Override
    public int getHeaderTextId() {
        return R.string.share_screen_credit_cover_title;
    }

    @Override
    public CharSequence getSubHeaderText() {
        assert getActivity() != null;
        return StringUtils.format( getActivity(), R.string.share_screen_credit_cover_subheader,
                StringUtils.formatDollarAmount(getActivity().getIntent().getDoubleExtra("CREDIT_RECEIVED", 0), false));
    }

    @Override
    public int getBodyTextId() {
        return R.string.share_screen_credit_cover_description;
    }

    @Override
    public CharSequence getHeroText() {
        assert getActivity() != null;
        // The prefix view shows "$" by itself, so the hero text drops the first character of the
        // formatted amount. The amount is formatted with the same false flag as the sub-header.
        vHeroPrefix.setText("$");
        return StringUtils.highlightText(getActivity(),  StringUtils.formatDollarAmount(getActivity().getIntent().getDoubleExtra("CREDIT_RECEIVED", 0), false).substring(1));
    }

    @Override
    public int getConfirmTextId() {
        return R.string.share_screen_invite;
    }

    @Override
    public void onConfirm() {
        Activity context = getActivity();
        // Nothing happens when getActivity() returns null, so a click that arrives after the
        // fragment is detached does not touch settings or start an activity.
        if (context != null ) {
            SettingsHelper.getInstance(context).removeSignUpCredits();

            Intent intent = context.getIntent();
            ShareActivity.callMe(context,
                    intent.getIntExtra("RESTAURANT_ID", -1),
                    intent.getIntExtra("NEW_RESTAURANT_COUNT", 0),
                    intent.getBooleanExtra("IS_AT_RESTAURANT", false));
            // Finishing after ShareActivity is launched takes this dialog off the back stack.
            context.finish();
        }
    }

}
