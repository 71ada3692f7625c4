package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' DataEventBuffer: no Google Play services app exists on the
 * machines this builds on. Only used as the type DataApi.DataListener receives; no watch sends data.
 */
public class DataEventBuffer {
}
