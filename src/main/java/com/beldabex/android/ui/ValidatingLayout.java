/*
 * Frame layout that stacks an edit area and an error banner, and animates between them to report
 * validation results. Construction inflates a base layout and reads styled attributes for icons,
 * error colour, error text and the edit stub. It then hands the inflated stub to subclasses
 * through onEditStubInflated and onInflateAttributes; children declared in XML are moved into the
 * stub holder in onFinishInflate. Subclasses supply validation by overriding checkValid,
 * checkValidOrEmpty and requestEditFocus, and report results through setValid. mErrorShown tracks
 * which state is on screen, so showError and showOk animate only when that state changes.
 */
package com.beldabex.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.ui.views.LoadingBar;

/**
 * {@link android.widget.FrameLayout} that contains an edit view, and
 * an Error message.
 * <p/>
 * Upon entering an invalid input, the layout animates an
 * error to indicate the input is invalid.
 * <p/>
 * Click on the error message to dismiss the error view.
 */
public class ValidatingLayout extends FrameLayout {

    /**
     * Implement this interface to validate the text
     * entered in the EditText of {@link com.beldabex.android.ui.ValidatingTextLayout}
     */
    public interface Validator {
        /**
         * Check if @param text is a valid input.
         *
         * @param text the text to validate
         * @return true if the input is valid, false otherwise
         */
        boolean isValid(String text);
    }

    /**
     * Shared by every instance for both the show and hide animations.
     */
    protected static final Interpolator ANIMATION_INTERPOLATOR = new DecelerateInterpolator();

    protected ImageView vEditIcon;
    protected View vError;
    protected TextView vErrorText;
    protected View vBase;
    protected ImageView vErrorIcon;
    protected View vEdit;
    protected LoadingBar vLoadingBar;

    /**
     * Parent of the edit stub and of any XML children moved in by onFinishInflate.
     */
    protected ViewGroup vEditStubHolder;
    protected View vEditStub;

    protected Validator mValidator;

    /**
     * Last validation result; it starts false and is shown through displayValidState.
     */
    protected boolean mValid;

    protected Drawable mEditIconDrawable;
    protected Drawable mValidatedDrawable;

