package com.quavaren.relevantradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.quavaren.media.MediaService;
import com.quavaren.stubs.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Robolectric leaves out: it starts the stand-ins, runs the app's services
 * when they are bound or started, and lets time pass on the main looper.
 */
public final class Host {

    private static final Class<?>[] BOUND_SERVICES = {
            RelevantRadioMediaCompanionService.class, MediaService.class, DownloadService.class};

    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static int __startId;

    private Host() {
    }

    /** Starts the stand-ins and makes the services the app binds answer with their binders. */
    public static void start() throws Exception {
        ContentServer.start();
        SERVICES.clear();
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : BOUND_SERVICES) {
            Service service = service(type.getName());
            ComponentName name = new ComponentName(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
                    service.onBind(null));
        }
    }

    /** The running service of that class, created when first needed. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private static Service service(String className) {
        return SERVICES.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Hands the services their start intents, as the system does. */
    public static void deliverStarts() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++__startId);
        }
    }

    /** Lets the given time pass: services get their starts, network threads answer, the looper runs. */
    public static void idle(long millis) {
        idleUntil(() -> false, millis);
    }

    /** Lets time pass until the condition holds or the time is up; tells whether it holds. */
    public static boolean idleUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        do {
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** Grants or refuses the coarse-location permission, and gives the device a network fix at that point now. */
    public static void location(boolean permitted, double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        manager.simulateLocation(fix);
    }

    /**
     * The user answers the activity's last permission request as the permissions stand; the system's
     * dialog pauses the activity meanwhile.
     */
    public static void answerPermissionRequest(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
    }
}
