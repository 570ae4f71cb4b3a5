package com.quavaren.relevantradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quavaren.media.MediaService;
import com.quavaren.stubs.ContentServer;
import com.quavaren.stubs.TwitterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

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
        pointTwitter4j(ContentServer.BASE + TwitterStandIn.PREFIX);
        SERVICES.clear();
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : BOUND_SERVICES) {
            Service service = service(type.getName());
            ComponentName name = new ComponentName(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
                    service.onBind(null));
        }
    }

    /** twitter4j takes its service addresses from these system properties when first used. */
    private static void pointTwitter4j(String base) {
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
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
}
