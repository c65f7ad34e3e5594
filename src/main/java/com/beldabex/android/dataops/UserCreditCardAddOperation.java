package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.network.TokenizedCardResult;

public class UserCreditCardAddOperation extends TokenizedCardOperation {

    private boolean mShouldRefreshUser = false; // If a placeholder card is cached, the user is reloaded so that the placeholder is replaced

    public UserCreditCardAddOperation(Context context, String cardNumber, String cvc, String expMonth, String expYear, String zipCode) {
        // This constructor takes cvc before the expiry, while the parent takes the expiry first,
        // so the arguments are reordered here.
        super(context, cardNumber, expMonth, expYear, cvc, zipCode);
        User user = NetworkCalls.getUserInfoFromCache();
        // Decided once at construction. The reload happens only when there is a cached customer
        // and a cached placeholder card.
        if(user != null && user.customer != null ){
            mShouldRefreshUser = NetworkCalls.getDataCache().getPlaceholderCard() != null;
        }
    }

    @Override
    public void doOperation(TokenizedCardResult tokenizedCardResult) throws Exception {
        NetworkCalls.userAddCreditCard(getContext(), tokenizedCardResult);

        if(mShouldRefreshUser){

            // Ensure we show the user loading dialog when refreshing
            supressOff();

            // Suppression is lifted only for this reload and switched back on afterwards.
            NetworkCalls.forceUserInfoReload(getContext());

            suppressOn();
        }
    }

    @Override
    public String getBroadcastKey() {
        return "USER_CREDIT_CARD_ADDED";
    }
}
