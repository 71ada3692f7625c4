package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: no Google Play services app exists
 * on the machines this builds on. The error dialog is a plain AlertDialog with an OK button.
 */
public class GooglePlayServicesUtil {

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services is unavailable (error code " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
