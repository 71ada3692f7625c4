package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' PutDataRequest: no Google Play services app exists on the
 * machines this builds on. Holds the path and DataMap of a data item for DataApi.putDataItem.
 */
public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public String getPath() {
        return path;
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
