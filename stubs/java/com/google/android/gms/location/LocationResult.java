package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * Stand-in for Google Play Services' LocationResult: the fixes of one update.
 */
public class LocationResult {

    private final List<Location> _locations;

    LocationResult(List<Location> locations) {
        _locations = locations;
    }

    public List<Location> getLocations() {
        return _locations;
    }
}
