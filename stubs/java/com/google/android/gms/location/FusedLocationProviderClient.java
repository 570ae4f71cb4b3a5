package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Services' fused location client, on Android's own LocationManager: the
 * last location is the newest last-known fix of the enabled providers, and updates come from the
 * network provider (else GPS, else any enabled one). As with the real client, the caller must hold a
 * location permission; without it the last-location task fails and requesting updates throws.
 */
public class FusedLocationProviderClient {

    private final LocationManager _locationManager;
    private final Map<LocationCallback, LocationListener> _listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : _locationManager.getProviders(true)) {
                Location location = _locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                    newest = location;
                }
            }
            return new Task<>(newest, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }

    /** A null looper means the calling thread's looper, as with the real client. */
    public void requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);

        List<String> providers = _locationManager.getProviders(true);
        String provider = providers.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : providers.contains(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : providers.isEmpty() ? null : providers.get(0);
        // With location off no fix ever comes, as with the real client.
        if (provider == null) return;

        LocationListener listener = new LocationListener() {
            private int _count;

            @Override
            public void onLocationChanged(Location location) {
                if (++_count >= request._numUpdates) removeLocationUpdates(callback);
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        _listeners.put(callback, listener);
        _locationManager.requestLocationUpdates(provider, request._interval, 0, listener,
                looper != null ? looper : Looper.myLooper());
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = _listeners.remove(callback);
        if (listener != null) _locationManager.removeUpdates(listener);
    }
}
