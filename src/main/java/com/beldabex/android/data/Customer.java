/*
 * Models a customer account: profile details, saved cards, tip and credit values, and flags for
 * account state and preferences. Blocked and suspended status come from the enabled and suspended
 * flags. The name helpers produce shortened display forms. getNextCard cycles through creditCards,
 * skipping deactivated cards and falling back to getAvailableDefaultCard. same compares only a
 * chosen subset of fields.
 */
package com.beldabex.android.data;

import android.text.TextUtils;

import java.util.List;

public class Customer implements SameComparable {
    public Integer identifier;
    public String promoCode;
    public String email;
    public String name;
    public String referrerName;
    public String avatarUrl;
    public Integer createdById;
    public String referralLink;
    public String phoneNumber;
    public List<CreditCard> creditCards;
    public Offer offer;
    public double defaultTip;
    public CreditCard defaultCreditCard;
    public boolean isDefaultCardDisabled;
    public boolean trackable;
    /**
     * Defaults to true, so a newly built customer is not blocked; isBlocked returns the negation
     * of this flag.
     */
    public boolean enabled = true;
    public double credits;
    public boolean canRemove;
    public boolean suspended = false;
    public boolean isFloated;
    public boolean isFloatEnabled;
    public boolean reviewsEnabled;
    public boolean prefNewRestaurants;
    public boolean prefZagatEmailOptIn;
    public boolean isInLocationTrackingBeta;

    @Override
    public Integer getIdentifier() {
        return identifier;
    }

    public boolean isBlockedOrSuspended() {
        return isBlocked() || isSuspended();
    }

    public boolean isBlocked() {
        return !enabled;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Returns the first space-separated token, so "Mary Ann Lee" gives "Mary". A name that starts
     * with a space gives an empty string, and a null name gives the placeholder.
     */
    public String getFirstName() {
        if (name == null) return "New User";

        return name.split(" ")[0];
    }

    public String getAbbreviatedName() {
        if (name == null) {
            return "";
        }
        // keep everything up to the first letter after the first space
        int space = name.indexOf(' ');
        // Needs at least one character after the space: "Jane Doe" becomes "Jane D.", while "Jane
        // " (space last) or a name with no space is returned unchanged.
        if (space > -1 && name.length() >= space + 2) {
            return name.substring(0, space + 2) + ".";
        }

        return name;
    }

    /**
     * Abbreviates referrerName the same way getAbbreviatedName abbreviates name, but returns null
     * instead of an empty string when referrerName is null or empty.
     */
    public String getFormattedReferrerName() {
        if (TextUtils.isEmpty(referrerName)) {
            return null;
        }
        int space = referrerName.indexOf(' ');
        if (space > -1 && referrerName.length() >= space + 2) {
            return referrerName.substring(0, space + 2) + ".";
        }

        return referrerName;
    }

    /**
     * Finds currentCard's position by identifier, then scans forward with wraparound for the first
     * card that is not Deactivated. A null card or null identifier goes straight to the fallback.
     * An identifier that matches nothing leaves the start index at 0.
     */
    public CreditCard getNextCard(CreditCard currentCard) {
        if (currentCard == null || currentCard.identifier == null) {
            return getAvailableDefaultCard();
        }

        int currentCardIndex = 0;
        for (int i = 0; i < creditCards.size(); i++) {
            CreditCard card = creditCards.get(i);
            if (card.identifier == null) continue;

            if (card.identifier.equals(currentCard.identifier)) {
                currentCardIndex = i;
                break;
            }
        }

        for (int i = 0; i < creditCards.size(); i++) {
            // With cards [A,B,C] and the current card at index 2, temp takes 0, then 1, then wraps
            // to 2. Reaching 2 means every other card was deactivated, so the method returns null.
            int temp = i + currentCardIndex + 1;
            if (temp >= creditCards.size()) {
                temp -= creditCards.size();
            }
            if (temp == currentCardIndex) {
                return null; // we've completed the loop, we're done
            }
            CreditCard nextCard = creditCards.get(temp);
            if (nextCard.status != CreditCard.CreditCardStatus.Deactivated) {
                return nextCard;
            }
        }

        // The last loop pass always wraps back to currentCardIndex and returns null, so this line
        // runs only when creditCards is empty; it then returns defaultCreditCard.
        return getAvailableDefaultCard();
    }

    /**
     * Prefers the first listed card even if it is deactivated, and uses defaultCreditCard only
     * when the list is empty.
     */
    private CreditCard getAvailableDefaultCard() {
        return !creditCards.isEmpty() ? creditCards.get(0) : defaultCreditCard;
    }

    /**
     * Compares tip, credits, the enabled, suspended and default-card-disabled flags, avatar,
     * creator, identifier, name, referrer and the default card (through CreditCard.same). Email,
     * phone, creditCards and the preference flags are not compared, so customers that differ only
     * in those still count as the same.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean same(SameComparable o) {
        if (o == null || !(o instanceof Customer)) {
            return false;
        }
        Customer that = (Customer) o;

        if (Double.compare(that.defaultTip, defaultTip) != 0) return false;
        if (Double.compare(that.credits, credits) != 0) return false;
        if (enabled != that.enabled) return false;
        if (suspended != that.suspended) return false;
        if (avatarUrl != null ? !avatarUrl.equals(that.avatarUrl) : that.avatarUrl != null)
            return false;
        if (createdById != null ? !createdById.equals(that.createdById) : that.createdById != null)
            return false;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (defaultCreditCard != null ? !defaultCreditCard.same(that.defaultCreditCard) : that.defaultCreditCard != null)
            return false;
        if (isDefaultCardDisabled != that.isDefaultCardDisabled) return false;

        if (credits != that.credits)
            return false;

        return !(referrerName != null ? !referrerName.equals(that.referrerName) : that.referrerName != null);
    }

}
