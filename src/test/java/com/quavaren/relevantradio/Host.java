package com.quavaren.relevantradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.Player;
import com.quavaren.media.MediaService;
import com.quavaren.stubs.ContentServer;
import com.quavaren.stubs.TwitterStandIn;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Robolectric leaves out: it starts the stand-ins, runs the app's services
 * when they are bound or started, and lets time pass on the main looper.
 */
public final class Host {

    private static final Class<?>[] BOUND_SERVICES = {
            RelevantRadioMediaCompanionService.class, MediaService.class, DownloadService.class};

    private static final String MP3_DECODER = "host.mp3.decoder";
    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static int __startId;
    private static ShadowAudioTrack.OnAudioDataWrittenListener __speaker;

    private Host() {
    }

    /**
     * Starts the stand-ins, gives ExoPlayer a device's MP3 decoder and speaker, and makes the
     * services the app binds answer with their binders.
     */
    public static void start() throws Exception {
        ContentServer.start();
        addMp3Decoder();
        addSpeaker();
        addStandInMedia();
        // ButterKnife ignores taps until a re-enable it posts has run; the end of a test drops that post.
        Field tapsEnabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        tapsEnabled.setAccessible(true);
        tapsEnabled.setBoolean(null, true);
        pointTwitter4j(ContentServer.BASE + TwitterStandIn.PREFIX);
        // The player of an earlier start ends with its process.
        Service previous = SERVICES.get(MediaService.class.getName());
        if (previous != null && ReflectionHelpers.getField(previous, "_exoPlayer") != null) {
            ReflectionHelpers.<Player>getField(previous, "_exoPlayer").release();
        }
        SERVICES.clear();
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : BOUND_SERVICES) {
            Service service = service(type.getName());
            ComponentName name = new ComponentName(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
                    service.onBind(null));
        }
    }

    /**
     * A device's MP3 decoder, for ExoPlayer. The stand-ins' MP3 is silent: each frame becomes
     * 1152 stereo samples of silence.
     */
    private static void addMp3Decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(MP3_DECODER)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build());
        ShadowMediaCodec.addDecoder(MP3_DECODER, new ShadowMediaCodec.CodecConfig(4096, 8192,
                (in, out) -> out.put(new byte[in.hasRemaining() ? 1152 * 4 : 0])));
    }

    /**
     * A device's speaker: sound written to an AudioTrack takes its time to play, so writes block
     * once half a second is waiting (Robolectric's AudioTrack takes everything at once).
     */
    private static void addSpeaker() {
        // One speaker: the listener of an earlier start would make each write wait once more.
        ShadowAudioTrack.removeAudioDataListener(__speaker);
        Map<AudioTrack, long[]> tracks = new WeakHashMap<>();
        __speaker = (track, data, format) -> {
            long[] played = tracks.computeIfAbsent(track, t -> new long[] {System.currentTimeMillis(), 0});
            played[1] += data.length;
            long due = played[0] + played[1] * 1000 / (format.getSampleRate() * format.getChannelCount() * 2) - 500;
            try {
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        ShadowAudioTrack.addAudioDataListener(__speaker);
    }

    /** Gives MediaPlayer the stand-in's MP3 files, as a device's decoder would read them. */
    private static void addStandInMedia() throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(ContentServer.data("media"), "*.mp3")) {
            for (Path file : files) {
                // 128 kbit/s at 44.1 kHz: frames of 417 bytes, 26.122 ms each.
                mediaInfo(ContentServer.BASE + "/media/" + file.getFileName(), (int) (Files.size(file) / 417 * 26.122));
            }
        }
    }

    /** Lets Android's MediaPlayer play that source (a URL or file:// path) for the given time. */
    public static void mediaInfo(String source, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Runs the car media browser for a MediaBrowserCompat client that binds to it. */
    public static ComponentName carBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, RelevantRadioAuto.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name,
                service(RelevantRadioAuto.class).onBind(bind));
        return name;
    }

    /**
     * The callback of MediaService's session. Robolectric's media sessions have no controller
     * binder, so the host hands a controller's commands (a car's play or voice search) to the
     * session's callback, as the system does.
     */
    public static MediaSessionCompat.Callback sessionCallback() {
        MediaSessionCompat session = ReflectionHelpers.getField(service(MediaService.class), "_mediaSession");
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mImpl"), "getCallback");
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

    /** Fires the next alarm set with the system's alarm service, as the system does at its time. */
    public static void fireAlarm() throws PendingIntent.CanceledException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        deliverStarts();
    }

    /** Taps a row of a list, as a finger does. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the image view shows that drawable. */
    public static boolean shows(ImageView view, int drawable) {
        return view.getDrawable().getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    /** Hands the services their start intents, as the system does. */
    public static void deliverStarts() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++__startId);
        }
    }

    /**
     * Taps the view as a user does. The looper then runs, which opens ButterKnife's guard of one
     * tap at a time again (a static flag that would otherwise stay shut for the next tests).
     */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    /**
     * The user answers the activity's last permission request: the system dialog pauses the
     * activity, grants or refuses the permissions and hands back the result before it resumes.
     */
    public static void answerPermissions(ActivityController<? extends Activity> controller, boolean grant) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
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
     * The device's microphone and encoder (robolectric.properties): a stopped recording is a file
     * at the output path whose length is the time it ran, as MediaPlayer then reports it.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long _started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            _started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            File file = new File(getOutputPath());
            try {
                Files.write(file.toPath(), new byte[1024]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo((int) (SystemClock.uptimeMillis() - _started), 0));
        }
    }
}
