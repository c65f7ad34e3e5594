/*
 * Collects the device owner's details from the contacts profile and the account list into a
 * UserProfile. getUserProfile runs one query over the profile's data rows, limited to email,
 * structured name, phone and photo types and sorted with primary rows first. It routes each row by
 * its MIME type to the matching add method on UserProfile. It then appends every account name
 * shaped like an email address as a non-primary email. ProfileQuery fixes the column order that
 * the cursor indices rely on.
 */
package com.beldabex.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Pattern;

public class AccountUtils {

    ///////////////////////////////////////////////////////////////////////////
    // Public Interface
    ///////////////////////////////////////////////////////////////////////////

    public static UserProfile getUserProfile(Context context) {
        // Always takes the profile-query path; there is no other branch.
        return getUserProfileOnIcsDevice(context);
    }


    /**
     * ContactsContract.Profile needs API 14 (Ice Cream Sandwich), which this annotation declares
     * to lint.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static UserProfile getUserProfileOnIcsDevice(Context context) {
        ContentResolver content = context.getContentResolver();

        // Four OR'd placeholders bound to four MIME types keep only the kinds of row handled
        // below, and the descending IS_PRIMARY order puts primary rows before the others.
        Cursor cursor = content.query(
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                ProfileQuery.PROJECTION,

                ContactsContract.Contacts.Data.MIMETYPE + "=? OR "
                        + ContactsContract.Contacts.Data.MIMETYPE + "=? OR "
                        + ContactsContract.Contacts.Data.MIMETYPE + "=? OR "
                        + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                },
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");

        UserProfile user_profile = new UserProfile();

        // step 1 - read the profile data rows
        while (cursor.moveToNext()) {

            // The MIME type decides how the row is read; the other projected columns are read only
            // for the matching kind, and rows with an empty type are skipped.
            String mime_type = cursor.getString(ProfileQuery.DATA_COLUMN_MIMETYPE);

            // email
            if (!TextUtils.isEmpty(mime_type)) {
                // When the row is primary, primaryEmail is set as well; a later primary row would
                // replace an earlier one.
                if (mime_type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    user_profile.addPossibleEmail(cursor.getString(ProfileQuery.DATA_COLUMN_EMAIL),
                            cursor.getInt(ProfileQuery.DATA_COLUMN_EMAIL_IS_PRIMARY) > 0);
                }

                // name
                else if (mime_type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    // Literal indices 3 and 2 are the given and family name columns of PROJECTION.
                    // For example, "Ana" and "Ruiz" give "Ana Ruiz"; if either part is empty the
                    // other is used alone.
                    String given_name = cursor.getString(3);
                    String family_name = cursor.getString(2);
                    user_profile.addPossibleName(TextUtils.isEmpty(given_name) ? family_name
                            : TextUtils.isEmpty(family_name) ? given_name
                            : given_name + " " + family_name);
                }

                // phone
                else if (mime_type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    // Index 4 is the phone number column, and the primary flag comes from column
                    // 5.
                    user_profile.addPossiblePhoneNumber(cursor.getString(4),
                            cursor.getInt(ProfileQuery.DATA_COLUMN_PHONE_NUMBER_IS_PRIMARY) > 0);

                }

                // photo
                else if (mime_type.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    // Empty photo URIs are skipped, and because addPossiblePhoto overwrites, the
                    // last photo row read wins.
                    if (!TextUtils.isEmpty(cursor.getString(ProfileQuery.DATA_COLUMN_PHOTO_URI))) {
                        user_profile.addPossiblePhoto(Uri.parse(cursor.getString(
                                ProfileQuery.DATA_COLUMN_PHOTO_URI)));
                    }
                }
            }
        }
        cursor.close();

        // fallback to account email
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Account emails are added after all profile emails and without a duplicate check, so an
        // address found in both places appears twice in possibleEmails.
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                user_profile.addPossibleEmail(possibleEmail);
            }
        }

        return user_profile;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////

    public static class UserProfile {

        /**
         * Emails in the order they were added; primary ones are kept here as well as in
         * _primary_email.
         */
        private List<String> _possible_emails = Lists.newArrayList();

        private List<String> _possible_phone_numbers = Lists.newArrayList();

        private List<String> _possible_names = Lists.newArrayList();

        /**
         * The last email added with is_primary true, or null if there was none.
         */
        private String _primary_email;

        private String _primary_phone_number;

        /**
         * Holds a single photo; each non-null add replaces the previous one.
         */
        private Uri _possible_photo;


        public void addPossibleEmail(String email) {
            addPossibleEmail(email, false);
        }

        /**
         * A null email is ignored; otherwise the email is always appended to the list, whatever
         * the flag.
         */
        public void addPossibleEmail(String email, boolean is_primary) {
            if (email != null) {
                if (is_primary) {
                    _primary_email = email;
                    _possible_emails.add(email);
                } else {
                    _possible_emails.add(email);
                }
            }
        }

        public void addPossibleName(String name) {
            if (name != null) {
                _possible_names.add(name);
            }
        }

        /**
         * Same rule as for emails: null is ignored, and a primary number is also stored as
         * _primary_phone_number.
         */
        public void addPossiblePhoneNumber(String phone_number, boolean is_primary) {
            if (phone_number != null) {
                if (is_primary) {
                    _primary_phone_number = phone_number;
                    _possible_phone_numbers.add(phone_number);
                } else {
                    _possible_phone_numbers.add(phone_number);
                }
            }
        }

        public void addPossiblePhoto(Uri photo) {
            if (photo != null) {
                _possible_photo = photo;
            }
        }

        /**
         * Returns the internal list itself, so any change a caller makes alters this profile.
         */
        public List<String> possibleEmails() {
            return _possible_emails;
        }

        public List<String> possibleNames() {
            return _possible_names;
        }

        public Uri possiblePhoto() {
            return _possible_photo;
        }

        public String primaryEmail() {
            return _primary_email;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Query (ICS)
    ///////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("ALL")
    private interface ProfileQuery {

        /**
         * The order of this array defines the DATA_COLUMN_ indices below; inserting a column
         * shifts both them and the literal indices used in getUserProfileOnIcsDevice.
         */
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
                ContactsContract.Contacts.Data.MIMETYPE
        };

        int DATA_COLUMN_EMAIL = 0;

        int DATA_COLUMN_EMAIL_IS_PRIMARY = 1;

        int DATA_COLUMN_NAME_FAMILY = 2;

        /**
         * Index 3 is the GIVEN_NAME column of PROJECTION.
         */
        int DATA_COLUMN_NAME_PRIMARY = 3;

        int DATA_COLUMN_PHONE_NUMBER = 4;

        int DATA_COLUMN_PHONE_NUMBER_IS_PRIMARY = 5;

        int DATA_COLUMN_PHOTO_URI = 6;

        int DATA_COLUMN_MIMETYPE = 7;
    }
}
