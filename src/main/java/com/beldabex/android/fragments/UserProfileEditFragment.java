/*
 * Edits the user's email, prefilled from an intent extra on a fresh start. Every text change
 * reruns the email validator, which enables or disables the Done action. Done calls save, which
 * finishes at once when nothing changed; otherwise it validates and dispatches
 * UserInfoEditOperation behind a loading screen. The USER_INFO_UPDATED receiver finishes the
 * activity on success, shows an inline error when the email is taken, and shows a general error
 * otherwise. Tapping the instructions text starts an email to the service instead.
 */
package com.beldabex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserInfoEditOperation;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.stubs.CoverActionBarTextAction;
import com.beldabex.android.ui.ValidatingLayout;
import com.beldabex.android.ui.ValidatingTextLayout;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.TrackingUtils;

public class UserProfileEditFragment extends AbstractDataProviderFragment {

    private CoverActionBarStub vActionBar;
    private CoverActionBarTextAction vDone;
    private View vBase;
    private ValidatingTextLayout vEmail;
    private TextView vInstructions;

    /**
     * The email from the intent; save and hasEmailChanged compare the trimmed field against it.
     */
    private String mOGEmail;
    private ValidatingLayout.Validator mEmailValidator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver field's initializer runs during construction, so it is already set when
        // onCreate registers it.
        addDelayedBroadcastReceiver(mUserInfoUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vBase = inflater.inflate(R.layout.fragment_user_profile_edit, container, false);
        assert vBase != null;

        /* Find views */
        vActionBar = new CoverActionBarStub(getActivity(), vBase);
        vActionBar.setTitle(R.string.fragment_user_profile_edit_title);
        // Done always saves with finishOnSave true, so an unchanged email just closes the screen.
        vDone = vActionBar.addAction(R.string.fragment_user_profile_edit_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(true);
            }
        });

        vEmail = (ValidatingTextLayout) vBase.findViewById(R.id.fragment_user_profile_edit_email);
        mEmailValidator = new ValidatingLayout.Validator() {
            @Override
            public boolean isValid(String value) {
                // The error text is reset on every check because the same view shows the
                // email-taken message set by the receiver.
                vEmail.getErrorText().setText(R.string.activity_register_error_email);
                return Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches();
            }
        };
        vEmail.setValidator(mEmailValidator);
        vEmail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {/* Do Nothing */}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {/* Do Nothing */}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reruns the validator, so the Done state follows the text as the user
                // types.
                updateDoneButton();
            }
        });
        vEmail.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        String linkText = getString(R.string.fragment_user_profile_edit_instructions_link);
        String regularText = getString(R.string.fragment_user_profile_edit_instructions);
        // The underline covers only the link part, from 0 to its length; the blue colour below
        // covers only the regular text appended after it.
        SpannableStringBuilder spanned = new SpannableStringBuilder(linkText);
        spanned.setSpan(new UnderlineSpan(), 0, spanned.length(), 0);
        spanned.append(regularText);
        spanned.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), linkText.length(), spanned.length(), 0);

        vInstructions = (TextView) vBase.findViewById(R.id.fragment_user_profile_edit_instructions);
        vInstructions.setText(spanned);
        // A tap anywhere on the text, not just on the underlined part, starts the email.
        vInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingUtils.accountActionRequestChange();
                AndroidUtils.sendEmailToCover(getActivity(), R.string.email_user_subject);
            }
        });

        return vBase;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The original email is read on every start, but it fills the field only on a fresh
        // start. The cursor is placed at the end of the prefilled text.
        mOGEmail = getActivity().getIntent().getStringExtra("EXTRA_USER_EMAIL");
        // On recreation the field is not overwritten, so the text the user had typed is kept.
        if (savedInstanceState == null) {
            /* Clean state, populate the data */
            vEmail.setText(mOGEmail);
            // Moves the cursor to the end of the prefilled text.
            vEmail.getEditText().setSelection(vEmail.getEditText().length());
        }
    }

    private boolean hasEmailChanged() {
        // The field is trimmed but mOGEmail is not; a null mOGEmail always counts as changed.
        return !vEmail.getText().trim().equals(mOGEmail);
    }

    private boolean hasAnythingChanged() {
        return hasEmailChanged();
    }

    private void updateDoneButton() {
        // Done depends only on format, so a valid but unchanged email still enables it.
        vDone.animateEnabled(mEmailValidator.isValid(vEmail.getText().trim()));
    }

    private void save(boolean finishOnSave) {
        // An unchanged email never reaches the network; with finishOnSave the activity just
        // closes.
        if (!hasAnythingChanged()) {
            if (finishOnSave) getActivity().finish();
            return;
        }

        // Runs validation before isValid is read, so an invalid email is stopped here with no
        // operation dispatched.
        vEmail.checkValid();

        if (vEmail.isValid()) {
            AndroidUtils.closeKeyboard(getActivity(), vEmail);
            // The loading screen stays up until the receiver handles the reply.
            showLoadingScreen(true);

            String email = vEmail.getText().trim();

            if (email.equals(mOGEmail)) email = null;

            /* Save the change */
            OperationDispatch.runOperation(new UserInfoEditOperation(getCoverApplication(), email));
        }
    }

    DelayedBroadcastReceiver mUserInfoUpdateReceiver = new DelayedBroadcastReceiver() {

        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            // On success the activity closes without hiding the loading screen.
            if (CoverOperation.wasSuccessful(intent)) {
                getActivity().finish();
            } else {
                // Only the email-taken case hides the loading screen and shows the error on the
                // field; any other failure falls through to showErrorMessage.
                if (intent.getBooleanExtra(UserInfoEditOperation.EXTRA_IS_EMAIL_TAKEN, false)) {
                    /* Specifically for email */
                    showLoadingScreen(false);
                    vEmail.getErrorText().setText(R.string.activity_register_error_email_taken);
                    vEmail.showError();

                } else {
                    /* Unspecified error */
                    showErrorMessage(R.string.fragment_user_profile_edit_save_error);
                }
            }
        }

        @Override
        public IntentFilter createFilter() {
            return new IntentFilter("USER_INFO_UPDATED");
        }
    };

}
