/*
 * Deactivates a card on the server by its identifier. After success, it tracks the deletion and
 * removes the matching card from the cached user's customer card list, so the local state matches
 * the server without a reload.
 */
package com.beldabex.android.dataops;

import android.content.Context;

import com.beldabex.android.data.CreditCard;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.TrackingUtils;

public class UserCreditCardDeactivateOperation extends UserSupressableOperation {

    private int mDeactivateCardID;

    public UserCreditCardDeactivateOperation(Context context, int cardId) {
        super(context);

        mDeactivateCardID = cardId;
    }

    @Override
    public void doOperation() throws Exception {
        NetworkCalls.userDeactivateCreditCard(getContext(), mDeactivateCardID);
    }

    @Override
    public void onOperationSuccess() {
        super.onOperationSuccess();

        TrackingUtils.deletePaymentMethod();
        User user = NetworkCalls.getUserInfoFromCache();

        if(user != null && user.customer != null && user.customer.creditCards != null){
            // remove card from list
            for(int i = 0 ; i < user.customer.creditCards.size(); i++){
                CreditCard creditCard = user.customer.creditCards.get(i);
                if(creditCard.identifier == mDeactivateCardID){
                    user.customer.creditCards.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public String getBroadcastKey() {
        return "USER_CREDIT_CARD_REMOVED";
    }
}
