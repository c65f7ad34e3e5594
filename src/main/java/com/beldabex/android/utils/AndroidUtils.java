package com.beldabex.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;

import java.util.List;

public class AndroidUtils {

    ///////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     * closes the keyboard
     *
     * @param c
     * @param v
     */
    public static void closeKeyboard(Context c, View v) {

        // not valid
        if (v == null || c == null) {
            // A null context or view makes this a no-op.
            return;
        }

        // get the input
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);

        // close the keyboard
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * opens a keyboard on a view
     *
     * @param c
     * @param v
     */
    public static void openKeyboard(Context c, View v) {

        // invalid
        if (v == null || c == null) {
            return;
        }

        // get service
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);

        // show soft input
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * checks if the current thread is the main thread or not
     *
     * @return
     */
    public static boolean isMainThread() {
        // False on any thread without a Looper, since myLooper() returns null there.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * this is an assert if it fails, asserts that the current thread is the main thread or
     * throws a run time exception if it is not
     */
    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new RuntimeException("Assert failed. Not in main thread");
        }
    }

    /**
     * this is an assert if it fails, asserts that the current thread is not the main thread or
     * throws a run time exception if it is
     */
    public static void assertNotMainThread() {
        if (isMainThread()) {
            throw new RuntimeException("Assert failed. In main thread");
        }
    }


    /**
     * shows the maps application for the specific point
     *
     * @param context
     * @param lat
     * @param lon
     * @param name
     */
    public static void showMapPoint(Context context, double lat, double lon, String name) {
        // Throws ActivityNotFoundException when no app handles geo: URIs.
        context.startActivity(getMapPointIntent(lat, lon, name));
    }

    /**
     * returns a intent that will bring up the map point
     *
     * @param lat
     * @param lon
     * @param name
     * @return
     */
    public static Intent getMapPointIntent(double lat, double lon, String name) {

        // build geo:#,#
        String uriBegin = "geo:" + lat + "," + lon;

        // build query based on point
        String query = lat + "," + lon + "(" + name + ")";

        // encode the query
        String encodedQuery = Uri.encode(query);

        // build into the string, setting the zoom level
        String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";

        // parse the uri
        Uri uri = Uri.parse(uriString);

        // build intent
        return new Intent(android.content.Intent.ACTION_VIEW, uri);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Conversion
    ///////////////////////////////////////////////////////////////////////////

    /**
     * converts DIP's into pixel space
     *
     * @param context
     * @param dp
     * @return
     */
    public static int convertDipToPix(Context context, int dp) {
        Resources r = context.getResources();
        // Example: 10 dp at density 1.5 gives 15 px. At density 2.625 it gives 26.25, which rounds
        // to 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }


    ///////////////////////////////////////////////////////////////////////////
    // Device
    ///////////////////////////////////////////////////////////////////////////

    /**
     * returns the battery info for the current device
     * @return
     */
    public static BatteryInfo getBatteryInfo() {

        // create intent to detect battery information
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver this only returns the last sticky battery broadcast and registers
        // nothing. It may return null, and BatteryInfo then keeps its defaults.
        Intent batteryStatus = CoverApplication.getContext().registerReceiver(null, ifilter);

        // get the battery info
        BatteryInfo battery_info = new BatteryInfo(batteryStatus);

        return battery_info;
    }

    /**
     * returns the name of the device
     * @return
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        return manufacturer + " " + model;
    }


    public static String getOSVersion(){
        // The API level as a string, for example "21", not the release name.
        return Integer.toString(Build.VERSION.SDK_INT);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////


    public static void sendEmailToCover(Context context, int subjectID) {
        sendEmailToCover(context, context.getString(subjectID), null);
    }

    public static void sendEmailToCover(Context context, String subject, String body) {
        sendEmail(context, context.getString(R.string.cover_email), subject, body);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Email
    ///////////////////////////////////////////////////////////////////////////


    /**
     * returns true or false indicating if email can be sent.
     * @param context
     * @return
     */
    public static boolean canSendEmail(Context context) {
        // The dummy address, subject and body are only used to probe whether any app resolves the
        // intent. Nothing is sent.
        return canResolveIntent(context, buildEmailIntent("test@test.com", "test", "test"));
    }


    /**
     * returns an intent to send an email
     */
    public static Intent buildEmailIntent(String address, String subject, String body) {

        // The query is built on its own: adding it to the opaque mailto uri would drop the address
        Uri.Builder query = new Uri.Builder();
        if (!TextUtils.isEmpty(subject)) {
            query.appendQueryParameter("subject", subject);
        }

        if (!TextUtils.isEmpty(body)) {
            query.appendQueryParameter("body", body);
        }
        Uri uri = Uri.parse("mailto:" + (TextUtils.isEmpty(address) ? "" : address) + query.build());

        // send intent to send email
        return new Intent(Intent.ACTION_SENDTO, uri);
    }


    /**
     * attempts to send an email, showing an error if no email app is found
     */
    public static void sendEmail(Context context, String address, String subject, String body) {
        try {
            context.startActivity(buildEmailIntent(address, subject, body));
        } catch (ActivityNotFoundException e) {
            // When no email app is installed, a toast is shown instead of an exception.
            Toast.makeText(context, R.string.please_try_again, Toast.LENGTH_SHORT).show();
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // SMS
    ///////////////////////////////////////////////////////////////////////////


    /**
     * returns an intent to start the sms flow
     *
     * @param context
     * @param text
     */
    public static Intent buildSMSIntent(Context context, String text) {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        // No recipient is set. The message text goes in the "sms_body" extra.
        emailIntent.setData(Uri.parse("sms:"));
        emailIntent.putExtra("sms_body", text);
        return emailIntent;
    }


    public static void sendSMS(Context context, String text) {
        try {
            context.startActivity(buildSMSIntent(context, text));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No sms application found.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * checks to see if we can send sms
     *
     * @param context
     * @return
     */
    public static boolean canSendSMS(Context context) {
        // Probes with the same intent shape sendSMS uses, so the answer matches what sendSMS would
        // find.
        return canResolveIntent(context, buildSMSIntent(context, "Test"));
    }


    ///////////////////////////////////////////////////////////////////////////
    // Intent
    ///////////////////////////////////////////////////////////////////////////

    public static boolean canResolveIntent(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        // True when at least one activity matches. Flags 0 means no filtering on default category.
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        return !infos.isEmpty();
    }
}
