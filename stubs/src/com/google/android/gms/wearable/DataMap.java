package com.google.android.gms.wearable;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' DataMap: no Google Play services app exists on the machines
 * this builds on. Keeps the values of a data item in a Bundle.
 */
public class DataMap {
    private final Bundle values = new Bundle();

    public void putInt(String key, int value) {
        values.putInt(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.putBoolean(key, value);
    }

    public void putLong(String key, long value) {
        values.putLong(key, value);
    }

    public Bundle toBundle() {
        return new Bundle(values);
    }
}
