/*
 * Overlays an undo cover on a list row: onDeleted slides the cover in from the left while the row
 * content shrinks and fades, and onUndone, which the undo button also fires, plays the reverse.
 * Both report the row index last passed to layoutStub to the OnDeleteUndoListener, so layoutStub
 * should run before a delete is shown. hide then collapses the parent row with a height animation.
 * When that ends, it puts the cover back off-screen, runs the caller's callback and restores the
 * row's layout height.
 */
package com.beldabex.android.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.animations.ViewHeightAnimator;

/** Stub view shown over a deleted row, with a label and an "Undo" button. */
public class CoverUndoStub extends CoverStub {

    private OnDeleteUndoListener mDeleteUndoListener = null;
    private View vRowContent = null;
    private TextView vUndoLabel = null;
    private View vUndoButton = null;
    private ViewHeightAnimator mViewHeightAnimator = null;

    /**
     * Row position reported to the listener; it stays 0 until layoutStub sets it.
     */
    private int mListIndex = 0;

    public CoverUndoStub(Activity activity, View parent, View rowContent, int labelResourceID, OnDeleteUndoListener deleteUndoListener) {
        super(activity, parent);

        vRowContent = rowContent;

        vUndoLabel = (TextView) vStub.findViewById(R.id.undoLabelTextView);
        vUndoLabel.setText(labelResourceID);
        vUndoButton = vStub.findViewById(R.id.undoButton);
        // A click runs the same reversal and listener call as a direct onUndone call.
        vUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUndone();
            }
        });
        mDeleteUndoListener = deleteUndoListener;
    }

    @Override
    public int getStubID() {
        return R.id.undoStub;
    }

    /**
     * With forceReset true, running animations are dropped and the resting position chosen by
     * animateBack is applied before the new index is stored.
     */
    public void layoutStub(int listIndex, boolean animateBack, boolean forceReset) {
        if (forceReset) {
            resetAnimations(animateBack);
        }
        mListIndex = listIndex;
    }

    /**
     * Cancels running animations and snaps to a resting state. With animateBack false the cover
     * moves one full width to the left, out of sight; with true it sits at 0, covering the row. In
     * both cases the row content is restored to full opacity and scale.
     */
    public void resetAnimations(boolean animateBack) {
        if (!animateBack) {
            vStub.animate().cancel();
            vStub.setTranslationX(-vStub.getWidth());
            vRowContent.animate().cancel();
            vRowContent.setAlpha(1);
            vRowContent.setScaleX(1.0f);
            vRowContent.setScaleY(1.0f);
        } else {
            vStub.animate().cancel();
            vStub.setTranslationX(0);
            vRowContent.animate().cancel();
            vRowContent.setAlpha(1);
            vRowContent.setScaleX(1.0f);
            vRowContent.setScaleY(1.0f);

        }
    }

    public void updateUndoLabel(String labelText) {
        vUndoLabel.setText(labelText);
    }

    public void onDeleted() {
        vStub.setVisibility(View.VISIBLE);

        // Starting one width to the left makes the cover slide in from off-screen instead of
        // appearing in place.
        vStub.setTranslationX(-vStub.getWidth());
        vStub.animate().translationX(0).setInterpolator(new DecelerateInterpolator()).setDuration(300);
        vRowContent.animate().scaleX(0.6f).scaleY(0.6f).alpha(0).setInterpolator(new DecelerateInterpolator()).setDuration(400);

        if (mDeleteUndoListener != null) {
            mDeleteUndoListener.onRowDeleted(mListIndex);
        }
    }

    public void onUndone() {
        vStub.animate().translationX(-vStub.getWidth()).setInterpolator(new DecelerateInterpolator()).setDuration(400);
        vRowContent.animate().scaleX(1f).scaleY(1f).alpha(1).setInterpolator(new DecelerateInterpolator()).setDuration(400);

        if (mDeleteUndoListener != null) {
            mDeleteUndoListener.onRowUnDeleted(mListIndex);
        }
    }

    public void hide(final Runnable onHiddenRunnable) {
        // Captured before animating so the parent's layout height can be put back once the
        // collapse ends.
        final int startHeight = vParent.getHeight();

        // Disabled so undo cannot be pressed while the row collapses; onAnimationEnd enables it
        // again.
        vUndoButton.setEnabled(false);

        // The animator is built with the parent's current height and 0 as its bounds, over 250 ms.
        mViewHeightAnimator = new ViewHeightAnimator(250, vParent, startHeight, 0);
        mViewHeightAnimator.setInterpolator(new DecelerateInterpolator());
        mViewHeightAnimator.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetAnimations(false);
                mViewHeightAnimator = null;
                if (onHiddenRunnable != null) {
                    onHiddenRunnable.run();
                }
				// The callback runs while the parent still has its collapsed height. Only
				// afterwards is the height set back to startHeight, so the row view is full size
				// again if it is reused.
				final ViewGroup.LayoutParams lp = vParent.getLayoutParams();
                if (lp != null) {
                    lp.height = startHeight;
                    vParent.setLayoutParams(lp);
                }

                vUndoButton.setEnabled(true);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mViewHeightAnimator.start();
    }

    /**
     * Does nothing when no collapse is running, because the field is cleared when a collapse ends.
     */
    public void cancelHiding() {
        if (mViewHeightAnimator != null) {
            mViewHeightAnimator.cancel();
        }
    }


    public interface OnDeleteUndoListener {
        public void onRowDeleted(int listIndex);

        public void onRowUnDeleted(int listIndex);
    }
}
