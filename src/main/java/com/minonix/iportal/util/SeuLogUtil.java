/*
 * Writes error-level entries to the Android log, with the throwable's stack trace or without one.
 */
package com.minonix.iportal.util;

import android.util.Log;

public class SeuLogUtil {

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
