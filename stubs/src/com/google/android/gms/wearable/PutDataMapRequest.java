package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' PutDataMapRequest: no Google Play services app exists on the
 * machines this builds on. Builds a PutDataRequest from a path and a DataMap.
 */
public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap);
    }
}
