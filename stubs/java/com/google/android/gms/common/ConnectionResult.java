package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' ConnectionResult: only the success code the app compares with.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
