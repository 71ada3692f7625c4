package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi: no Google Play services app exists
 * on the machines this builds on. Hands each call on to the platform LocationManager of the
 * client's context; without the location permission it returns null or does nothing.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last-known fix over the enabled providers, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = manager(client);
        // Balanced power prefers the network provider, high accuracy GPS; the other one is used
        // when the preferred one is switched off.
        boolean high = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        String provider = high ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String other = high ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (!manager.isProviderEnabled(provider) && manager.isProviderEnabled(other)) {
            provider = other;
        }
        android.location.LocationListener platform = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            removeLocationUpdates(client, listener);
            manager.requestLocationUpdates(provider, request.getInterval(), 0, platform, Looper.getMainLooper());
            synchronized (listeners) {
                listeners.put(listener, platform);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission or no such provider: no updates.
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platform;
        synchronized (listeners) {
            platform = listeners.remove(listener);
        }
        if (platform != null) {
            manager(client).removeUpdates(platform);
        }
    }
}
