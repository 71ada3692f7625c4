package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' DataApi: no Google Play services app exists on the machines
 * this builds on. Data items go to a paired watch only, and none is ever connected here.
 */
public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    /**
     * A data item reaches a paired watch only; none is ever connected here, so nothing is sent.
     */
    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
    }
}
