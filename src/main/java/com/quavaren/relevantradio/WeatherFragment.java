/*
 * Shows a weather card for the device's location and keeps it current. On opening it schedules a
 * refresh, which checks the enabled setting, location services, Play services and the
 * coarse-location permission in turn. It then uses the last known location, or a single fresh fix
 * when that is missing or more than an hour old, to send a Volley request built from the endpoint
 * format. The JSON reply is parsed into Weather and drawn, and failures redraw the last good
 * reply. Every finished request records its time and posts the next refresh fifteen minutes later,
 * while onClosed and onPause cancel both the pending refresh and the request in flight.
 */
package com.quavaren.relevantradio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.relevantradio.data.Weather;
import com.quavaren.relevantradio.util.DateUtil;
import com.quavaren.ui.SnackbarBuilder;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;
import com.talvetix.view.AlertDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the success and the error listener for its own weather requests, so
 * requestWeather passes this twice.
 */
public class WeatherFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {

    private static final String TAG = WeatherFragment.class.getSimpleName();
    private static final Locale DEFAULT_LOCALE = Locale.US;
    /**
     * The header reads the weekday name followed by a month-and-day pattern with no year, in US
     * English; updateLocation upper-cases it in the same locale.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
            "EEEE, " + DateUtil.getLocalizedDateFormatWithoutYear(DEFAULT_LOCALE),
            DEFAULT_LOCALE
    );

    /**
     * Preference key whose missing value is read as true, so weather is on until turned off.
     */
    private static final String WEATHER_ENABLED = "com.quavaren.relevantradio.WEATHER_ENABLED";
    private static final String IS_RESOLVING_ERROR = "com.quavaren.relevantradio.IS_RESOLVING_ERROR";
    /**
     * Action sent through the local broadcast manager after the turn-on button switches weather
     * back on.
     */
    private static final String WEATHER_SETTING_CHANGED = "com.quavaren.relevantradio.WEATHER_SETTING_CHANGED";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 246;
    /**
     * Passed to the Play services error dialog and matched in onActivityResult, which clears
     * _isResolvingError and retries only on RESULT_OK.
     */
    private static final int LOCATION_RESOLUTION = 20149;
    /**
     * 900000 ms is 15 minutes between weather refreshes.
     */
    private static final long UPDATE_INTERVAL = 900000L;
    /**
     * 500 ms interval for the one-shot location request; with a single update allowed, it mostly
     * bounds how soon the fix may arrive.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 500L;

    @BindView(R.id.weatherContent) View _content;
    @BindView(R.id.weatherDate) TextView _date;
    @BindView(R.id.weatherProgress) View _progress;
    @BindView(R.id.weatherImage) NetworkImageView _image;
    @BindView(R.id.weatherTemperature) TextView _temperature;
    @BindView(R.id.weatherStatus) TextView _status;
    @BindView(R.id.weatherTurnOnButton) TextView _turnOnButton;
    /**
     * Formatted with latitude, longitude and then the API key, in that order.
     */
    @BindString(R.string.weather_api_endpoint_format) String _endpointFormat;
    @BindString(R.string.settings_weather_api_key) String _apiKey;
    @BindString(R.string.weather_image_link_format) String _imageLinkFormat;
    @BindString(R.string.weather_temperature_format) String _temperatureFormat;

    private SharedPreferences _sharedPreferences;
    private VolleyProvider _volleyProvider;
    private FusedLocationProviderClient fusedLocationClient;

    private Unbinder _unbinder;
    /**
     * Wall-clock milliseconds of the last finished weather request; 0 means none yet, which makes
     * the delay in onOpened negative and clamps it to 100 ms.
     */
    private long _lastLocationUpdate = 0;
    /**
     * The latest request, kept so that a newer request or onClosed can cancel it.
     */
    private JsonObjectRequest _request;
    /**
     * Cached outcome of checkPlayServices; once true, later checks skip the availability query.
     */
    private boolean _isPlayServicesAvailable = false;
    /**
     * Last availability code, reused by showPlayServicesResolution to pick the error dialog.
     */
    private int _playServicesResultCode = 0;
    /**
     * Written to the saved state and restored in onCreateView, and cleared when the resolution
     * dialog returns.
     */
    private boolean _isResolvingError = false;
    /**
     * Set by a denied permission result and consumed in onResume.
     */
    private boolean _wasPermissionDenied = false;
    /**
     * Last successfully parsed weather, redrawn after errors; null until the first success.
     */
    private Weather _lastResponse;

