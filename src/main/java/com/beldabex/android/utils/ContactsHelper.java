package com.beldabex.android.utils;

public class ContactsHelper {

    ///////////////////////////////////////////////////////////////////////////
    // Public Interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     * removes all non digit characters and keeps at most the last 'length' digits
     *
     * @param line1Number
     * @param length
     * @return
     */
    public static String stripNonNumbers(String line1Number, int length) {
        // Null or empty input is returned unchanged. length must not be negative. A length of 0
        // yields "".
        if (line1Number != null && line1Number.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < line1Number.length(); i++) {
                char c = line1Number.charAt(i);
                if (c >= '0' && c <= '9') {
                    sb.append(c);
                }
            }
            // keep only the last 'length' digits, dropping any leading ones
            if (sb.length() > length) {
                // Example: "+1 (555) 123-4567" with length 10 gives the digits "15551234567",
                // trimmed to "5551234567".
                line1Number = sb.substring(sb.length() - length);
            } else {
                line1Number = sb.toString();
            }
        }

        return line1Number;
    }

}
