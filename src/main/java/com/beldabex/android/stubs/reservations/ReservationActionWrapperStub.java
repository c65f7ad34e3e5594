/*
 * Base for a popup panel tied to one of four equal-width slots across the stub. show scales the
 * panel up from 0 around a pivot at the bottom of its slot; hide scales it back to 0 and then sets
 * it GONE. When present, the slot's ReservationActionStub is selected and its carrot shown along
 * with the panel, and is deselected with its carrot hidden on hide. mIsShowing guards against
 * repeated show or hide, mIsAnimating stays true until the scale animation ends, and subclasses
 * react through four empty hook methods.
 */
package com.beldabex.android.stubs.reservations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.beldabex.android.animations.DelayedInterpolator;
import com.beldabex.android.animations.SpringInterpolator;
import com.beldabex.android.stubs.CoverStub;

public abstract class ReservationActionWrapperStub extends CoverStub {

    ReservationActionWrapperListener mListener = null;
    ReservationActionStub vAction = null;
    int mPositionIndex = 0;
    /**
     * Height seen on the previous layout pass; -1 means no pass has happened yet.
     */
    int mStubHeight = -1;
    boolean mIsShowing = false;
    boolean mIsAnimating = false;
    boolean mFirstLayout = true;

    public ReservationActionWrapperStub(Activity activity, View parent, int actionResourceID, int positionIndex, ReservationActionWrapperListener listener) {
        super(activity, parent);

        mListener = listener;
        mPositionIndex = positionIndex;
        // A non-positive ID means no action button, leaving vAction null; each use checks for
        // that.
        if (actionResourceID > 0) {
            vAction = new ReservationActionStub(activity, parent, actionResourceID);
        }

        final ViewTreeObserver viewTreeObserver = vStub.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int stubHeight = vStub.getHeight();
                    // The listener stays registered, so onViewMeasured runs on every layout pass
                    // whose height equals the previous one, not only the first.
                    if (stubHeight == mStubHeight) {
                        onViewMeasured(stubHeight);
                    } else {
                        mStubHeight = stubHeight;
                    }
                }
            });
        }
    }

    public ReservationActionStub getActionStub() {
        return vAction;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    /**
     * Returns true when the back press was used to hide the panel.
     */
    public boolean onBackPressed() {
        boolean actionHidden = false;
        if (isShowing()) {
            hide();
            actionHidden = true;
        }

        return actionHidden;
    }

    public void onViewMeasured(int stubHeight) {
        // Splits the width into four slots and pivots at the centre of this slot's bottom edge.
        // For example, width 1080 and index 2 give slot 270, margin 135 and pivotX 675.
        int viewPagerWidth = vStub.getWidth() / 4;
        int stubMargin = viewPagerWidth / 2;
        vStub.setPivotX(mPositionIndex * viewPagerWidth + stubMargin);
        vStub.setPivotY(stubHeight);

        // The first stable layout collapses and hides the panel so it starts closed.
        if (mFirstLayout) {
            vStub.setScaleX(0);
            vStub.setScaleY(0);
            vStub.setVisibility(View.GONE);

            mFirstLayout = false;
        }
    }

    public void show(ReservationActionWrapperStub.AnimationStyle animationStyle) {
        show(animationStyle, true);
    }

    public void show(ReservationActionWrapperStub.AnimationStyle animationStyle, boolean animateActionStub) {
        if (!mIsShowing) {
            long stubAnimationDuration = 300;
            // Left and Right styles count as delayed; Bottom plays at once.
            boolean wasDelayed = animationStyle != ReservationActionWrapperStub.AnimationStyle.Bottom;
            Interpolator stubInterpolator = new SpringInterpolator(1);
            // Runs before mIsShowing is set, so isShowing still returns false inside the hook.
            onStartShowing(wasDelayed);
            mIsAnimating = true;
            mIsShowing = true;

            if (vAction != null) {
                vAction.setSelected(true);
            }


            if (wasDelayed) {
                long delay = 160;
                // A 160 ms delay lengthens the run from 300 to 460 ms, with the spring curve
                // wrapped in a DelayedInterpolator with 160 and 300.
                stubInterpolator = new DelayedInterpolator(stubInterpolator, delay, 300);
                stubAnimationDuration += delay;
            }

            vStub.setVisibility(View.VISIBLE);
            // Clearing the listener before cancel keeps an interrupted hide from running its end
            // callback. That callback would call onHidden and set the panel GONE just as this show
            // starts.
            vStub.animate().setListener(null).cancel();
            vStub.setScaleX(0);
            vStub.setScaleY(0);


            ViewPropertyAnimator animator = vStub.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mIsAnimating = false;
                    onShown(wasDelayed);
                }
            }).setInterpolator(stubInterpolator).setDuration(stubAnimationDuration);

            if (vAction != null) {
                vAction.showCarrot(wasDelayed);
            }

            animator.scaleX(1).scaleY(1);

            // Only the Bottom style notifies the listener; Left and Right shows skip it.
            if (animationStyle == ReservationActionWrapperStub.AnimationStyle.Bottom) {
                mListener.onShowAction();
            }
        }
    }

    public void hide() {
        hide(true);

    }

    public void hide(boolean animateActionStub) {
        hide(ReservationActionWrapperStub.AnimationStyle.Bottom, animateActionStub);
    }

    public void hide(ReservationActionWrapperStub.AnimationStyle animationStyle) {
        hide(animationStyle, true);
    }

    public void hide(ReservationActionWrapperStub.AnimationStyle animationStyle, boolean animateActionStub) {
        if (mIsShowing) {
            // Flags change before the animation starts, so a second hide or a show during the
            // shrink sees the new state.
            mIsAnimating = true;
            mIsShowing = false;

            if (vAction != null) {
                vAction.setSelected(false);
            }

            // As in show, this drops a pending show's end callback so onShown is not called for a
            // panel that is now hiding.
            vStub.animate().setListener(null).cancel();

            ViewPropertyAnimator animator = vStub.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mIsAnimating = false;
                    onHidden();
                    vStub.setVisibility(View.GONE);
                }
            }).setInterpolator(new DecelerateInterpolator()).setDuration(200);

            if (vAction != null) {
                vAction.hideCarrot();
                // The content bounce plays only when hiding in the Bottom style with
                // animateActionStub true.
                if (animationStyle == ReservationActionWrapperStub.AnimationStyle.Bottom && animateActionStub) {
                    vAction.animateBounce(false);
                }
            }

            animator.scaleX(0).scaleY(0);

            if (animationStyle == ReservationActionWrapperStub.AnimationStyle.Bottom) {
                mListener.onHideAction();
            }

            // Called after the shrink, the carrot animation and the listener call have all been
            // started, whereas onStartShowing runs first.
            onStartHiding();
        }
    }

    public void onStartHiding() {

    }

    public void onHidden() {

    }

    public void onStartShowing(boolean wasDelayed) {

    }

    public void onShown(boolean wasDelayed) {

    }

    public static enum AnimationStyle {
        Bottom, Left, Right
    }

    public static interface ReservationActionWrapperListener {
        void onShowAction();

        void onHideAction();
    }
}
