/*
 * Stand-in for the Balanced card SDK (com.zenmerel.android.Balanced), a card-tokenizing service
 * that isn't served and can't be reached. It checks the card as a tokenizer does (Luhn check of
 * the number, a month of 1-12, an expiry not past) and returns a token from which the backend
 * stand-in reads the card: "btok_<brand>_<last4>_<MM>_<YYYY>_<random>", brand one lower-case
 * word taken from the number's prefix (visa, mastercard, amex, discover or unknown).
 */
package com.zenmerel.android;

import android.content.Context;

import com.zenmerel.android.exception.CardDeclinedException;
import com.zenmerel.android.exception.CardNotValidatedException;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;

public class Balanced {
    /** The key names the account at the service, which this stand-in doesn't reach. */
    public Balanced(String apiKey, Context context) {
    }

    /** CardDeclinedException is the service's refusal; this stand-in declines no valid card. */
    public String tokenizeCard(Card card) throws CardDeclinedException, CardNotValidatedException {
        String number = card.number == null ? "" : card.number.replaceAll("[ -]", "");
        if (!number.matches("[0-9]{12,19}") || !passesLuhn(number)) {
            throw new CardNotValidatedException("Invalid card number");
        }
        if (card.expirationMonth == null || card.expirationYear == null
                || card.expirationMonth < 1 || card.expirationMonth > 12) {
            throw new CardNotValidatedException("Invalid expiration date");
        }
        int year = card.expirationYear < 100 ? 2000 + card.expirationYear : card.expirationYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (year < thisYear || (year == thisYear && card.expirationMonth < now.get(Calendar.MONTH) + 1)) {
            throw new CardNotValidatedException("Card has expired");
        }
        return String.format(Locale.US, "btok_%s_%s_%02d_%04d_%016x", brand(number),
                number.substring(number.length() - 4), card.expirationMonth, year, new SecureRandom().nextLong());
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String brand(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if (number.startsWith("4")) {
            return "visa";
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "mastercard";
        } else if (two == 34 || two == 37) {
            return "amex";
        } else if (number.startsWith("6011") || two == 65 || (four >= 6440 && four <= 6499)) {
            return "discover";
        }
        return "unknown";
    }
}
