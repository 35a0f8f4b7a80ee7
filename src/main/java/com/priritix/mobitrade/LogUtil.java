/*
 * Sends messages to Android's Log at debug level under the fixed MobiTrade tag. Callers can pass
 * their own tag, or choose a level through the LOG_LEVEL overload.
 */
package com.priritix.mobitrade;

import android.util.Log;

public class LogUtil {
	private static final String DEFAULT_LOG_TAG = "MobiTrade";

	public static void log(String str) {
		Log.d(DEFAULT_LOG_TAG, str);
	}

    public static void log(String str, String classname, String methodname,
                           int linenumber) {
            // Prefixes the message with its source, so ("x","A","m",7) logs "A:m:7-x".
            str = "" + classname + ":" + methodname + ":" + linenumber + "-" + str;

		Log.d(DEFAULT_LOG_TAG, str);

	}

	/**
	 * Unlike log(String), here the first string is the tag and the second is the message.
	 */
	public static void log(String TAG, String str) {
		Log.d(TAG, str);
	}

	public enum LOG_LEVEL {
		DEBUG, WARN, INFO, VERBOSE, ERROR
	}

	public static void setLogFlag(boolean logFlag) {
	}

	public static void log(String str, LOG_LEVEL level) {
		// Each level maps to the matching Log method; a null level throws on equals.
		if (level.equals(LOG_LEVEL.DEBUG))
			Log.d(DEFAULT_LOG_TAG, str);
		else if (level.equals(LOG_LEVEL.ERROR))
			Log.e(DEFAULT_LOG_TAG, str);
		else if (level.equals(LOG_LEVEL.INFO))
			Log.i(DEFAULT_LOG_TAG, str);
		else if (level.equals(LOG_LEVEL.VERBOSE))
			Log.v(DEFAULT_LOG_TAG, str);
		else if (level.equals(LOG_LEVEL.WARN))
			Log.w(DEFAULT_LOG_TAG, str);
	}
}
