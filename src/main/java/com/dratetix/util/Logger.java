/*
 * Routes error-level messages to Android's log through one static helper.
 */
package com.dratetix.util;

import android.util.Log;

public class Logger {

	public static final void logError(String tag, String msg) {
		Log.e(tag, msg);
	}
}
