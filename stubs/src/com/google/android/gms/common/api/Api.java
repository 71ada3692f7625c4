package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: no Google Play services app exists on the machines
 * this builds on. An instance only marks one API (LocationServices.API, Wearable.API) that a
 * GoogleApiClient is built with.
 */
public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
