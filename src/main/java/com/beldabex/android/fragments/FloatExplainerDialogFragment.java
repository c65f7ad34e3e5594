/*
 * Full-screen dialog that uses the base layout with fixed resource texts and then restyles it. The
 * header is hidden; the sub-header, body and footer are centred; and the image is moved below the
 * body. Confirming marks the explainer as seen. When the dialog was launched at startup, it also
 * opens RestaurantDisplayActivity with the restaurant extras before the base class finishes the
 * dialog.
 */
package com.beldabex.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.beldabex.android.R;
import com.beldabex.android.RestaurantDisplayActivity;
import com.beldabex.android.ui.views.nexa.NexaTextView;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.ViewUtils;

public class FloatExplainerDialogFragment extends FullScreenDialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The super call runs finalizeLayout, so every view already has its text and the styling
        // below overrides it. The header text and divider are hidden even though a header string
        // is supplied, which leaves the header wrapper visible.
        super.onActivityCreated(savedInstanceState);

        vHeader.setVisibility(View.GONE);
        vHeaderDivider.setVisibility(View.GONE);

        vSubHeader.setGravity(Gravity.CENTER);
        // 55 dip, converted to pixels, replaces the sub-header's top padding.
        ViewUtils.setPaddingTop(vSubHeader, AndroidUtils.convertDipToPix(getActivity(), 55));

        vBody.setGravity(Gravity.CENTER);
        ((NexaTextView)vBody).updateTypeface(10);
        // Adds margin_large_x to the body's existing top padding rather than replacing it.
        ViewUtils.setPaddingTop(vBody, vBody.getPaddingTop() + getResources().getDimensionPixelSize(R.dimen.margin_large_x));

        vFooter.setGravity(Gravity.CENTER);
        // The dimension is read in pixels, so the size is set with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        vFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.font_size_normal));
        vFooter.setTextColor(getResources().getColor(R.color.dusty_grey));
        ((NexaTextView)vFooter).updateTypeface(10);
        ViewUtils.setPaddingBottomResource(vFooter, R.dimen.margin_normal);

        // The cast assumes the image sits in a RelativeLayout; if it has no layout params, the
        // image keeps its original position.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vImage.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.fragment_dialog_fullscreen_body);
            vImage.setLayoutParams(layoutParams);
        }

        ViewUtils.setPaddingLeft(vImage, AndroidUtils.convertDipToPix(getActivity(), 20));

    }

    @Override
    public int getHeaderTextId() {
        return R.string.dialog_float_explainer_header;
    }

    @Override
    public int getSubHeaderTextId() {
        return R.string.dialog_float_explainer_sub_header;
    }

    @Override
    public int getBodyTextId() {
        return R.string.dialog_float_explainer_body;
    }

    @Override
    public int getImageResourceId() {
        return R.drawable.dialog_float_explainer;
    }

    @Override
    public int getFooterTextId() {
        return R.string.dialog_float_explainer_footer;
    }

    @Override
    public int getConfirmTextId() {
        return R.string.dialog_float_explainer_confirm;
    }

    @Override
    public void onConfirm() {
        final Activity activity = getActivity();
        if (activity != null) {
            SettingsHelper.getInstance(activity).markFloatExplainerSeen();

            Intent intent = activity.getIntent();
            // Only a launch flagged as coming from startup continues into the restaurant screen,
            // with -1, 0 and false as fallbacks for missing extras.
            final boolean bFromStartup = intent.getBooleanExtra("extra_from_startup", false);
            if (bFromStartup) {
                RestaurantDisplayActivity.callMe(activity, intent.getIntExtra("RESTAURANT_ID", -1), intent.getIntExtra("NEW_RESTAURANT_COUNT", 0), intent.getBooleanExtra("IS_AT_RESTAURANT", false));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
        }
        // Always calls the base confirm, which finishes the host with RESULT_OK when it is still
        // attached.
        super.onConfirm();
    }
}
