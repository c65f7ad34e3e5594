/*
 * Holds one saved payment card's identifying fields, expiry and status, and gives a field-by-field
 * comparison that Customer.same uses to compare default cards.
 */
package com.beldabex.android.data;

public class CreditCard {
    public Integer identifier;
    public String lastFour;
    public String brand;
    public Integer expirationMonth;
    public Integer expirationYear;
    public String name;
    public CreditCardStatus status;

    public enum CreditCardStatus {
        OK, Expired, LastAttemptFailed, Deactivated
    }

    /**
     * Null-safe comparison over every field that also requires the same runtime class. For
     * example, two cards whose fields are all null and whose status is equal count as the same.
     * This is a separate method, so equals and hashCode keep their default identity behaviour.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean same(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CreditCard that = (CreditCard) o;

        if (brand != null ? !brand.equals(that.brand) : that.brand != null) return false;
        if (expirationMonth != null ? !expirationMonth.equals(that.expirationMonth) : that.expirationMonth != null)
            return false;
        if (expirationYear != null ? !expirationYear.equals(that.expirationYear) : that.expirationYear != null)
            return false;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null)
            return false;
        if (lastFour != null ? !lastFour.equals(that.lastFour) : that.lastFour != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return status == that.status;
    }
}
