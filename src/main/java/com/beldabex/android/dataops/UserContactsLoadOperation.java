/*
 * Builds the contact list from the cached contacts plus phone numbers read from the device's
 * contacts providers. It reads both the legacy People table and the newer Phone data table, saves
 * the merged list back to the cache, and sorts it. Each row goes through getContactTypeString and
 * addContact, which normalize the number and skip rows with missing fields or a number already in
 * the list. When device contacts were read, onOperationSuccess starts a
 * UserContactsValidateOperation over the whole list, and that operation takes at most 15
 * unresolved contacts per request.
 */
package com.beldabex.android.dataops;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.beldabex.android.data.Invitee;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.SettingsHelper;

import java.util.ArrayList;
import java.util.Collections;

// Loads the cached contacts, merges in the device contacts and schedules their validation
public class UserContactsLoadOperation extends CoverOperation {

    // All contacts
    ArrayList<Invitee> mContacts;
    /**
     * Stays false when there is no context, so no validation operation is started afterwards.
     */
    private boolean mLoadedNewContacts = false;  // true if we parsed a new set of contacts

    public UserContactsLoadOperation(Context context) {
        super(context);
    }

    @Override
    public void doOperation() throws Exception {
        // Get the contact list from DataCache
        SettingsHelper settings = SettingsHelper.getInstance(getContext());
        // Cached contacts are placed first, so for a duplicate number the cached entry is kept and
        // the device row is dropped.
        mContacts = NetworkCalls.getDataCache().getContacts();
        if(mContacts == null){
            mContacts = new ArrayList();
        }

        // Query the device contacts
        if(getContext() == null){
            // Without a context there is no content resolver, so the cached list is only sorted.
            // It is not saved back.
            Collections.sort(mContacts);
            return;
        }

        // Set before the queries run, so validation follows even if the providers return no rows.
        mLoadedNewContacts = true;

        // Pre-API_5 query
        Uri CONTACTS_URI = android.provider.Contacts.People.CONTENT_URI;
        // Rows from the legacy People table are read sorted by name and added with isAlternateID
        // false.
        if(CONTACTS_URI != null){
            ContentResolver cr = getContext().getContentResolver();
            Cursor cur = cr.query(CONTACTS_URI, null, null, null, Contacts.People.NAME);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        String id = cur.getString(cur
                                .getColumnIndex(Contacts.People._ID));
                        String name = cur.getString(cur
                                .getColumnIndex(Contacts.People.NAME));
                        String number = cur.getString(cur
                                .getColumnIndex(Contacts.People.Phones.NUMBER));
                        int type = cur.getInt(cur
                                .getColumnIndex(Contacts.People.Phones.TYPE));
                        boolean starred = cur.getInt(cur
                                .getColumnIndex(Contacts.People.STARRED)) != 0;

                        // Unknown phone types give null, and addContact then drops the row.
                        String stringType = getContactTypeString(type);

                        addContact(settings, mContacts, id, name, number, stringType, starred, false);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }


        // Post API_5 query
        CONTACTS_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Rows from the Phone data table pass isAlternateID true, so their IDs get "_alternate"
        // and cannot equal a legacy row's ID. A number already added from the legacy table is
        // still skipped.
        if(CONTACTS_URI != null){
            ContentResolver cr = getContext().getContentResolver();
            Cursor cur = cr.query(CONTACTS_URI, null, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        String id = cur.getString(cur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                        String name = cur.getString(cur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String number = cur.getString(cur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = cur.getInt(cur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        boolean starred = cur.getInt(cur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) != 0;

                        String stringType = getContactTypeString(type);

                        addContact(settings, mContacts, id, name, number, stringType, starred, true);
                    } while (cur.moveToNext() || cur.moveToNext());
                }
                cur.close();
            }
        }

        // The merged list is saved before sorting, so the cache receives it in insertion order.
        NetworkCalls.getDataCache().saveContacts(mContacts);

        // Uses Invitee's natural ordering.
        Collections.sort(mContacts);
    }

    /**
     * Adds one contact row to inviteePool as a new, not-invited Invitee holding a single
     * normalized number. Rows that cannot be used, or whose number is already in the pool, are
     * ignored.
     */
    public void addContact(SettingsHelper settings, ArrayList<Invitee> inviteePool, String id, String name, String number, String type, boolean starred, boolean isAlternateID) {
        // A null type from getContactTypeString counts as empty here, so unknown phone types never
        // reach the pool.
        if(TextUtils.isEmpty(id) || TextUtils.isEmpty(name) || TextUtils.isEmpty(number) || TextUtils.isEmpty(type)){
            return; // missing fields, let's not go any further
        }

        // Strips every non-digit. For example, "+1 (555) 123-4567" becomes "15551234567", and the
        // next step removes the leading 1 to give "5551234567". A lone "1" is kept because the
        // length must exceed 1.
        number = number.replaceAll("[^\\d]", "");
        if(number.length() > 1 && number.charAt(0) == '1') number = number.substring(1); // Drop the leading one from a country code
        // A number made only of punctuation or letters ends up empty here.
        if(TextUtils.isEmpty(number)){
            return; // Missing phone number, let's not even save this
        }

        Invitee invitee = new Invitee();
        invitee.mID = id + (isAlternateID ? "_alternate" : "");
        invitee.mName = name;
        invitee.mPhoneNumbers.add(number);
        invitee.mType = type;
        invitee.mStarred = starred;
        invitee.mInvited = false;


        // Do not add the same number
        boolean addInvitee = true;
        // The first entry holding this exact normalized number wins, and the new invitee is
        // discarded even if its name or type differs. This is a linear scan, so each add costs one
        // pass over the pool.
        for (Invitee contact : inviteePool) {
            if(contact.mPhoneNumbers.contains(number)){
                addInvitee = false;
                break;
            }
        }
        if(addInvitee){
            inviteePool.add(invitee);
        }
    }

    /**
     * Maps a phone type code to its display label, or to null for types without one.
     */
    public String getContactTypeString(int type){
        // Parsing type (unknown types are dropped)
        String stringType = null;
        // Custom, other and MMS collapse to "Other", and work and work mobile collapse to "Work".
        // Any other code, such as fax or pager, falls to default and returns null.
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                stringType = "Other";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                stringType = "Home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                stringType = "Mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                stringType = "Work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                stringType = "Main";
                break;
            default:
                stringType = null;
                break;
        }
        return stringType;
    }


    @Override
    public void onOperationSuccess() {
        if(mLoadedNewContacts){
            // The two-argument constructor selects only contacts not yet resolved and stops at 15,
            // so later batches need further runs.
            OperationDispatch.runOperation(new UserContactsValidateOperation(getContext(), mContacts));
        }
    }

    @Override
    public String getBroadcastKey() {
        return "USER_CONTACTS_LOADED";
    }
}
