/*
 * Stand-in for Parse's ParseInstallation (com.parse.ParseInstallation): this device's
 * installation. Its fields are kept on the device in SharedPreferences. Parse's push service
 * can't be reached, so save does what the service would: it gives the installation an object id
 * and a device token (random) when it has none.
 */
package com.parse;

import android.content.SharedPreferences;

import java.security.SecureRandom;

public class ParseInstallation {
    private static final String PREFERENCES = "com.parse.installation";
    private static final String OBJECT_ID = "objectId";
    private static final String DEVICE_TOKEN = "deviceToken";

    private final SharedPreferences mFields;

    private ParseInstallation(SharedPreferences fields) {
        mFields = fields;
    }

    /** Parse.initialize must have run. Every instance reads and writes the same stored fields. */
    public static ParseInstallation getCurrentInstallation() {
        return new ParseInstallation(Parse.applicationContext.getSharedPreferences(PREFERENCES, 0));
    }

    public void save() throws ParseException {
        SharedPreferences.Editor editor = mFields.edit();
        if (getObjectId() == null) {
            editor.putString(OBJECT_ID, randomHex(5));
        }
        if (getString(DEVICE_TOKEN) == null) {
            editor.putString(DEVICE_TOKEN, randomHex(32));
        }
        if (!editor.commit()) {
            throw new ParseException("The installation could not be stored");
        }
    }

    public String getString(String key) {
        return mFields.getString(key, null);
    }

    public String getObjectId() {
        return getString(OBJECT_ID);
    }

    private static String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }
}
