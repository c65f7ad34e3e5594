/*
 * Drives one reservation action button: it finds the icon, icon text, label, carrot and overlay
 * views inside the given parent and styles them for a selected or deselected state. It also
 * animates the carrot, the overlay and a small scale bounce on the content. Setters return this so
 * label, icon, icon text and click listener can be chained. Pivots and the carrot's hidden offset
 * are set only after the parent's height repeats across two layout passes, so carrot and bounce
 * animations depend on that first stable layout.
 */
package com.beldabex.android.stubs.reservations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.animations.BoomerangInterpolator;
import com.beldabex.android.animations.DelayedInterpolator;
import com.beldabex.android.animations.SpringInterpolator;
import com.beldabex.android.data.Two;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.ui.views.BouncyTouchListener;
import com.beldabex.android.utils.StringUtils;
import com.beldabex.android.utils.ViewUtils;

public class ReservationActionStub extends CoverStub {

    View vContent = null;
    ImageView vIcon = null;
    TextView vIconText = null;
    TextView vLabel = null;
    View vCarrot = null;
    View vOverlay = null;

    int mDeselectedIconResource = 0;
    int mSelectedIconResource = 0;
    /**
     * Height seen on the previous layout pass; -1 ensures the first pass never matches.
     */
    int mActionHeight = -1;
    boolean mSelected = false;

