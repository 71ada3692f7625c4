package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Wearable: no Google Play services app exists on the machines
 * this builds on, and no watch is paired, so Wearable.API is never connected.
 */
public class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }
}
