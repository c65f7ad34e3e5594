/*
 * Changes the customer's default credit card. The constructor picks the target card, either the
 * one given or the card after the current default, and sets it as default on the passed customer
 * at once. doOperation then tells the server and copies the change onto the cached user's customer
 * when that is a different object.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.Customer;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

// Switches the customer's default credit card
public class UserCreditCardDefaultSwitchOperation extends UserSupressableOperation {

    // Input
    private Customer mCustomer;
    private CreditCard mNewDefaultCard;


    public UserCreditCardDefaultSwitchOperation(Context context, Customer customer) {
        // Passing null makes the other constructor choose the next card.
        this(context, customer, null);
    }

    public UserCreditCardDefaultSwitchOperation(Context context, Customer customer, CreditCard newDefaultCard) {
        super(context);

        mCustomer = customer;
        mNewDefaultCard = newDefaultCard;

        // mCustomer must be non-null here. Whatever getNextCard returns, including null, becomes
        // the local default before any server call.
        if(mNewDefaultCard == null){
            // No card given, take the one after the current default
            mNewDefaultCard = mCustomer.getNextCard(customer.defaultCreditCard  );
        }
        mCustomer.defaultCreditCard = mNewDefaultCard;
    }

    @Override
    public void doOperation() throws Exception {
        // With no target card the server is not called, yet the operation finishes normally and
        // the success tracking still runs.
        if(mNewDefaultCard != null){
            NetworkCalls.userSwitchDefaultCreditCard(getContext(), mNewDefaultCard.identifier);
            User user = NetworkCalls.getUserInfoFromCache();
            Customer personalCustomer = user != null ? user.customer : null;
            // This is a reference comparison. When the cached customer is the same object, it
            // already holds the new default from the constructor.
            if(personalCustomer != null && personalCustomer != mCustomer){
                personalCustomer.defaultCreditCard = mNewDefaultCard; // Update the default to this card
            }
        }

    }

    @Override
    public void onOperationSuccess() {
        super.onOperationSuccess();
        TrackingUtils.changePayment(null, false, "account"); // the card name is not passed
    }

    @Override
    public String getBroadcastKey() {
        return null;
    }
}