    /**
     * A Handler built without a looper binds to the constructing thread's looper, so the refresh
     * runs on the thread that created the fragment.
     */
    private final Handler _handler = new Handler();
    /**
     * One shared Runnable instance, so removeCallbacks matches exactly what postDelayed queued.
     */
    private final Runnable _updateRunnable = () -> updateLocation();

    /**
     * Package-level access to the same key and default that the fragment reads, so other code sees
     * the same setting.
     */
    static boolean isWeatherEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(WEATHER_ENABLED, true);
    }

    static void setWeatherEnabled(SharedPreferences sharedPreferences, boolean enabled) {
        // apply() commits the change in memory at once and writes to disk in the background.
        sharedPreferences.edit().putBoolean(WEATHER_ENABLED, enabled).apply();
    }

    // --------------------------------------------------------------------------------------- //
    // Start fragment lifecycle methods
    //

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement VolleyProvider; any other host fails here with a
        // ClassCastException.
        _volleyProvider = (VolleyProvider)context;
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The resolving flag is restored before the views are bound.
        if (savedInstanceState != null) {
            _isResolvingError = savedInstanceState.getBoolean(IS_RESOLVING_ERROR);
        }
        View view = inflater.inflate(R.layout.fragment_weather, container, false);
        // Binds the views and format strings; the returned Unbinder is released in onDestroyView.
        _unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The location client needs the activity; if the activity is absent, the client stays null
        // and updateLocation stops before asking for a location.
        if (getActivity() != null)
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A denial is only flagged in onRequestPermissionsResult. The turn-on button and snackbar
        // are shown here once the fragment is resumed. The flag is cleared so they appear once per
        // denial. A refresh that the reopened menu asked for is dropped: it would ask again at once.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            _handler.removeCallbacks(_updateRunnable);
            showWeather(false);
            showPermissionInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing counts as closing, so no refresh or request outlives the visible fragment.
        onClosed();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any outstanding single-fix location request.
        disconnectLocationClient();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_RESOLVING_ERROR, _isResolvingError);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view references.
        _unbinder.unbind();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the Play services resolution dialog started with LOCATION_RESOLUTION.
        if (requestCode == LOCATION_RESOLUTION) {
            _isResolvingError = false;
            if (resultCode == Activity.RESULT_OK)
                updateLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resumes the chain at the permission step, which now passes.
                continueLocationUpdate();
            } else {
                // Only flagged here; onResume shows the turn-on button and the settings snackbar.
                _wasPermissionDenied = true;
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w(TAG, "Error loading weather data: " + error.getMessage(), error);
        // _lastResponse may be null, in which case updateDisplay only schedules the next refresh.
        updateDisplay(_lastResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // The Weather constructor can throw JSONException; a malformed reply is then handled
            // like a network error.
            Weather weather = new Weather(response);
            updateDisplay(weather);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing weather data: " + e.getMessage(), e);
            updateDisplay(_lastResponse);
        }
    }

    @OnClick(R.id.weatherTurnOnButton)
    public void onTurnOnClick() {
        // The setting is saved before the broadcast, so listeners that read it see it enabled.
        setWeatherEnabled(_sharedPreferences, true);
        enableWeather();
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                    new Intent(WEATHER_SETTING_CHANGED)
            );
    }

    //
    // End fragment lifecycle methods
    // --------------------------------------------------------------------------------------- //
    //
    // Start package-private methods
    //

    void onOpened() {
        Log.d(TAG, "onOpened");
        if (_sharedPreferences.getBoolean(WEATHER_ENABLED, true)) {
            // Waits out the rest of the interval: a last update 10 minutes ago gives 900000 −
            // 600000 = 300000 ms, or 5 minutes, and a stale or zero timestamp gives at least 100
            // ms.
            long delay = UPDATE_INTERVAL - (System.currentTimeMillis() - _lastLocationUpdate);
            _handler.postDelayed(_updateRunnable, Math.max(100, delay));
        } else {
            // Disabled weather shows only the turn-on button.
            showWeather(false);
            // Switched on again, the next opening looks at once instead of after the interval.
            _lastLocationUpdate = 0;
        }
    }

    void onClosed() {
        Log.d(TAG, "onClosed");
        // Drops the scheduled refresh and cancels any request in flight; a cancelled Volley
        // request delivers no callback.
        _handler.removeCallbacks(_updateRunnable);
        if (_request != null)
            _request.cancel();
    }

    //
    // End package-private methods
    // --------------------------------------------------------------------------------------- //
    //
    // Start private methods
    //

    private void enableWeather() {
        // Location services are checked first, then Play services (cached or queried again), and
        // the error dialog shows only when both location is on and Play services are missing.
        if (!isLocationEnabled()) {
            showLocationSettings();
        } else if (_isPlayServicesAvailable || checkPlayServices()) {
            updateLocation();
        } else {
            showPlayServicesResolution();
        }
    }

    /**
     * Try to get the user's current location, but only if weather is enabled, location services
     * are enabled, and Google Play Services is available.
     */
    @SuppressWarnings("MissingPermission")
    private void updateLocation() {
        // Any failed condition hides the card and shows the turn-on button instead.
        if (_sharedPreferences.getBoolean(WEATHER_ENABLED, true) &&
                isLocationEnabled() &&
                (_isPlayServicesAvailable || checkPlayServices())) {
            // Only update if these conditions are valid
            _date.setText(DATE_FORMAT.format(new Date()).toUpperCase(DEFAULT_LOCALE));
            // The progress view stays visible until a parsed reply reaches updateDisplay.
            _progress.setVisibility(View.VISIBLE);
            _status.setText(R.string.weather_getting_location);
            showWeather(true);
            // The client is null when no activity was present in onActivityCreated; the card then
            // stays on its loading state.
            if (fusedLocationClient != null) {
                continueLocationUpdate();
            }
        } else {
            showWeather(false);
        }
    }

    private void continueLocationUpdate() {
        // Callers may run after detach, when there is no context for permission checks.
        if (getContext() == null || getActivity() == null) {
            return;
        }
        // Only coarse location is requested and checked.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // True when the user declined earlier without blocking further prompts, so the
            // rationale dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Explain why the permission is needed before asking
                AlertDialogFragment fragment = AlertDialogFragment.newInstance(getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), true);
                fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                        // The fragment's own requestPermissions routes the answer to this
                        // fragment's onRequestPermissionsResult.
                        requestPermissions(
                                new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION },
                                REQUEST_LOCATION);
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                        // Ignore
                    }
                });
                // Hosted by the child fragment manager so that the dialog belongs to this
                // fragment.
                fragment.show(getChildFragmentManager(), "permission rationale");
            } else {
                // Ask for permission without a reason
                requestPermissions(
                        new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION },
                        REQUEST_LOCATION);
            }
            // Nothing more happens until the permission result arrives.
            return;
        }

        // We have permission
        if (fusedLocationClient != null) {
            fusedLocationClient
                    .getLastLocation()
                    .addOnCompleteListener(task -> {
                        if (!isResumed()) {
                            // Ignore the result if the fragment is no longer resumed
                            return;
                        }
                        if (task.isSuccessful()) {
                            Location location = task.getResult();
                            // Both sides use nanoseconds since boot, unaffected by clock changes,
                            // and 3600000000000 ns is one hour; a fix taken at 10 s past boot,
                            // checked at 3700 s, gives 3610 < 3700 and is rejected.
                            if (location != null && location.getElapsedRealtimeNanos() + 3600000000000L >= SystemClock.elapsedRealtimeNanos()) {
                                // Use the location if it's no older than an hour
                                onLocationChanged(location);
                                return;
                            }
                            Log.d(TAG, location == null
                                    ? "getlastLocation: null"
                                    : "getLastLocation: old - " + new Date(location.getTime()));
                        } else {
                            Log.d(TAG, "getLastLocation failed", task.getException());

                        }
                        // Either no location or the location is too old. Get the current location
                        requestLocationUpdates();
                    });
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // One fix at balanced power accuracy, which is enough for city weather.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(LOCATION_UPDATE_INTERVAL)
                .setFastestInterval(LOCATION_UPDATE_INTERVAL)
                .setNumUpdates(1);
        // A null looper delivers the callback on the calling thread's looper.
        fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
    }

    private void onLocationChanged(Location location) {
        // Stops further fixes before requesting weather; on the last-location path no updates are
        // registered, so this has nothing to remove.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        requestWeather(location.getLatitude(), location.getLongitude());
    }

    private void disconnectLocationClient() {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * True shows the weather content and hides the turn-on button; false does the reverse and also
     * stops location updates.
     */
    private void showWeather(boolean success) {
        if (success) {
            _turnOnButton.setVisibility(View.GONE);
            _content.setVisibility(View.VISIBLE);
        } else {
            _turnOnButton.setVisibility(View.VISIBLE);
            _content.setVisibility(View.GONE);
            if (fusedLocationClient != null)
                fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void requestWeather(double latitude, double longitude) {
        // The US locale keeps a dot in the coordinates, so 41.88 is never written as 41,88 in the
        // URL.
        String url = String.format(
                DEFAULT_LOCALE,
                _endpointFormat,
                latitude,
                longitude,
                _apiKey
        );
        // Cancelling the previous request means only the newest reply reaches onResponse or
        // onErrorResponse.
        if (_request != null)
            _request.cancel();

        _request = new JsonObjectRequest(url, null, this, this);
        _volleyProvider.getRequestQueue().add(_request);
    }

    private void updateDisplay(Weather weather) {
        // Do this regardless of whether weather data loaded successfully
        _lastLocationUpdate = System.currentTimeMillis();
        // Together with _lastLocationUpdate, this lets onOpened compute how long remains before
        // the next refresh.
        _handler.postDelayed(_updateRunnable, UPDATE_INTERVAL);

        // Null only when no reply has parsed yet, leaving the progress view and status text as
        // they were.
        if (weather == null) {
            return;
        }

        _lastResponse = weather;
        // The icon code is placed in the image link format and loaded through the host's shared
        // ImageLoader.
        _image.setImageUrl(String.format(DEFAULT_LOCALE, _imageLinkFormat, weather.icon), _volleyProvider.getImageLoader());
        _image.setContentDescription(weather.description);
        _temperature.setText(String.format(DEFAULT_LOCALE, _temperatureFormat, weather.temperature));
        _status.setText(weather.city.toUpperCase(DEFAULT_LOCALE));
        // INVISIBLE rather than GONE keeps the progress view's space in the layout.
        _progress.setVisibility(View.INVISIBLE);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // The code is stored even on failure so that showPlayServicesResolution can show the
        // matching dialog.
        _playServicesResultCode = googleAPI.isGooglePlayServicesAvailable(getContext());
        if (_playServicesResultCode == ConnectionResult.SUCCESS) {
            _isPlayServicesAvailable = true;
            return true;
        }
        _isPlayServicesAvailable = false;
        return false;
    }

    private boolean isLocationEnabled() {
        if (getActivity() == null) {
            return false;
        }

        // Reads the location mode setting first; if that setting is missing, control falls through
        // to the older providers list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE)
                        != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException ignored) {}
        }

        String providers = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // A null or empty list of allowed providers means location is off.
        return !TextUtils.isEmpty(providers);
    }

    private void showPermissionInfo() {
        if (getContext() == null) {
            return;
        }

        // Opens this app's details screen, where the location permission can be granted.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Anchored to the turn-on button so that the snackbar appears within this card's layout.
        SnackbarBuilder builder = new SnackbarBuilder(_turnOnButton, getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), Snackbar.LENGTH_LONG);
        builder.setTextColor(ContextCompat.getColor(getContext(), R.color.podcastTextColor));
        Snackbar snackbar = builder.build();
        snackbar.setAction(R.string.weather_change_settings, view -> {
            try {
                // The screen may not exist on every device, in which case the tap does nothing.
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {}
        });
        snackbar.show();
    }

    private void showLocationSettings() {
        // The positive button opens the location source settings; if no such screen exists,
        // nothing happens.
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.weather_location_settings, true);
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {}
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                // Ignore
            }
        });
        fragment.show(getChildFragmentManager(), "alert");
    }

    private void showPlayServicesResolution() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // The result returns to onActivityResult under LOCATION_RESOLUTION.
        api.showErrorDialogFragment(getActivity(), _playServicesResultCode, LOCATION_RESOLUTION);
    }

    /**
     * A single field instance is used both to register and to remove updates, so removal matches
     * the registration.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the first location in a result is used. Null or empty results are ignored, and
            // so is a fix that comes after onPause, as for the last known location.
            if (isResumed() && locationResult != null && !locationResult.getLocations().isEmpty()) {
                // Goes through onLocationChanged, which removes this callback before requesting
                // weather.
                onLocationChanged(locationResult.getLocations().get(0));
            }
        }
    };

    //
    // End private methods
    // --------------------------------------------------------------------------------------- //
}
