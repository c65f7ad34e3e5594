/*
 * Holds an offer's id, display texts and per-channel share messages, as filled by
 * JsonAdapter.offerFromJson.
 */
package com.beldabex.android.data;

public class Offer {

    public String mHeadline;
    public String mMessage;
    public String mBody;
    public int mID;

    public String smsShareMessage;
    public String emailShareSubject;
    public String emailShareMessage;
    public String facebookShareMessage;
    public String twitterShareMessage;

}
