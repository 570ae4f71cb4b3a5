package com.quavaren.relevantradio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The host's part of the system's media sessions, which Robolectric leaves out: the metadata a
 * session publishes reaches the controllers made from its token, and their transport controls
 * reach the session's callback, as on a device (the media notification works through them).
 * Named in robolectric.properties, so the start and every test have it.
 */
@Implements(MediaSession.class)
public class HostMediaSession extends ShadowMediaSession {

    // Tokens by identity: Robolectric's sessions have no binders, so all their tokens are equal.
    private static final Map<MediaSession.Token, MediaMetadata> METADATA = new IdentityHashMap<>();
    private static final Map<MediaSession.Token, MediaSession.Callback> CALLBACKS = new IdentityHashMap<>();
    private static final Map<MediaSession.Token, Handler> HANDLERS = new IdentityHashMap<>();
    private static final Map<Controller, MediaSession.Token> CONTROLLERS = new IdentityHashMap<>();
    private static final Map<MediaController.TransportControls, MediaSession.Token> CONTROLS = new IdentityHashMap<>();

    @RealObject
    private MediaSession _session;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        METADATA.put(_session.getSessionToken(), metadata);
        for (Map.Entry<Controller, MediaSession.Token> controller : new ArrayList<>(CONTROLLERS.entrySet())) {
            if (controller.getValue() == _session.getSessionToken()) {
                controller.getKey().executeOnMetadataChanged(metadata);
            }
        }
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        reflector(SessionReflector.class, _session).setCallback(callback, handler);
        CALLBACKS.put(_session.getSessionToken(), callback);
        HANDLERS.put(_session.getSessionToken(), handler != null ? handler : new Handler(Looper.myLooper()));
    }

    @Resetter
    public static void reset() {
        ShadowMediaSession.reset();
        METADATA.clear();
        CALLBACKS.clear();
        HANDLERS.clear();
        CONTROLLERS.clear();
        CONTROLS.clear();
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    /** A controller: it starts with its session's metadata and hears of each change. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {

        @RealObject
        private MediaController _controller;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            setMetadata(METADATA.get(token));
            CONTROLLERS.put(this, token);
            CONTROLS.put(_controller.getTransportControls(), token);
        }
    }

    /** A controller's play, pause, stop and skip buttons: they reach its session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {

        @RealObject
        private MediaController.TransportControls _controls;

        private void send(Consumer<MediaSession.Callback> command) {
            MediaSession.Token token = CONTROLS.get(_controls);
            MediaSession.Callback callback = CALLBACKS.get(token);
            if (callback != null) {
                HANDLERS.get(token).post(() -> command.accept(callback));
            }
        }

        @Implementation
        protected void play() {
            send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            send(MediaSession.Callback::onSkipToPrevious);
        }
    }
}
