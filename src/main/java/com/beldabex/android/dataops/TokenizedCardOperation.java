/*
 * Base for operations that need a card tokenized first. doOperation makes sure the payment systems
 * are loaded and asks for the card to be tokenized on them. It then polls every 500 ms until the
 * result reports all listed systems finished. After that it either throws TokenizedCardException
 * or hands the collected result to the subclass's doOperation(TokenizedCardResult). The callbacks
 * write into the shared mTokenizedCardResult while the operation thread polls it. On failure,
 * onSendFailedResult flags a declined card, and wasCardDeclined reads that flag back from the
 * broadcast.
 */
package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;

import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.network.PaymentsSystem;
import com.beldabex.android.network.TokenizedCardCallback;
import com.beldabex.android.network.TokenizedCardException;
import com.beldabex.android.network.TokenizedCardResult;

import java.util.List;

public abstract class TokenizedCardOperation extends UserSupressableOperation {

    private String mCardNumber;
    private String mExpMonth;
    private String mExpYear;
    private String mCVC;
    private String mZipCode;

    // Post submit calls to each payment system
    private TokenizedCardResult mTokenizedCardResult;

    /**
     * The argument order is number, month, year, CVC, zip, and subclasses must map their own order
     * onto it.
     */
    public TokenizedCardOperation(Context context, String cardNumber, String expMonth, String expYear, String cvc, String zipCode) {
        super(context);

        mCardNumber = cardNumber;
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCVC = cvc;
        mZipCode = zipCode;

        // A fresh result per operation keeps callbacks from one tokenization out of another's
        // result.
        mTokenizedCardResult = new TokenizedCardResult();
    }

    @Override
    public void doOperation() throws Exception {

        // ensure we have all payment systems
        List<PaymentsSystem> paymentsSystems = NetworkCalls.getDataCache().getPaymentSystems();
        // When the cache has no systems, the preferred ones are loaded and then read again. This
        // gives the wait loop the list of systems it expects answers from.
        if(paymentsSystems == null || paymentsSystems.isEmpty()){
            NetworkCalls.getPreferredPaymentsSystems(getContext());  // load the payment systems
            paymentsSystems = NetworkCalls.getDataCache().getPaymentSystems();
        }

        // Tokenize card on all available payment systems
        NetworkCalls.tokenizeCard(getContext(), mCardNumber, mExpMonth, mExpYear, mCVC, mZipCode, new TokenizedCardCallback(){
            @Override
            public void onCardTokenized(PaymentsSystem paymentSystem, String tokenizedCardID) {
                mTokenizedCardResult.addTokenizedCard(paymentSystem, tokenizedCardID);
            }

            @Override
            public void onTokenizationError(TokenizedCardResult.Status err) {
                mTokenizedCardResult.setStatus(err);
            }
        });

        // Wait till tokenization is finished
        while(!mTokenizedCardResult.hasFinishedTokenizingForPaymentSystems(paymentsSystems)){
            // The callbacks fill in the shared result while this thread sleeps half a second
            // between checks.
            Thread.sleep(500); // wait 500 milliseconds for all payment systems
        }

        // Any non-success status, such as one set through onTokenizationError, becomes a
        // TokenizedCardException carrying the whole result, so onSendFailedResult can inspect its
        // status.
        if(!mTokenizedCardResult.wasSuccess()){
            throw new TokenizedCardException(mTokenizedCardResult);
        }

        // This is reached only after success, and the subclass does its real work with the
        // collected tokens.
        doOperation(mTokenizedCardResult);
    }

    public abstract void doOperation(TokenizedCardResult tokenizedCardResult) throws Exception;

    @Override
    public void onSendFailedResult(Intent failedResponseIntent, Exception e) {
        if(e instanceof TokenizedCardException){
            TokenizedCardException tokenException = (TokenizedCardException) e;
            // Only a CardDeclined status sets the flag to true. Other tokenization errors store
            // false.
            boolean cardWasDeclined = tokenException.getTokenizedCardResult().getStatus() == TokenizedCardResult.Status.CardDeclined;
            failedResponseIntent.putExtra("credit_card_declined", cardWasDeclined);
        }
    }

    public static boolean wasCardDeclined(Intent failedResponse){
        // Defaults to false when the extra is absent, as with failures that were not a
        // TokenizedCardException.
        return failedResponse.getBooleanExtra("credit_card_declined", false);
    }
}
