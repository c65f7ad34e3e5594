/*
 * Collects card details through a validating layout and, once every field is filled, dispatches a
 * card-add operation, then waits for a local broadcast with its outcome. onCreditCardComplete
 * shows the loading screen, runs the operation and sets mAddingCreditCard. The receiver clears
 * that flag after it handles the result. While the flag is set, onBackPressed consumes the back
 * button. A successful add plays the validator's success display, then sets the activity result to
 * OK and finishes the activity.
 */
package com.beldabex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvono.views.FieldHolder;
import com.beldabex.android.R;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserCreditCardAddOperation;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.ui.ValidatingCCLayout;
import com.beldabex.android.ui.ValidatingLayout;
import com.beldabex.android.utils.StringUtils;

/**
 * User credit card add fragment.
 * Accepts a credit card and runs the UserCreditCardAddOperation with it.
 */
public abstract class AbstractCreditCardAddFragment extends AbstractDataProviderFragment {

    View vBase;
    TextView vHeader;
    CoverActionBarStub vActionBar;
    ValidatingCCLayout vCreditCardValidator;

    /**
     * True from dispatching the operation until the receiver handles its result; onBackPressed
     * returns it, so back presses are swallowed during that window.
     */
    boolean mAddingCreditCard = false;

    /**
     * Set only by the receiver's declined branch and never reset in this class; it is protected so
     * subclasses can read it.
     */
    protected boolean mCardDeclined = false;

    /**
     * Reciever for credit card add completion
     */
    private DelayedBroadcastReceiver mCreditCardAddedReceiver = new DelayedBroadcastReceiver() {

        // Runs for each broadcast matching createFilter and branches three ways: success,
        // declined, or any other failure.
        @Override
        public void onReceiveDelayed(Context context, Intent intent) {
            // Success is checked first, so a successful intent that also carries a true declined
            // extra still counts as success.
            boolean result = CoverOperation.wasSuccessful(intent);
            // A missing extra reads as false, so any failure without it goes to the generic error
            // branch.
            boolean declined = intent.getBooleanExtra("credit_card_declined", false);

            if (result) {
                showLoadingScreen(false);
                // onCreditCardAdded, and with it the activity finish, runs only when showSuccess
                // invokes this Runnable.
                vCreditCardValidator.showSuccess(new Runnable() {
                    @Override
                    public void run() {
                        onCreditCardAdded();
                    }
                });
            } else if (declined) {
                mCardDeclined = true;
                showLoadingScreen(false);
                vCreditCardValidator.notifyCreditCardDeclined();
            } else {
                // This branch shows an error message but does not call showLoadingScreen(false).
                showErrorMessage(2131558467);
            }

            // Cleared after every branch, so the back button is handled normally again and another
            // attempt can set it.
            mAddingCreditCard = false;
        }

        @Override
        public IntentFilter createFilter() {
            // Only intents with this exact action are delivered to onReceiveDelayed.
            return new IntentFilter("USER_CREDIT_CARD_ADDED");
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent class registers the receiver with LocalBroadcastManager and tracks it for its
        // resume, pause and destroy handling.
        addDelayedBroadcastReceiver(mCreditCardAddedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from getLayoutID, so a subclass can supply its own layout.
        vBase = inflater.inflate(getLayoutID(), container, false);

        vActionBar = new CoverActionBarStub(getActivity(), vBase);
        vActionBar.setTitle(2131558446);

        vHeader = (TextView) vBase.findViewById(R.id.header_text);
        vCreditCardValidator = (ValidatingCCLayout) vBase.findViewById(R.id.card_info_layout);
        // This validator accepts every string.
        vCreditCardValidator.setValidator(new ValidatingLayout.Validator() {
            @Override
            public boolean isValid(String text) {
                return true;
            }
        });
        // Starts the add flow once the FieldHolder reports that all fields are done.
        vCreditCardValidator.getFieldHolder().setAllDone(new FieldHolder.AllDone() {
            @Override
            public void doSomething() {
                onCreditCardComplete();
            }
        });

        return vBase;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        assert getActivity() != null;
        // Keeps the soft keyboard hidden when this window is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (vHeader != null) {
            // Header text is read from the launching intent; a null or empty value hides the
            // header.
            String text = getActivity().getIntent().getStringExtra("EXTRA_HEADER_TEXT");

            if (!TextUtils.isEmpty(text)) {
                vHeader.setText(StringUtils.highlightDollarAmounts(getActivity(), text));
                vHeader.setVisibility(View.VISIBLE);
                // The action bar divider is hidden only when the header is visible.
                vActionBar.hideDivider();
            } else {
                vHeader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true, consuming the back press, only while an add is in progress.
        return mAddingCreditCard;
    }

    /*****************************************************
     *****************************************************
     ******************** Layout
     *****************************************************
     ******************************************************/

    public int getLayoutID() { return 2130903110; }

    /**
     * Handles credit card completion
     */
    public void onCreditCardComplete() {
        // Calls the activity directly rather than the null-checked helper, so the fragment must be
        // attached at this point.
        getCoverActivity().showLoadingScreen(true);
        runCreditCardAddOperation(
                vCreditCardValidator.getFieldHolder().getCCNum(),
                vCreditCardValidator.getFieldHolder().getCvv(),
                vCreditCardValidator.getFieldHolder().getExpMonth(),
                vCreditCardValidator.getFieldHolder().getExpYear(),
                vCreditCardValidator.getFieldHolder().getZipCode());
        mAddingCreditCard = true;
    }

    /**
     * Runs the user-  credit card add opertion
     * @param creditCardNumber  The complete credit card number, as a string.
     * @param creditCardCVC  The complete credit card CVC, as a string.
     * @param creditCardExpirationMonth  The expiration month.
     * @param creditCardExpirationYear  The expiration year.
     * @param zipCode  The billing zip code.
     */
    public void runCreditCardAddOperation(String creditCardNumber,
                                             String creditCardCVC,
                                             String creditCardExpirationMonth,
                                             String creditCardExpirationYear,
                                             String zipCode) {
        // The card fields are passed as raw strings taken from the FieldHolder.
        UserCreditCardAddOperation creditCardOp = new UserCreditCardAddOperation(getActivity(),
                creditCardNumber, creditCardCVC, creditCardExpirationMonth, creditCardExpirationYear, zipCode);

        OperationDispatch.runOperation(creditCardOp);
    }

    /**
     * Focuses on the first field
     */
    public void focus() {
        // Requires onCreateView to have run, because vCreditCardValidator is assigned there.
        vCreditCardValidator.getFieldHolder().getChildEdit().requestFocus();
    }

    /**
     * Resets the credit card view.
     */
    public void reset() {
        vCreditCardValidator.getFieldHolder().resetFields();
        // Clears both the entered fields and the validator's loading bar, so a new attempt starts
        // from a blank state.
        vCreditCardValidator.resetLoadingBar();
    }

    /*****************************************************
     *****************************************************
     ******************** Listeners
     *****************************************************
     ******************************************************/

    /**
     * Called once the credit card has been added
     */
    public void onCreditCardAdded() {
        // Sets RESULT_OK before finish so the calling activity receives a success result.
        getCoverActivity().setResult(Activity.RESULT_OK);
        getCoverActivity().finish();
    }
}
