package com.google.android.gms.location;

/**
 * Stand-in for Google Play Services' LocationRequest. The fused-location stand-in uses the interval
 * and the number of updates; the priority and the fastest interval have no LocationManager
 * counterpart (it always prefers the network provider, which suits the balanced priority asked for).
 */
public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long _interval = 3600000;
    int _numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        _numUpdates = numUpdates;
        return this;
    }
}
