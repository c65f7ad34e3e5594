package com.beldabex.android.data;

/**
 * Holds two values, first and second, as one result.
 */
public class Two<A, B> {

    public A first;
    public B second;

    public Two(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
