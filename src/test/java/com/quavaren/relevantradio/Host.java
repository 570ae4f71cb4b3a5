package com.quavaren.relevantradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quavaren.media.MediaService;
import com.quavaren.stubs.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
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
        Map<AudioTrack, long[]> tracks = new WeakHashMap<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            long[] played = tracks.computeIfAbsent(track, t -> new long[] {System.currentTimeMillis(), 0});
            played[1] += data.length;
            long due = played[0] + played[1] * 1000 / (format.getSampleRate() * format.getChannelCount() * 2) - 500;
            try {
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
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

    /** Taps the view as a user does; ButterKnife takes the next tap only after the looper has run. */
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
}
