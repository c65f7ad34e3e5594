package com.beldabex.android.utils;

import android.app.Activity;
import android.text.Editable;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.EditText;

import com.beldabex.android.ui.ValidatingCCLayout;
import com.beldabex.android.ui.ValidatingLayout;

/**
 * Custom keyboard, composed of a numeric keypad integrated into the
 * layout.
 */
public class CustomKeyboardHelper {

    /**
     * The activity which contains the custom keyboard.
     */
    Activity mActivity;

    /**
     * Initialize. You must provide the activity which contains the layout.
     *
     * @param activity The activity which contains the keypad buttons.
     */
    public CustomKeyboardHelper(Activity activity) {
        mActivity = activity;
    }

    /***
     * This is used to handle the numpad and CC fields
     * onclick of any of those it inserts the text infront of the cursor into the focused editText
     * @param v ->  view which was clicked on
     */
    public void onKeyPressed(View v) {

        // Focus is read from the activity window, so the keypad buttons must not take focus
        // themselves. If they do, every press returns here without effect.
        final View currentFocus = mActivity.getWindow().getCurrentFocus();

        /* Check to see what the current focus it, if it's not an
         * Edit text field don't handle anything
         */
        if (currentFocus == null
                || !(currentFocus instanceof EditText)) {
            return;
        } else {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // The enclosing ValidatingLayout is switched to its OK state before any edit is made.
            // This happens for every key, including -100.
            ValidatingLayout validatingParent = getValidatingParent(currentFocus);
            if (validatingParent != null) {
                validatingParent.showOk();
            }

            EditText focus = (EditText) currentFocus;
            Editable editable = focus.getText();
            if (editable != null) {
                int start = focus.getSelectionStart();
                int end = focus.getSelectionEnd();
                /* Get the tag and parse out the buttons value */

                int key = Integer.parseInt((String) v.getTag());

                switch (key) {
                    // The -100 key consumes the press without editing. The haptic feedback and
                    // showOk above have already run.
                    case -100:
                        break;
                    /* Delete the selection or the previous character */
                    case -1:
                        // A selected range is deleted as a whole. Otherwise the one character
                        // before the cursor is removed.
                        if (end > start) {
                            editable.delete(start, end);
                        } else {
                            if (start != 0) {
                                editable.delete(start - 1, start);
                            } else {
                                // A backspace at position 0 in a card field is handed to the field
                                // holder's onBackPressed.
                                if (validatingParent != null && validatingParent instanceof ValidatingCCLayout) {
                                    ValidatingCCLayout cc = (ValidatingCCLayout) validatingParent;
                                    cc.getFieldHolder().onBackPressed();
                                }
                            }
                        }
                        break;
                    case -101:
                        // Inserts two zeros at the selection start; a selected range is not
                        // replaced.
                        editable.insert(start, "00");
                        break;
                    /* Insert Character */
                    default:
                        // Any other tag is inserted as its decimal text, so a tag of "12" inserts
                        // "12".
                        editable.insert(start, String.valueOf(key));
                        break;
                }
            }
        }
    }

    /**
     * Find the validating parent so that we can set the OK
     *
     * @param v The view to find the parent of
     * @return The parent {@link com.beldabex.android.ui.ValidatingLayout}
     */
    private ValidatingLayout getValidatingParent(View v) {
        ValidatingLayout vl = null;
        View curr = v;
        // The starting view itself counts. The walk stops at the first ValidatingLayout, or at a
        // parent that is not a View (the view root), which yields null.
        while (curr != null && curr.getParent() instanceof View && !(curr instanceof ValidatingLayout)) {
            curr = (View) curr.getParent();
        }
        if (curr instanceof ValidatingLayout) {
            vl = (ValidatingLayout) curr;
        }
        return vl;
    }
}
