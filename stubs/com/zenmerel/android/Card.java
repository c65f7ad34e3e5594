/*
 * Stand-in for the Balanced card SDK's Card (com.zenmerel.android.Card): the card details that
 * Balanced.tokenizeCard sends. The SDK isn't served and its service no longer exists.
 */
package com.zenmerel.android;

import java.util.Map;

public class Card {
    final String number;
    final Integer expirationMonth;
    final Integer expirationYear;

    public Card(String number, Integer expirationMonth, Integer expirationYear, String securityCode,
            Map<String, String> optionalFields) {
        this.number = number;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
    }
}