    public ReservationActionStub(Activity activity, View actionStub) {
        super(activity, actionStub);

        // If the parent is null, for example when the ID lookup in the three-argument constructor
        // finds nothing, every child view field stays null.
        if (vParent != null) {
            vCarrot = vParent.findViewById(R.id.reservationActionCarrot);
            vOverlay = vParent.findViewById(R.id.reservationActionOverlay);
            vContent = vParent.findViewById(R.id.reservationActionContent);
            vIcon = (ImageView) vParent.findViewById(R.id.reservationActionIcon);
            vIconText = (TextView) vParent.findViewById(R.id.reservationActionIconText);
            vLabel = (TextView) vParent.findViewById(R.id.reservationActionLabel);

            final ViewTreeObserver viewTreeObserver = vParent.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final int actionHeight = vParent.getHeight();
                        // Wait until the height is stable across two layout passes
                        if (actionHeight == mActionHeight) {
                            vParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // Moves the carrot up by its own height so it starts hidden;
                            // showCarrot animates it back to 0.
                            vCarrot.setTranslationY(-vCarrot.getHeight());

                            // Content scales around its horizontal centre and a point three
                            // quarters of the way down. For example, a 200x80 content view gets
                            // pivot (100, 60).
                            vContent.setPivotX(vContent.getWidth() / 2f);
                            vContent.setPivotY(vContent.getHeight() * 3f / 4f);
                        } else {
                            mActionHeight = actionHeight;
                        }
                    }
                });
            }

            // Touches on the whole action go to BouncyTouchListener, which is given the content
            // view.
            vParent.setOnTouchListener(new BouncyTouchListener(vContent));
        }
    }

    @Override
    public int getStubID() {
        // Returns 0; this stub's view is the parent passed in, which getView returns directly.
        return 0;
    }

    @Override
    public View getView() {
        return vParent;
    }


    public ReservationActionStub(Activity activity, View parent, int actionResourceID) {
        // Resolves the action view as a child of parent by ID before delegating.
        this(activity, parent.findViewById(actionResourceID));
    }

    public ReservationActionStub setLabel(CharSequence label) {
        vLabel.setText(label);
        return this;
    }

    public ReservationActionStub setLabel(int labelResourceID) {
        return setLabel(getContext().getString(labelResourceID));
    }

    /**
     * Unpacks the pair as deselected icon first and selected icon second.
     */
    public ReservationActionStub setIcon(Two<Integer, Integer> iconResources) {
        return setIcon(iconResources.first, iconResources.second);
    }

    public ReservationActionStub setIcon(int deselectedIconResource, int selectedIconResourceID) {
        mSelectedIconResource = selectedIconResourceID;
        mDeselectedIconResource = deselectedIconResource;
        // Shows whichever icon matches the current selection, so icons can be set before or after
        // select.
        vIcon.setImageResource(mSelected ? mSelectedIconResource : mDeselectedIconResource);
        vIcon.setVisibility(View.VISIBLE);
        return this;
    }

    public ReservationActionStub setIconText(CharSequence text) {
        vIconText.setText(text);
        vIconText.setVisibility(View.VISIBLE);
        // Removing the label's top padding makes room for the icon text. Re-applying the selection
        // state restyles the newly set text.
        ViewUtils.setPaddingTop(vLabel, 0);
        setSelected(mSelected);
        return this;
    }

    public ReservationActionStub setOnClickListener(View.OnClickListener clickListener) {
        vParent.setOnClickListener(clickListener);
        return this;
    }

    public void hideOverlay() {
        showOverlay(false, true);
    }

    /**
     * An animated show fades the overlay to 0.9 alpha. An animated hide fades it to 0 and sets it
     * GONE only when the fade ends. Show clears the listener left by a hide so its own fade does
     * not end by making the overlay GONE.
     */
    public void showOverlay(boolean show, boolean animate) {
        if (animate) {
            if (show) {
                vOverlay.setVisibility(View.VISIBLE);
                vOverlay.animate().alpha(0.9f).setInterpolator(new DecelerateInterpolator()).setListener(null);
            } else {
                vOverlay.animate().alpha(0.0f).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        vOverlay.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            // Without animation, visibility and alpha jump to the same end values the animated
            // paths reach.
            vOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
            vOverlay.setAlpha(show ? 0.9f : 0.0f);
        }
    }

    public void setOverlayOnClickListener(View.OnClickListener overlayClickListener) {
        vOverlay.setOnClickListener(overlayClickListener);
    }

    public View getContent() {
        return vContent;
    }

    public TextView getIconTextView() {
        return vIconText;
    }

    public ImageView getIcon() {
        return vIcon;
    }

    public View getCarrot() {
        return vCarrot;
    }

    public void setSelected(boolean selected) {
        if (selected) {
            select();
        } else {
            deselect();
        }
    }

    public void select() {
        // Highlights the current icon text, swaps in the selected icon and switches the label to
        // the "on" colour list.
        vIconText.setText(StringUtils.highlightText(getContext(), vIconText.getText(), StringUtils.HighlightStyle.NORMAL));
        vIcon.setImageResource(mSelectedIconResource);
        vLabel.setTextColor(getContext().getResources().getColorStateList(R.color.addReservationActionTextOn));
        mSelected = true;
    }

    public void deselect() {
        // Converting to a plain String drops styling spans such as the highlight added by select.
        vIconText.setText(vIconText.getText().toString());
        vIcon.setImageResource(mDeselectedIconResource);
        vIcon.setPressed(true);
        vIcon.setPressed(false);
        vLabel.setTextColor(getContext().getResources().getColorStateList(R.color.addReservationActionTextOff));
        mSelected = false;
    }

    public void showCarrot(boolean shouldDelay) {
        // The slide takes 300 ms by default. When delayed, it takes 450 ms and the decelerate
        // curve is wrapped in a DelayedInterpolator with 225 and 225.
        long animationDuration = 300;
        Interpolator animationInterpolator = new DecelerateInterpolator();
        if (shouldDelay) {
            animationDuration = 450;
            animationInterpolator = new DelayedInterpolator(animationInterpolator, 225, 225);
        }
        vCarrot.setVisibility(View.VISIBLE);
        // Alpha is reset to 1 and any running carrot animation is cancelled, so the slide starts
        // from the carrot's current position.
        vCarrot.setAlpha(1);
        vCarrot.animate().cancel();
        vCarrot.animate().translationY(0).setDuration(animationDuration).setInterpolator(animationInterpolator);
    }

    public void hideCarrot() {
        vCarrot.animate().cancel();
        // Slides the carrot up by its own height, back to the offset applied on the first stable
        // layout.
        vCarrot.animate().translationY(-vCarrot.getHeight()).alpha(1).setDuration(300).setInterpolator(new DecelerateInterpolator());
    }

    public void animateBounce(boolean shouldDelay) {
        // Content animates toward 0.98 scale over 500 ms with a BoomerangInterpolator. A delayed
        // run lasts 550 ms, with that curve wrapped in a DelayedInterpolator with 50 and 500.
        long animationDuration = 500;
        Interpolator animationInterpolator = new BoomerangInterpolator(new DecelerateInterpolator(), new SpringInterpolator(3.5f), 200, 300);
        if (shouldDelay) {
            animationDuration += 50;
            animationInterpolator = new DelayedInterpolator(animationInterpolator, 50, 500);
        }
        // Resetting scale to 1 first makes each bounce start from full size even if an earlier one
        // was cut short.
        vContent.setScaleX(1f);
        vContent.setScaleY(1f);
        vContent.animate().scaleX(0.98f).scaleY(0.98f).setInterpolator(animationInterpolator).setDuration(animationDuration);
    }

}
