package com.beldabex.android.data;

/**
 * Value comparison and identifier lookup for list entries checked with SameHelper.
 */
public interface SameComparable {
    boolean same(SameComparable that);
    Integer getIdentifier();
}
