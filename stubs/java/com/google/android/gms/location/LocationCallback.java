package com.google.android.gms.location;

/**
 * Stand-in for Google Play Services' LocationCallback: receives the fixes of
 * FusedLocationProviderClient.requestLocationUpdates.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
