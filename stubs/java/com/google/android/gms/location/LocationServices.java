package com.google.android.gms.location;

import android.app.Activity;

/**
 * Stand-in for Google Play Services' LocationServices: hands out the fused-location stand-in, which
 * runs on Android's own LocationManager.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
