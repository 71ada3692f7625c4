/*
 * Passes each tag and message straight to the matching android.util.Log level: verbose, info,
 * error, debug or warning.
 */
package com.dratetix.common;

import android.util.Log;

public class WriteLog {
    public static final void V(String TAG, String message) {
        Log.v(TAG, message);
    }

    public static final void I(String TAG, String message) {
        Log.i(TAG, message);
    }

    public static final void E(String TAG, String message) {
        Log.e(TAG, message);
    }

    public static final void D(String TAG, String message) {
        Log.d(TAG, message);
    }

    public static final void W(String TAG, String message) {
        Log.w(TAG, message);
    }
}
