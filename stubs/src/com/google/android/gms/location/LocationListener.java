package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' LocationListener: no Google Play services app exists on the
 * machines this builds on. FusedLocationProviderApi feeds it from the platform LocationManager.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
