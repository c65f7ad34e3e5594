package com.beldabex.android.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.animations.SpringInterpolator;
import com.beldabex.android.fragments.AbstractDataProviderFragment;
import com.beldabex.android.stubs.CoverDialogStub;

/**
 * A Default DialogFragment implementation.
 *
 * This may either be used publically, or subclassed.
 */
public class CoverDialogFragment extends AbstractDataProviderFragment {

    protected boolean mShouldAnimate = true;
    protected CoverDialogStub vDialog;
    protected TextView vBody;
    protected View vOk, vBase;
    protected CoverDialogInterface mInterface;

    protected static boolean sAnimateOnCreate = true;

    /**
     * Creates an instance of the fragment.  If you would subclass this fragment,
     * You will probably want to pass new arguments that are used in your subclass.
     */
    public static CoverDialogFragment newInstance(String title, String message, boolean animate) {
        // The flag goes through a static field rather than the arguments, so it is read by
        // whichever instance runs onCreate next, not only by this one.
        sAnimateOnCreate = animate;

        Bundle args = new Bundle();
        args.putString("ARG_TITLE", title);
        args.putString("ARG_MESSAGE", message);
        CoverDialogFragment dialogFragment = new CoverDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Animate for creation
        setShouldAnimate(sAnimateOnCreate);
        // Cleared after the first read, so a fragment instance created later without a new
        // newInstance call starts with no entry animation.
        sAnimateOnCreate = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vBase = inflater.inflate(getLayoutResourceID(), container, false);
        return vBase;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so vBase is already inflated when createDialogStub passes it
        // on.
        onFinalizeLayout();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement CoverDialogInterface; any other activity makes
            // attach fail with a RuntimeException.
            mInterface = (CoverDialogInterface) activity;
        }
        catch (Exception e) {
            throw new RuntimeException("Activity does not implement DialogCallback");
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        Animator animator = null;

        // With no activity this returns null, and the framework applies no custom animator.
        if (getActivity() != null) {
            // Obtain the visible window height
            Rect rect = new Rect();
            Window win = getActivity().getWindow();
            // Slides by the visible window height; with an 1800 px frame, enter runs 1800 to 0 and
            // exit runs 0 to 1800.
            win.getDecorView().getWindowVisibleDisplayFrame(rect);

            // Base values for animator
            float[] values;
            if (enter) {
                values = new float[]{rect.height(), 0};
            } else {
                values = new float[]{0, rect.height()};
            }

            // Base and modify animator
            animator = ObjectAnimator.ofFloat(getView(), "translationY", values);
            animator.setInterpolator(enter ? new SpringInterpolator(.65f) : new DecelerateInterpolator(1.2f));
            animator.setDuration(enter ? 600 : 450);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // mShouldAnimate is read when the animation starts, so the manager can skip
                    // its overlay fade to match.
                    mInterface.onDialogAnimated(enter, mShouldAnimate);
                }
            });

            // A zero duration instead of no animator keeps onAnimationStart firing, so the overlay
            // callback still runs on unanimated show and close.
            if (!mShouldAnimate) { animator.setDuration(0); }
        }
        return animator;
    }

    /**
     * Handles back button input.  Defaults to forwarding to the interface.
     * @return whether the back button is handled.
     */
    public boolean onBackPressed() {
        // Reports handled whenever an interface is attached, since closing is handed to it.
        boolean result = false;

        if (mInterface != null) {
            result = true;
            mInterface.onDialogClose(true);
        }
        return result;
    }

    /**
     * Handles ok presses.  If you use a different ID for the Ok button,
     * this should be overriden.
     */
    public void onOkPressed() { onOutsidePress(); }

    /**
     * Handles outside presses.  This should be overriden depending on the type of dialog.
     */
    public void onOutsidePress() {
        if (mInterface != null) {
            mInterface.onDialogClose(true);
        }
    }

    /**
     * @return the layout resource ID that this dialog inflates
     */
    public int getLayoutResourceID() {
        return 2130903092;
    }

    /**
     * @return the layout resource ID that this dialog uses for content
     */
    public int getDialogContentResourceID() {
        return 2130903091;
    }

    /**
     * @return whether the dialog shows an X button.
     */
    public boolean shouldIncludeClose() {
        return false;
    }

    /**
     * Creates the dialog stub.
     */
    public CoverDialogStub createDialogStub() {
        // Subclasses change the layout, content or close button through the three getters above;
        // the message text and OK button may be absent from the content.
        CoverDialogStub dialogStub = new CoverDialogStub(this, vBase, getDialogContentResourceID(), shouldIncludeClose());
        if (dialogStub.getView() != null) {
            vBody = (TextView) dialogStub.getView().findViewById(R.id.text_message);
            vOk = dialogStub.getView().findViewById(R.id.btn_ok);

            if (vOk != null) {
                vOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOkPressed();
                    }
                });
            }
        }
        return dialogStub;
    }

    /**
     * Sets up the final layout.
     */
    public void onFinalizeLayout() {
        vDialog = createDialogStub();

        if (getArguments() != null) {
            String title = getArguments().getString("ARG_TITLE");

            // An empty or missing title or message leaves the layout's own text in place.
            if (!TextUtils.isEmpty(title)) {
                vDialog.setTitle(title);
            }

            String message = getArguments().getString("ARG_MESSAGE");

            if (!TextUtils.isEmpty(message) && vBody != null) {
                vBody.setText(message);
            }
        }
    }

    /**
     * Sets whether the dialog animates.
     */
    public void setShouldAnimate(boolean shouldAnimate) {
        mShouldAnimate = shouldAnimate;
    }

    /**
     * For help with having no animations.
     */
    protected View.OnTouchListener mDisablingTouchListener = new View.OnTouchListener() {
        // Returns true for every event, so a view it is set on consumes all touches.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
}
