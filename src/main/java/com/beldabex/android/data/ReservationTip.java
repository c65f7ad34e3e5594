/*
 * Tip chosen either as a fixed amount or as a percent, with value equality and hashing.
 */
package com.beldabex.android.data;

public class ReservationTip {
    public ReservationTipType type;
    public float amount;
    public float percent;

    /**
     * -1 marks an unset field, so makeAmount leaves percent at -1 and makePercent leaves amount at
     * -1.
     */
    public ReservationTip() {
        amount = -1;
        percent = -1;
    }

    public static ReservationTip makeAmount(float amount) {
        ReservationTip tip = new ReservationTip();
        tip.amount = amount;
        tip.type = ReservationTipType.Amount;
        return tip;
    }

    public static ReservationTip makePercent(float percent) {
        ReservationTip tip = new ReservationTip();
        tip.percent = percent;
        tip.type = ReservationTipType.Percent;

        return tip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReservationTip tip = (ReservationTip) o;

        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        if (Float.compare(tip.amount, amount) != 0) return false;
        if (Float.compare(tip.percent, percent) != 0) return false;
        if (type != tip.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        // Both +0.0f and -0.0f compare equal to +0.0f here and hash to 0, and values that are
        // equal under equals still produce the same hash.
        result = 31 * result + (amount != +0.0f ? Float.floatToIntBits(amount) : 0);
        result = 31 * result + (percent != +0.0f ? Float.floatToIntBits(percent) : 0);
        return result;
    }

    public static enum ReservationTipType {
        Percent,
        Amount
    }
}