    /**
     * When the error message is visible, and the user clicks
     * on it, the application should go back to the input
     * stub.
     * <p/>
     * This is the listener of the error layout click.
     */
    private OnClickListener mErrorClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            requestEditFocus();
            showOk();
        }
    };

    /**
     * True while the error banner is shown or sliding in; it guards showError and showOk so that
     * repeated calls do not restart animations.
     */
    protected boolean mErrorShown = false;

    public ValidatingLayout(Context context) {
        super(context);

        // onFinishInflate only runs for XML inflation, so a layout built in code attaches its base
        // view here. With null attributes, no stub, icon or error colour is set up.
        initialize(context, null);
        addView(vBase);
    }

    public ValidatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);
    }

    public ValidatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context, attrs);
    }

    /**
     * Runs inside the constructor chain, so the overridden hooks it calls execute before subclass
     * field initializers.
     */
    protected void initialize(Context context, AttributeSet attrs) {
        // inflate base layout
        vBase = LayoutInflater.from(context).inflate(2130903107, this, false);
        vEdit = vBase.findViewById(R.id.validated_edit_edit);
        vEditIcon = (ImageView) vBase.findViewById(R.id.validated_edit_edit_icon);
        vEditStubHolder = (ViewGroup) vBase.findViewById(R.id.validated_edit_edit_stub_holder);

        vError = vBase.findViewById(R.id.validated_edit_error);
        vError.setOnClickListener(mErrorClickListener);
        vErrorIcon = (ImageView) vBase.findViewById(R.id.validated_edit_error_icon);
        vErrorText = (TextView) vBase.findViewById(R.id.validated_edit_error_text);

        // Only XML-inflated layouts reach this block; all attribute-driven setup, including the
        // edit stub, depends on it.
        if (attrs != null) {
            TypedArray classAttrs = context.obtainStyledAttributes(attrs, R.styleable.ValidatingLayout);
            // if we should show icons
            boolean showIcons = classAttrs.getBoolean(1, true);
            if (showIcons) {
                vEditIcon.setVisibility(VISIBLE);
                vErrorIcon.setVisibility(VISIBLE);

                // An unset attribute yields -1. Any value of 0 or below falls back to the subclass
                // icon, and the base default of -1 leaves no icon at all.
                int iconId = classAttrs.getResourceId(3, -1);
                if (iconId <= 0) iconId = getEditIconResourceID();
                if (iconId > 0) {
                    mEditIconDrawable = context.getResources().getDrawable(iconId);
                    // The validated icon is loaded only together with an edit icon, so a non-null
                    // mEditIconDrawable implies a non-null mValidatedDrawable.
                    mValidatedDrawable = context.getResources().getDrawable(2130837778);

                    vEditIcon.setImageDrawable(mEditIconDrawable);
                }
            }

            // check if we should use a hard error
            boolean useHarshError = classAttrs.getBoolean(2, true);
            // The harsh and soft choices differ only in the background colour given to the error
            // icon and error text.
            final int errorBgColor;
            if (useHarshError) {
                errorBgColor = context.getResources().getColor(2131230795);
            } else {
                errorBgColor = context.getResources().getColor(2131230789);
            }

            vErrorIcon.setBackgroundColor(errorBgColor);
            vErrorText.setBackgroundColor(errorBgColor);

            // A non-empty attribute replaces the error text; otherwise the base layout's text
            // stays until a subclass sets one.
            String errorText = classAttrs.getString(4);
            if (!TextUtils.isEmpty(errorText)) {
                vErrorText.setText(errorText);
            }

            // Same fallback as the icon: a value of 0 or below defers to getEditLayoutResourceID.
            // The base return of -1 means no stub is inflated and onEditStubInflated is never
            // called.
            int stubId = classAttrs.getResourceId(0, -1);
            if (stubId <= 0) stubId = getEditLayoutResourceID();
            if (stubId > 0) {
                vEditStub = LayoutInflater.from(context).inflate(stubId, vEditStubHolder, false);
                vEditStubHolder.addView(vEditStub);
                // Subclasses wire their listeners here, after the stub is attached to the holder.
                onEditStubInflated(vEditStub);
            }
            // Recycled before onInflateAttributes, which obtains its own TypedArray for the
            // subclass styleable.
            classAttrs.recycle();

            onInflateAttributes(context, attrs);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Each child added to this frame from XML is moved into the stub holder. Index 0 is always
        // taken because every removal shifts the next child to the front; with two children, both
        // passes read index 0.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = getChildAt(0);
            removeView(view);
            vEditStubHolder.addView(view);
        }
        // Added last, so the base layout ends up as the only direct child.
        addView(vBase);
    }

    /**
     * Returns -1 to mean no icon; subclasses override this to supply one.
     */
    protected int getEditIconResourceID() {
        return -1;
    }

    protected int getEditLayoutResourceID() {
        return -1;
    }

    protected void onEditStubInflated(View view) {

    }

    protected void onInflateAttributes(final Context context, AttributeSet attrs) {

    }

    protected void requestEditFocus() {
    }

    /**
     * Stores the result and refreshes the banner immediately; for example, setValid(false) with no
     * error showing slides the error in.
     */
    public void setValid(boolean valid) {
        mValid = valid;

        displayValidState();
    }

    public void checkValidOrEmpty() {

    }

    public void checkValid() {

    }

    public boolean isValid() {
        return mValid;
    }

    public Validator getValidator() {
        return mValidator;
    }

    /**
     * Re-checks existing input against the new validator; in this class that check is a no-op.
     */
    public void setValidator(Validator validator) {
        mValidator = validator;

        checkValidOrEmpty();
    }

    /**
     * Find a view inside the edit stub holder by its id.
     */
    public View findStubViewById(int id) {
        return vEditStubHolder.findViewById(id);
    }

    /**
     * Get the error {@link android.widget.TextView}
     */
    public TextView getErrorText() {
        return vErrorText;
    }

    /**
     * Get the {@link com.beldabex.android.ui.views.LoadingBar}
     * inside the edit layout
     *
     * @return the {@link com.beldabex.android.ui.views.LoadingBar}, inflated from its stub on first use
     */
    public LoadingBar getLoadingBar() {
        // A ViewStub replaces itself on its first inflate and cannot be found again, so the
        // inflated bar is cached for the loading methods below.
        if (vLoadingBar == null) {
            ViewStub vLoadingBarStub = (ViewStub) vBase.findViewById(R.id.validated_edit_loading_bar_stub);
            vLoadingBar = (LoadingBar) vLoadingBarStub.inflate();
        }
        return vLoadingBar;
    }

    public void showLoading() {
        getLoadingBar().showLoading();
    }

    public void hideLoading() {
        getLoadingBar().hideLoading();
    }

    public void showSuccess(Runnable onSuccessComplete) {
        getLoadingBar().showSuccess(onSuccessComplete);
    }

    public void resetLoadingBar() {
        getLoadingBar().reset();
    }

    /**
     * Displays the state of this layout, if {@link #mValid}
     * is true, the ui is refreshed to show the OK state, otherwise,
     * the ui is refreshed to show the error state.
     */
    protected void displayValidState() {
        if (mValid) {
            showOk();
        } else {
            showError();
        }
    }

    public void showError() {
        if (!mErrorShown) {
            mErrorShown = true;

            if (vEdit != null) {
                // The edit view slides down by its own height over 225 ms while the error slides
                // from one height above into place.
                vEdit.setPivotY(vEdit.getHeight());
                vEdit.setTranslationY(0);
                vEdit.animate()
                        .setDuration(225)
                        .translationY(vEdit.getHeight())
                        .setInterpolator(ANIMATION_INTERPOLATOR);
            }

            if (vError != null) {
                vError.setVisibility(View.VISIBLE);
                vError.setPivotY(0);
                vError.setTranslationY(-vError.getHeight());
                vError.animate()
                        .setDuration(225)
                        .translationY(0)
                        .setInterpolator(ANIMATION_INTERPOLATOR)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                // Once the error is fully shown, the loading bar returns to its
                                // initial state.
                                resetLoadingBar();
                            }
                        });
            }
        }
    }

    public void showOk() {
        // Does nothing unless an error is shown, so the icon below is refreshed only when leaving
        // the error state.
        if (mErrorShown) {
            mErrorShown = false;

            if (vEdit != null) {
                vEdit.setPivotY(vEdit.getHeight());
                // Jumps to the fully hidden position first, so an interrupted show animation still
                // reverses from a known start.
                vEdit.setTranslationY(vEdit.getHeight());
                vEdit.animate()
                        .setDuration(225)
                        .translationY(0)
                        .setInterpolator(ANIMATION_INTERPOLATOR);
            }

            if (vError != null) {
                vError.setPivotY(0);
                vError.setTranslationY(0);
                // A view's animator keeps its listener between animations; clearing it stops the
                // loading-bar reset from also firing when this hide ends.
                vError.animate()
                        .setDuration(225)
                        .translationY(-vError.getHeight())
                        .setInterpolator(ANIMATION_INTERPOLATOR)
                        .setListener(null);
            }

            if (mEditIconDrawable != null && vEditIcon != null) {
                Drawable drawable;
                // A valid result cross-fades from the edit icon to the validated icon over 225 ms;
                // an invalid one just restores the edit icon.
                if (mValid) {
                    drawable = new TransitionDrawable(new Drawable[]{
                            mEditIconDrawable,
                            mValidatedDrawable,
                    });
                    ((TransitionDrawable) drawable).setCrossFadeEnabled(true);
                } else {
                    drawable = mEditIconDrawable;
                }
                vEditIcon.setImageDrawable(drawable);
                if (mValid) {
                    ((TransitionDrawable) drawable).startTransition(225);
                }
            }
        }
    }
}
