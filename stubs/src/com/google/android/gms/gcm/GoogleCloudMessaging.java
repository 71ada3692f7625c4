package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging: no Google Play services app exists on
 * the machines this builds on. register() makes a registration id on this device and keeps it in
 * the app's private "gcm_stub" preferences, so repeated calls return the same id.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String senders = String.join(",", senderIds);
        SharedPreferences prefs = context.getSharedPreferences("gcm_stub", Context.MODE_PRIVATE);
        String key = "regid:" + senders;
        String regId = prefs.getString(key, null);
        if (regId == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            regId = androidId + "-" + senders + "-" + UUID.randomUUID();
            prefs.edit().putString(key, regId).commit();
        }
        return regId;
    }
}
