/*
 * Wraps an inflated loading_bar layout and switches between a loading overlay and a success
 * overlay by toggling visibility. Callers show or hide the loading overlay directly, while
 * showSuccess fades in the success overlay, springs in the check mark and then runs an optional
 * callback; reset hides both overlays.
 */
package com.beldabex.android.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.beldabex.android.R;
import com.beldabex.android.animations.SpringInterpolator;

public class LoadingBar extends FrameLayout {

    View vLoadingOverlay;
    View vLoadingSpinner;
    View vSuccessOverlay;
    View vSuccessCheck;

    public LoadingBar(Context context) {
        super(context);
        initialize();
    }

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public LoadingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Every constructor calls this, and each call inflates the layout into this view again, so
     * calling it a second time would add a second copy of the children.
     */
    public void initialize() {
        inflate(getContext(), R.layout.loading_bar, this);

        vLoadingOverlay = findViewById(R.id.cov_loading_overlay);
        vLoadingSpinner = findViewById(R.id.cov_loading_spinner);
        vSuccessOverlay = findViewById(R.id.cov_success_overlay);
        vSuccessCheck = findViewById(R.id.cov_success_check);
    }

    /**
     * The cast requires the spinner's layout params to be RelativeLayout params; passing 0 to
     * addRule clears horizontal centring so the right-parent alignment takes effect.
     */
    public void rightAlignSpinner() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vLoadingSpinner.getLayoutParams();
        if (params != null) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vLoadingSpinner.setLayoutParams(params);
        }
    }

    public void showLoading() {
        vLoadingOverlay.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        vLoadingOverlay.setVisibility(View.GONE);
    }

    /**
     * The overlay fades in over 100 ms while the check grows from zero scale and alpha over 400
     * ms; the callback runs 500 ms after the check animation ends, so roughly 900 ms after this
     * call.
     */
    public void showSuccess(final Runnable onSuccess) {
        vSuccessOverlay.setVisibility(View.VISIBLE);
        vSuccessOverlay.setAlpha(0f);
        vSuccessOverlay.animate().alpha(1f).setDuration(100);
        vSuccessCheck.setScaleX(0f);
        vSuccessCheck.setScaleY(0f);
        vSuccessCheck.setAlpha(0f);
        vSuccessCheck.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setInterpolator(new SpringInterpolator(1.2f))
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (onSuccess != null) {
                            new Handler().postDelayed(onSuccess, 500);
                        }
                    }
                });
    }

    public void reset() {
        vLoadingOverlay.setVisibility(View.GONE);
        vSuccessOverlay.setVisibility(View.GONE);
        vSuccessOverlay.setAlpha(0f);
    }

    /**
     * The superclass state is computed and discarded, and null is returned, so nothing is restored
     * for this view.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        return null;
    }
}
