package com.beldabex.android.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * the log for this app
 */
public class AppLog {

	///////////////////////////////////////////////////////////////////////////
	// Interface
	///////////////////////////////////////////////////////////////////////////

	/**
	 * logs a warning locally and to crashlytics
	 * @param c
	 * @param string
	 */
	public static void w(Class c, String string) {
		// The local tag is prefixed with "Cover-". Crashlytics gets the bare class name.
		Log.w("Cover-" + c.getSimpleName(), string);

		// crashlytics
		Crashlytics.log(Log.WARN, c.getSimpleName(), string);
	}

	/**
	 * the warning with throwable exception type
	 * @param c
	 * @param string
	 * @param t
	 */
	public static void w(Class c, String string, Throwable t) {
		// The throwable goes only to the local log. Crashlytics receives just the message.
		Log.w(c.getSimpleName(), string, t);

		// crashlytics
		Crashlytics.log(Log.WARN, c.getSimpleName(), string);
	}


	/**
	 * this will log the error correctly and throw a soft error to crashlytics
	 *
	 * @param c
	 * @param string
	 * @param t
	 */
	public static void softCrash(Class c, String string, Throwable t) {
		// The message is added to the Crashlytics log only when it is non-null. The throwable is
		// always reported as non-fatal.
		Log.e(c.getSimpleName(), string, t);

		// add the message to the crashlytics log
		if (string != null) {
			Crashlytics.log(string);
		}

		// report the exception as non-fatal
		Crashlytics.logException(t);
	}
}
