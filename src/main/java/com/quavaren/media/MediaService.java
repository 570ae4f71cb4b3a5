package com.quavaren.media;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;
import com.nielsen.app.sdk.AppSdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener, Player.EventListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
        IcyInputStream.IcyMetadataListener,
        Response.Listener<String>, Response.ErrorListener {

    private static final String TAG = MediaService.class.getSimpleName();
    /**
     * True only below Lollipop; in that case play() and resume() register the media button
     * receiver with AudioManager next to the audio focus request, and cleanup() unregisters it.
     */
    private static final boolean USE_MEDIA_BUTTONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    /**
     * Static, so every service instance and every rebuilt player shares one meter; it is passed to
     * the data source factories and to the ExoPlayer builder, so bitrate estimates survive player
     * rebuilds.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Backs the OkHttp cookie jar built in onCreate, so cookies set by stream and playlist servers
     * are sent again on later requests from the same process.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
    /**
     * The class's fully qualified name keys the private preferences file; its only entry is
     * "queue_autoplay".
     */
    private static final String PREFS_NAME = MediaService.class.getName();

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Handed to every binding client; LocalBinder.getService returns this instance, so it only
     * works for clients in the same process.
     */
    private final LocalBinder _binder = new LocalBinder();
    private MediaSessionCompat _mediaSession;
    /**
     * Consulted by ServiceMediaSessionCallback for play-from-media-id, search and URI commands;
     * while null, those commands go to the default MediaSessionCompat.Callback handling.
     */
    private MediaSessionDelegate _mediaSessionDelegate;
    private WakeLockManager _wakeLockManager;
    private MediaPlayer _mediaPlayer;
    private SimpleExoPlayer _exoPlayer;
    /**
     * Points at MediaButtonReceiver; it is passed to the session constructor and, below Lollipop,
     * registered with AudioManager.
     */
    private ComponentName _mediaEventReceiver;
    private SongManager _songManager;
    private PlayQueue _queue;
    private MediaNotificationManager _mediaNotificationManager;
    private MediaCompanionService _companionService;
    private ServiceConnection _companionServiceConnection;
    private OkHttpClient _okHttpClient;
    private String _userAgent;
    /**
     * Both factories are built by buildDataSourceFactory over the same ICY-aware HTTP factory;
     * buildMediaSource picks the playlist one when the URI's last path segment looks like a
     * playlist.
     */
    private DataSource.Factory _mediaDataSourceFactory;
    private DataSource.Factory _playlistDataSourceFactory;

    private ImageLoader _imageLoader;
    private RequestQueue _requestQueue;
    private AlbumArtLinkRequest _albumArtLinkRequest;
    private TuneGenieRequest _tuneGenieRequest;
    /**
     * Set from the TUNE_GENIE_LINK extra on every PLAY or INITIALIZE intent and cleared when the
     * extra is absent; while non-empty, each new song goes through a TuneGenieRequest before it is
     * added and broadcast.
     */
    private String _lastTuneGenieLink;
    private StringRequest _dfpAdRequest;

    /**
     * The URL as the caller requested it; set only when play() or initializeOnly() gets
     * newOriginalStream true, so restarts and resolved playlist URLs leave it alone and broadcasts
     * keep reporting the caller's URL.
     */
    private String _originalStreamUrl;
    /**
     * For ADTS intents without REMOTE_URI this is the intent's data URL, and for queue items with
     * a local file it is the item's remote media link; getOriginalRemoteStreamUrl falls back to
     * _originalStreamUrl while it is null.
     */
    private String _originalRemoteUrl;
    /**
     * The URL handed to the player, which can be the first entry resolved from a .pls or .m3u
     * file; restartLastStream replays it.
     */
    private String _lastStreamUrl;
    /**
     * Zero means no stream id, and addToPlaylist then keys playlist entries by _lastStreamName
     * instead.
     */
    private int _lastStreamId = 0;
    private String _lastStreamName;
    private String _lastStreamImageLink;
    private StreamType _lastStreamType;
    /**
     * The _last* fields mirror the arguments of the most recent play() or initializeOnly() call,
     * so focus regain, media keys, connectivity restarts and RESTART intents can replay the same
     * stream with the same metadata settings.
     */
    private String _lastMetadataDelimiter = " - ";
    private boolean _lastMetadataArtistFirst = true;
    private boolean _lastCaptureMetadata = false;
    private boolean _lastLoadAlbumArt = false;
    private boolean _lastIsAdtsStream = false;
    /**
     * Built by buildRequireMetaPattern; null disables the filter, so every ICY title is accepted.
     */
    private Pattern _lastRequireMetaPattern;

    /**
     * Loaded from preferences in onCreate (default true) and changed by setQueueAutoplay; when on,
     * a finished queue item advances to the next one.
     */
    private boolean _queueAutoplay;
    /**
     * Goes true when play() starts, including while a playlist file is resolved, and false when
     * the player reports prepared or READY, fails, or is rebuilt; isPlaying counts this phase as
     * playing.
     */
    private boolean _isPreparing = false;
    /**
     * Set by pause() during preparation so the prepared callback broadcasts PAUSED instead of
     * starting playback.
     */
    private boolean _pauseWhenPrepared = false;
    private boolean _isPaused = false;
    /**
     * Set by stopNormal() during preparation; the prepared callbacks then stop the player, and
     * pending playlist tasks skip their replay.
     */
    private boolean _isCancelled = false;
    /**
     * Prevents requesting audio focus again on every play or resume; cleared on a permanent loss
     * or when cleanup abandons focus.
     */
    private boolean _hasAudioFocus = false;
    /**
     * Set on a transient focus loss while playing, so AUDIOFOCUS_GAIN restarts or resumes, and
     * updatePlaybackState keeps offering stop or pause in the meantime.
     */
    private boolean _wasPlayingBeforeAudioFocusLoss = false;
    private boolean _didDuckForAudioFocusLoss = false;
    /**
     * While true, broadcasts carry the queue position, the session offers skip actions, and
     * completion can advance the queue.
     */
    private boolean _isPlayingQueue = false;

    /**
     * Non-null only while custom metadata polling is active; stop and play set it to null, so a
     * response that arrives later does not schedule another poll.
     */
    private String _customMetadataUrl;
    private Live365Metadata.Live365MetadataRequest _customMetadataRequest;
    private final CustomMetadataListener _customMetadataListener = new CustomMetadataListener();
    /**
     * Created on the thread that constructs the service, so posted runnables (polls, connectivity
     * restarts, notification start) run on that thread's looper.
     */
    private final Handler _handler = new Handler();

    private NoisyAudioStreamReceiver _noisyAudioStreamReceiver;
    private ConnectivityActionReceiver _connectivityActionReceiver;

    private AppSdk _nielsen;
    /**
     * The app info JSON the current AppSdk was built from; initializeNielsen compares against it
     * to reuse the instance when the JSON is unchanged.
     */
    private String _nielsenAppInfo;
    private JSONObject _nielsenMetadata;
    /**
     * At most one runs at a time; startNielsen creates it only if the field is null, and
     * stopNielsen interrupts it and clears the field.
     */
    private PlayerPositionUpdaterThread _playerPositionUpdaterThread;

    // region public startup and control methods
    /**
     * Start the media service if it isn't already started.  On SDK 26 and above, ensure the
     * service starts as a foreground service (with a notification).
     * @param context Context to start service.
     */
    public static void safeStart(Context context) {
        try {
            context.startService(new Intent(context, MediaService.class));
            Log.d(TAG, "safeStart service started normal");
        } catch (IllegalStateException ex) {
            // Below API 26 there is no foreground alternative, so the exception is rethrown to the
            // caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This intent has no action, so onStartCommand takes its FORCE_FOREGROUND branch
                // and posts startNotification.
                context.startForegroundService(new Intent(context, MediaService.class)
                        .putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
                Log.d(TAG, "safeStart service started as foreground");
            } else {
                throw ex;
            }
        }
    }

    /**
     * Start the media service or send the given intent to an already started service.  On SDK 26
     * and above, ensure the service starts as a foreground service (with a notification).  Use
     * this only with known playback action intents that the service will respond to with a
     * notification.
     * @param context Context to start or send command to service.
     * @param intent Intent with service action/data.
     */
    public static void safeStart(Context context, Intent intent) {
        try {
            context.startService(intent);
            Log.d(TAG, "safeStart service started normal");
        } catch (IllegalStateException ex) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The copy keeps action, data and extras, but onStartCommand reads
                // FORCE_FOREGROUND only when the action is null; for action intents any
                // notification comes from updatePlaybackState, which starts it only for buffering,
                // paused or playing states.
                context.startForegroundService(new Intent(intent)
                        .putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
                Log.d(TAG, "safeStart service started as foreground");
            } else {
                throw ex;
            }
        }
    }

    /**
     * Uses stream id 0 (playlist entries keyed by name), the " - " delimiter with artist first, no
     * title filter and no measurement data.
     */
    public static void playStream(Context context, Uri uri, String name) {
        playStream(context, uri, 0, name, null, " - ", true, null, null, null);
    }

    public static void playStream(Context context, Uri uri, int streamId, String streamName,
                                  String imageLink, String metadataDelimiter,
                                  boolean metadataArtistFirst, String[] requireMetaList,
                                  String nielsenAppInfo, String nielsenMetadata) {
        Intent intent = createPlayIntent(context, uri, streamId, streamName, imageLink,
                metadataDelimiter, metadataArtistFirst, requireMetaList, nielsenAppInfo,
                nielsenMetadata);
        safeStart(context, intent);
    }

    /**
     * Always marks the stream LIVE_STREAM with metadata capture and album art on; with no
     * TUNE_GENIE_LINK or ADTS_STREAM extra, onStartCommand clears the Tune Genie link and plays
     * the data URI, and null measurement strings end in clearNielsen.
     */
    public static Intent createPlayIntent(Context context, Uri uri, int streamId, String streamName,
                                          String imageLink,
                                          String metadataDelimiter, boolean metadataArtistFirst,
                                          String[] requireMetaList, String nielsenAppInfo,
                                          String nielsenMetadata) {
        return new Intent("com.quavaren.media.PLAY", uri, context, MediaService.class)
                .putExtra("com.quavaren.media.STREAM_ID", streamId)
                .putExtra("com.quavaren.media.STREAM_NAME", streamName)
                .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", imageLink)
                .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.LIVE_STREAM.name())
                .putExtra("com.quavaren.media.CAPTURE_METADATA", true)
                .putExtra("com.quavaren.media.LOAD_ALBUM_ART", true)
                .putExtra("com.quavaren.media.METADATA_DELIMITER", metadataDelimiter)
                .putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", metadataArtistFirst)
                .putExtra("com.quavaren.media.META_REQUIRE_LIST", requireMetaList)
                .putExtra("com.quavaren.media.NIELSEN_APP_INFO", nielsenAppInfo)
                .putExtra("com.quavaren.media.NIELSEN_METADATA", nielsenMetadata);
    }

    public static void playPodcast(Context context, Uri uri, String name) {
        playPodcast(context, uri, name, null);
    }

    /**
     * PODCAST type makes play() use MediaPlayer with pause/resume and seek support; metadata
     * capture and album art are off, and with no measurement extras the measurement instance is
     * cleared.
     */
    public static void playPodcast(Context context, Uri uri, String name, String imageLink) {
        Intent intent = new Intent("com.quavaren.media.PLAY", uri, context, MediaService.class)
                .putExtra("com.quavaren.media.STREAM_NAME", name)
                .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", imageLink)
                .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.PODCAST.name())
                .putExtra("com.quavaren.media.CAPTURE_METADATA", false)
                .putExtra("com.quavaren.media.LOAD_ALBUM_ART", false);
        safeStart(context, intent);
    }

    /**
     * The service plays PlayQueue's current item; an empty queue leaves queue mode off and does
     * nothing else.
     */
    public static void playQueue(Context context) {
        Intent intent = new Intent(context, MediaService.class);
        intent.setAction("com.quavaren.media.PLAY_QUEUE");
        safeStart(context, intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent("com.quavaren.media.STOP", null, context, MediaService.class);
        safeStart(context, intent);
    }

    public static void pause(Context context) {
        Intent intent = new Intent("com.quavaren.media.PAUSE", null, context, MediaService.class);
        safeStart(context, intent);
    }

    public static void resume(Context context) {
        Intent intent = new Intent("com.quavaren.media.RESUME", null, context, MediaService.class);
        safeStart(context, intent);
    }

    public static void queueAutoplayOn(Context context) {
        Intent intent = new Intent("com.quavaren.media.QUEUE_AUTOPLAY_ON", null, context, MediaService.class);
        safeStart(context, intent);
    }

    public static void queueAutoplayOff(Context context) {
        Intent intent = new Intent("com.quavaren.media.QUEUE_AUTOPLAY_OFF", null, context, MediaService.class);
        safeStart(context, intent);
    }

    public static void queueAutoplayInfo(Context context) {
        Intent intent = new Intent("com.quavaren.media.QUEUE_AUTOPLAY_INFO", null, context, MediaService.class);
        safeStart(context, intent);
    }

    /**
     * The service pauses a podcast or stops any other stream, then puts the session into the error
     * state carrying this message.
     */
    public static void error(Context context, String errorMessage) {
        Intent intent = new Intent("com.quavaren.media.ERROR", null, context, MediaService.class)
                .putExtra("com.quavaren.media.ERROR_MESSAGE", errorMessage);
        safeStart(context, intent);
    }
    // endregion

    // region lifecycle methods
    @Override
    public void onCreate() {
        // The order below matters: the HTTP client and user agent must exist before
        // buildDataSourceFactory captures them, and _mediaEventReceiver before createMediaSession
        // passes it to the session.
        super.onCreate();
        _wakeLockManager = new WakeLockManager();

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        JavaNetCookieJar cookieJar = new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER);
        okHttpBuilder.cookieJar(cookieJar);
        // A resource flag can restrict OkHttp to HTTP/1.1 instead of letting it negotiate HTTP/2.
        if (getResources().getBoolean(R.bool.com_quavaren_media_service_only_http_1_1)) {
            okHttpBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        _okHttpClient = okHttpBuilder.build();
        // The app name goes through makeAscii so the User-Agent header holds only ASCII
        // characters, which OkHttp requires in header values.
        _userAgent = Util.getUserAgent(this, makeAscii(getString(R.string.app_name)));
        buildDataSourceFactory(true);

        // One Volley queue serves album art lookups, TuneGenieRequest calls and custom metadata
        // polling; the image loader uses the shared image cache.
        _requestQueue = QuavaRenVolley.newRequestQueue(this);
        AlbumArtLinkRequest.initialize(this);
        _imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());

        _mediaEventReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        createMediaSession();

        // Lets session controllers and the notification open the launcher activity; CLEAR_TOP
        // brings back an existing instance instead of stacking a new one.
        Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launcherIntent != null) {
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            _mediaSession.setSessionActivity(pendingIntent);
        }
        _mediaNotificationManager = new MediaNotificationManager(this);
        _songManager = SongManager.getInstance(this);

        // Both receivers stay registered for the service's lifetime and are unregistered in
        // cleanup(); the noisy one reacts to unplugged headphones, the other restarts live streams
        // after network changes.
        _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        registerReceiver(_noisyAudioStreamReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        _connectivityActionReceiver = new ConnectivityActionReceiver();
        registerReceiver(_connectivityActionReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        _queueAutoplay = prefs.getBoolean("queue_autoplay", true);

        // The companion service is bound only when the application implements
        // MediaCompanionApplication; otherwise _companionServiceConnection stays null and
        // onDestroy skips unbinding.
        if (getApplication() instanceof MediaCompanionApplication) {
            initializeCompanionService((MediaCompanionApplication) getApplication());
        }
    }

    /**
     * Removing the app's task stops the service, which leads to onDestroy and the full cleanup().
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The companion is notified before cleanup, and unbound whether or not it is connected.
        if (_companionService != null) {
            _companionService.onMediaServiceDestroyed(this);
            _companionService = null;
        }
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
        }
        // Runs after the companion is released, so the companion gets its callback while players
        // and session still exist.
        cleanup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    /**
     * The notification is removed when the last client unbinds and nothing is playing or
     * preparing; returning true means a later bind is delivered through onRebind instead of
     * onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (!isPlaying()) {
            _mediaNotificationManager.stopNotification();
        }
        return true;
    }

    /**
     * Intents without an action are ignored unless they carry FORCE_FOREGROUND; START_NOT_STICKY
     * means the system does not recreate the service after killing it unless intents are still
     * pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.quavaren.media.STOP":
                        // The reset runs first so a pending network restart cannot bring the
                        // stream back, and so stopNormal, which stays silent while that restart is
                        // pending, broadcasts STOPPED.
                        _connectivityActionReceiver.reset();
                        stop();
                        break;
                    case "com.quavaren.media.PAUSE":
                        pause();
                        break;
                    case "com.quavaren.media.RESTART":
                        restartLastStream();
                        break;
                    case "com.quavaren.media.RESUME":
                        resume();
                        break;
                    case "com.quavaren.media.ERROR":
                        error(intent.getStringExtra("com.quavaren.media.ERROR_MESSAGE"));
                        break;
                    case "com.quavaren.media.PLAY_QUEUE":
                        playQueue();
                        break;
                    case "com.quavaren.media.QUEUE_AUTOPLAY_ON":
                        setQueueAutoplay(true);
                        break;
                    case "com.quavaren.media.QUEUE_AUTOPLAY_OFF":
                        setQueueAutoplay(false);
                        break;
                    case "com.quavaren.media.QUEUE_AUTOPLAY_INFO":
                        broadcastQueueAutoPlay();
                        break;
                    // Stops any current stream, then records the new stream through initializeOnly
                    // without building a player or requesting focus; a later RESTART intent, media
                    // key or session play command starts it from the recorded settings.
                    case "com.quavaren.media.INITIALIZE": {
                        stop();
                        _isPlayingQueue = false;
                        if (intent.hasExtra("com.quavaren.media.NIELSEN_APP_INFO")) {
                            initializeNielsen(intent.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO"), intent.getStringExtra("com.quavaren.media.NIELSEN_METADATA"));
                        } else {
                            clearNielsen();
                        }
                        if (intent.hasExtra("com.quavaren.media.TUNE_GENIE_LINK")) {
                            _lastTuneGenieLink = intent.getStringExtra("com.quavaren.media.TUNE_GENIE_LINK");
                        } else {
                            _lastTuneGenieLink = null;
                        }
                        _originalRemoteUrl = intent.getStringExtra("com.quavaren.media.REMOTE_URI");
                        // When ADTS_STREAM is non-empty that URL is played and the intent data
                        // becomes the remote URL unless REMOTE_URI was given; for example data A,
                        // ADTS B and no REMOTE_URI plays B while getOriginalRemoteStreamUrl
                        // returns A.
                        String adtsStream = intent.getStringExtra("com.quavaren.media.ADTS_STREAM");
                        boolean isAdtsStream = false;
                        if (!TextUtils.isEmpty(adtsStream)) {
                            isAdtsStream = true;
                            if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                _originalRemoteUrl = intent.getDataString();
                            }
                        }
                        // The STREAM_TYPE extra must name a StreamType constant; valueOf throws
                        // for null or any other string.
                        initializeOnly(isAdtsStream ? adtsStream : intent.getDataString(),
                                StreamType.valueOf(intent.getStringExtra("com.quavaren.media.STREAM_TYPE")),
                                intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"),
                                intent.getBooleanExtra("com.quavaren.media.CAPTURE_METADATA", false),
                                intent.getBooleanExtra("com.quavaren.media.LOAD_ALBUM_ART", false),
                                intent.getStringExtra("com.quavaren.media.METADATA_DELIMITER"),
                                intent.getBooleanExtra("com.quavaren.media.METADATA_ARTIST_FIRST", true),
                                buildRequireMetaPattern(intent.getStringArrayExtra("com.quavaren.media.META_REQUIRE_LIST")),
                                isAdtsStream, true);
                        break;
                    }
                    // Same extraction as INITIALIZE but without stopping first, so play() can see
                    // that the same URL is already running and leave it undisturbed.
                    case "com.quavaren.media.PLAY": {
                        _isPlayingQueue = false;
                        if (intent.hasExtra("com.quavaren.media.NIELSEN_APP_INFO")) {
                            initializeNielsen(intent.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO"), intent.getStringExtra("com.quavaren.media.NIELSEN_METADATA"));
                        } else {
                            clearNielsen();
                        }
                        if (intent.hasExtra("com.quavaren.media.TUNE_GENIE_LINK")) {
                            _lastTuneGenieLink = intent.getStringExtra("com.quavaren.media.TUNE_GENIE_LINK");
                        } else {
                            _lastTuneGenieLink = null;
                        }
                        _originalRemoteUrl = intent.getStringExtra("com.quavaren.media.REMOTE_URI");
                        String adtsStream = intent.getStringExtra("com.quavaren.media.ADTS_STREAM");
                        boolean isAdtsStream = false;
                        if (!TextUtils.isEmpty(adtsStream)) {
                            isAdtsStream = true;
                            if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                _originalRemoteUrl = intent.getDataString();
                            }
                        }
                        play(isAdtsStream ? adtsStream : intent.getDataString(),
                                StreamType.valueOf(intent.getStringExtra("com.quavaren.media.STREAM_TYPE")),
                                intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"),
                                intent.getBooleanExtra("com.quavaren.media.CAPTURE_METADATA", false),
                                intent.getBooleanExtra("com.quavaren.media.LOAD_ALBUM_ART", false),
                                intent.getStringExtra("com.quavaren.media.METADATA_DELIMITER"),
                                intent.getBooleanExtra("com.quavaren.media.METADATA_ARTIST_FIRST", true),
                                buildRequireMetaPattern(intent.getStringArrayExtra("com.quavaren.media.META_REQUIRE_LIST")),
                                isAdtsStream, true);
                        break;
                    }
                }
            } else if (intent.getBooleanExtra("com.quavaren.media.service.FORCE_FOREGROUND", false)) {
                // Started as a foreground service without an action, so the notification must still be shown.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _mediaNotificationManager.startNotification();
                    }
                });
            }
        }
        return START_NOT_STICKY;
    }
    // endregion lifecycle methods

    // region response callbacks
    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed lookup is handled like a reply with no URL, so the song still reaches the
        // playlist and the session.
        Log.e(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    /**
     * Receives the album art URL from the AlbumArtLinkRequest started in onNewSong; with a Tune
     * Genie link set, a found URL is stored and TuneGenieRequest finishes the song, otherwise an
     * empty URL falls back to the station image.
     */
    @Override
    public void onResponse(String url) {
        Song song = _albumArtLinkRequest.getSong();
        if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
            if (!TextUtils.isEmpty(url)) { song.setImageLink(url); }
            getTuneGenieInfo(song);
        } else {
            song.setImageLink(TextUtils.isEmpty(url) ? _lastStreamImageLink : url);
            addToPlaylist(song);
            broadcastMetadata(song);
        }
    }
    // endregion response callbacks

    // region MediaListener methods
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Podcasts are paused and resumed in place; other streams are stopped, which releases the
        // player, so regaining focus rebuilds it through play() with newOriginalStream false,
        // keeping _originalStreamUrl.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain");
                // If we were playing when we lost focus, we need to resume playing.
                if (_wasPlayingBeforeAudioFocusLoss) {
                    _wasPlayingBeforeAudioFocusLoss = false;
                    if (_lastStreamType == StreamType.PODCAST) {
                        resume();
                    } else {
                        play(_lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName, _lastStreamImageLink,
                                _lastCaptureMetadata, _lastLoadAlbumArt, _lastMetadataDelimiter,
                                _lastMetadataArtistFirst, _lastRequireMetaPattern,
                                _lastIsAdtsStream, false);
                    }
                } else if (_didDuckForAudioFocusLoss) {
                    _didDuckForAudioFocusLoss = false;
                    setVolume(1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "onAudioFocusChange: loss");
                // Lost focus for an unbounded amount of time: pause or stop playback.
                _wasPlayingBeforeAudioFocusLoss = false;
                _didDuckForAudioFocusLoss = false;
                if (_lastStreamType == StreamType.PODCAST) {
                    pause();
                } else {
                    stop();
                }
                // Restores full volume in case the stream had been ducked before the permanent
                // loss.
                setVolume(1.0f);
                _hasAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "onAudioFocusChange: transient");
                // Lost focus for a short time: pause or stop playback and resume it when focus returns.
                if (isPlaying()) {
                    _wasPlayingBeforeAudioFocusLoss = true;
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                } else {
                    _wasPlayingBeforeAudioFocusLoss = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: transient can duck");
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                if (isPlaying()) {
                    _didDuckForAudioFocusLoss = true;
                    // Ducks to 10% of full volume; the GAIN branch restores 1.0 only when
                    // _didDuckForAudioFocusLoss is set.
                    setVolume(.1f);
                } else {
                    _didDuckForAudioFocusLoss = false;
                }
                break;
        }
    }

    /**
     * MediaPlayer path only; returning true marks the info event as handled, and every other info
     * code returns false.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // The player started prebuffering after the stream has been prepared
                broadcastBuffering();
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // The player is ready to start playback; Use as a "prepared" signal
                broadcastPlaying();
                return true;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        broadcastBufferingUpdate(percent);
    }

    /**
     * The playback position changed, so the session state is refreshed, and the duration is stored
     * again when the player knows it.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        updatePlaybackState();
        int duration = getDuration();
        if (duration > 0) {
            setMetadataDuration(duration);
        }
    }

    /**
     * Clearing the preparing and paused flags makes isPlaying false before the error broadcast, so
     * the session state built there shows stopped; locks and measurement stop with it.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "MediaPlayer error: " + what + ":" + extra);
        if (_albumArtLinkRequest != null) { _albumArtLinkRequest.cancel(); }
        _isPreparing = false;
        _isPaused = false;
        broadcastStopped(false, true);
        stopNielsen();
        _wakeLockManager.release();
        return true; // don't call onCompletion
    }

    /**
     * Runs after prepareAsync in play(); a cancelled preparation is stopped and reset here,
     * because stopNormal only flagged it.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        _isPreparing = false;
        try {
            if (!_isCancelled) {
                int duration = getDuration();
                if (duration > 0) {
                    setMetadataDuration(duration);
                }
                // Set when pause() arrived during preparation; the player is left prepared but not
                // started, and resume() later starts it.
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    broadcastPaused();
                } else {
                    _isPaused = false;
                    mediaPlayer.start();
                    broadcastPlaying();
                    startNielsen();
                }
            } else {
                _isPaused = false;
                mediaPlayer.stop();
                // Drops foreground state and removes the notification, since nothing will play.
                stopForeground(true);
                broadcastStopped(false, false);
                mediaPlayer.reset();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException after on prepared.", e);
            broadcastStopped(false, true);
        }
    }

    /**
     * When queue autoplay is on and another item exists, the next item plays; otherwise STOPPED
     * goes out with completed=true. While a network restart is pending, neither the queue advance
     * nor the STOPPED broadcast happens, leaving the restart in charge.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (_albumArtLinkRequest != null) { _albumArtLinkRequest.cancel(); }
        if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                _queue.moveToNext();
                playQueue();
            }
        } else {
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                broadcastStopped(true, false);
            }
            stopNielsen();
            _wakeLockManager.release();
        }
    }

    @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * The ExoPlayer counterpart of the MediaPlayer callbacks: ENDED mirrors onCompletion,
     * BUFFERING mirrors buffering start, and READY is treated like onPrepared.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_ENDED:
                if (_albumArtLinkRequest != null) { _albumArtLinkRequest.cancel(); }
                if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
                    if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                        _queue.moveToNext();
                        playQueue();
                    }
                } else {
                    if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                        broadcastStopped(true, false);
                    }
                    stopNielsen();
                    _wakeLockManager.release();
                }
                break;
            case Player.STATE_IDLE:
                if (_albumArtLinkRequest != null) { _albumArtLinkRequest.cancel(); }
                break;
            case Player.STATE_BUFFERING:
                // The player is prebuffering after the stream has been prepared
                broadcastBuffering();
                break;
            // play() set playWhenReady true before preparing, so no explicit start is needed; on a
            // cancelled preparation the player is stopped but not released here.
            case Player.STATE_READY:
                // The player is ready to start playback; Use as a "prepared" signal
                _isPreparing = false;
                try {
                    if (!_isCancelled) {
                        int duration = getDuration();
                        if (duration > 0) {
                            setMetadataDuration(duration);
                        }
                        if (_pauseWhenPrepared) {
                            _pauseWhenPrepared = false;
                            broadcastPaused();
                        } else {
                            _isPaused = false;
                            broadcastPlaying();
                            startNielsen();
                        }
                    } else {
                        _isPaused = false;
                        _exoPlayer.stop();
                        broadcastStopped(false, false);
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException after on prepared.", e);
                    broadcastStopped(false, true);
                }
                break;
        }
    }

    @Override public void onPositionDiscontinuity(int reason) {

    }

    /**
     * Speed changes alter how the reported position advances, so the session state is rebuilt.
     */
    @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        updatePlaybackState();
    }

    @Override public void onSeekProcessed() {

    }

    /**
     * Mirrors the MediaPlayer onError handling for ExoPlayer failures.
     */
    @Override public void onPlayerError(ExoPlaybackException error) {
        if (_albumArtLinkRequest != null) { _albumArtLinkRequest.cancel(); }
        _isPreparing = false;
        _isPaused = false;
        broadcastStopped(false, true);
        stopNielsen();
        _wakeLockManager.release();
    }
    // endregion MediaListener methods

    // region IcyMetadataListener method
    @Override
    public void onMetadataReceived(String meta, Map<String, String> headers) {
        // The require pattern is checked on the raw text, then the first two "~"-separated parts
        // are joined; e.g. with list {"SONG"}, "Artist~Title~SONG~x" matches "~SONG~" and becomes
        // "Artist - Title".
        String streamTitle = "";
        String[] metaParts = meta.split("~");
        if (_lastRequireMetaPattern == null || _lastRequireMetaPattern.matcher(meta).find()) {
            if (metaParts.length > 1) {
                meta = metaParts[0] + " - " + metaParts[1];
            }
            // Titles containing these marker prefixes leave streamTitle empty, which clears the
            // session metadata below.
            if (!meta.contains("BREAK -") && !meta.contains("TARGETED -") && !meta.contains("ENDBREAK -")
                    && !meta.contains("TARGETSPOT -") && !meta.contains("NORMAL -")) {
                try {
                    // URL decoding turns "+" into spaces and decodes %XX sequences; a malformed
                    // sequence throws IllegalArgumentException, and the raw text is then used as
                    // the title.
                    streamTitle = URLDecoder.decode(meta, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UnsupportedEncodingException decoding metadata.", e);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "IllegalArgumentException decoding metadata: " + e.getMessage(), e);
                    streamTitle = meta;
                }
            }
        }
        // A bare " - " (both halves empty) counts as no title; a real title becomes a song only
        // while playing, but an empty one clears metadata even when stopped.
        if (streamTitle.length() > 0 && !streamTitle.equals(" - ")) {
            if (isPlaying()) {
                Song song = Song.createFromMetadata(streamTitle, _lastStreamId, _lastStreamName,
                        _lastMetadataDelimiter, _lastMetadataArtistFirst);
                onNewSong(song);
            }
        } else {
            // We clear the metadata, even though the user may still be listening to the last song
            onNewSong(null);
        }
    }
    // endregion IcyMetadataListener methods

    // region media service public interface
    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    /**
     * Handles only the first ACTION_DOWN of a key (repeat count 0); key ups, repeats and unknown
     * keys return false so other handlers can use them.
     */
    public boolean handleMediaKey(KeyEvent event) {
        if (event != null) {
            Log.d(TAG, "handleMediaKey: " + event.getKeyCode() + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " not down"));
        }
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play/pause toggles: a playing podcast pauses and a playing live stream
                    // stops; a paused podcast resumes; a stopped stream is replayed from the last
                    // settings if one was ever played.
                    if (isPlaying()) {
                        if (_lastStreamType == StreamType.PODCAST) {
                            pause();
                        } else {
                            stop();
                        }
                    } else if (isPaused()) {
                        resume();
                    } else if (_lastStreamUrl != null) {
                        play(_lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName, _lastStreamImageLink, _lastCaptureMetadata, _lastLoadAlbumArt,
                                _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (isPaused()) {
                        resume();
                    } else if (_lastStreamUrl != null) {
                        play(_lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName, _lastStreamImageLink, _lastCaptureMetadata, _lastLoadAlbumArt,
                                _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                    return true;
                // Next and previous only act in queue mode, but the key is reported handled either
                // way.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (_isPlayingQueue && _queue.hasNext()) {
                        _queue.moveToNext();
                        playQueue();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (_isPlayingQueue && _queue.hasPrevious()) {
                        _queue.moveToPrevious();
                        playQueue();
                    }
                    return true;
            }
        }
        return false;
    }

    public MediaSessionCompat.Token getSessionToken() {
        // Null until createMediaSession has run in onCreate.
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    public void setMediaSessionDelegate(MediaSessionDelegate delegate) {
        _mediaSessionDelegate = delegate;
    }

    public String getStreamName() {
        return _lastStreamName;
    }

    public String getOriginalStreamUrl() {
        return _originalStreamUrl;
    }

    public String getOriginalRemoteStreamUrl() {
        return _originalRemoteUrl == null ? _originalStreamUrl : _originalRemoteUrl;
    }

    public StreamType getStreamType() {
        return _lastStreamType;
    }

    /**
     * True only during preparation with a player object present and no pause requested; it is
     * false while a playlist file is still being resolved and no player exists yet.
     */
    @SuppressWarnings("deprecation")
    public boolean isBuffering() {
        return !_pauseWhenPrepared && !_isPaused
                && (_exoPlayer != null || _mediaPlayer != null) && _isPreparing;
    }

    /**
     * Counts preparation as playing so controls show an active stream; for ExoPlayer, READY or
     * BUFFERING counts regardless of playWhenReady, so a pause is detected through _isPaused. An
     * IllegalStateException from MediaPlayer yields false.
     */
    @SuppressWarnings("deprecation")
    public boolean isPlaying() {
        if (!_pauseWhenPrepared && !_isPaused && (_isPreparing || _exoPlayer != null || _mediaPlayer != null)) {
            if (_isPreparing) {
                return true;
            }
            try {
                if (_mediaPlayer != null) {
                    return _mediaPlayer.isPlaying();
                } else {
                    return _exoPlayer.getPlaybackState() == Player.STATE_READY
                            || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
                }
            } catch (IllegalStateException ex) {
                Log.w(TAG, "IllegalStateException while checking if playing.", ex);
            }
        }
        return false;
    }

    /**
     * Pushes artwork only below Lollipop, through the session's RemoteControlClient, and hands it
     * an immutable copy instead of the caller's bitmap.
     */
    @SuppressWarnings("deprecation")
    protected void newMetadataBitmap(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Object remoteControlClient = _mediaSession.getRemoteControlClient();
            if (remoteControlClient != null) {
                Log.d(TAG, "newMetadataBitmap");
                Bitmap artworkCopy = bitmap.copy(bitmap.getConfig(), false);
                ((RemoteControlClient) remoteControlClient).editMetadata(false).putBitmap(
                        RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artworkCopy).apply();
            }
        }
    }

    public boolean isPaused() {
        return _isPaused;
    }

    /**
     * ExoPlayer positions are reported only for podcasts, so a live stream reports 0.
     */
    public int getCurrentPosition() {
        if (_mediaPlayer != null) {
            return _mediaPlayer.getCurrentPosition();
        } else if (_exoPlayer != null && _lastStreamType == StreamType.PODCAST) {
            return (int) _exoPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public int getDuration() {
        if (_exoPlayer != null) {
            // Returns 0 while preparing, or when the length is unknown (a live stream); callers store
            // only positive durations.
            return !_isPreparing && _exoPlayer.getDuration() != C.TIME_UNSET ? (int) _exoPlayer.getDuration() : 0;
        } else if (!_isPreparing && _mediaPlayer != null) {
            // MediaPlayer's duration is read only after preparation has finished.
            return _mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Seeks on whichever player exists, ExoPlayer first; MediaPlayer throws IllegalStateException
     * outside valid states, which is logged and ignored.
     */
    public void seekTo(int position) {
        if (_exoPlayer != null) {
            _exoPlayer.seekTo(position);
        } else if (_mediaPlayer != null) {
            try {
                _mediaPlayer.seekTo(position);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while seeking to position.", e);
            }
        }
    }

    /**
     * Applies the same level to both stereo channels of MediaPlayer and to ExoPlayer, whichever
     * exists.
     */
    public void setVolume(float volume) {
        if (_mediaPlayer != null) {
            _mediaPlayer.setVolume(volume, volume);
        }
        if (_exoPlayer != null) {
            _exoPlayer.setVolume(volume);
        }
    }

    public boolean isQueueAutoplay() {
        return _queueAutoplay;
    }

    /**
     * Persisted with apply(), so the write happens asynchronously, and the new value is broadcast
     * immediately.
     */
    private void setQueueAutoplay(boolean autoplay) {
        _queueAutoplay = autoplay;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean("queue_autoplay", autoplay).apply();
        broadcastQueueAutoPlay();
    }

    /**
     * Replies use the same action strings as the ON/OFF command intents, so listeners learn the
     * current setting from the action alone.
     */
    private void broadcastQueueAutoPlay() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                _queueAutoplay
                        ? "com.quavaren.media.QUEUE_AUTOPLAY_ON"
                        : "com.quavaren.media.QUEUE_AUTOPLAY_OFF"));
    }
    // endregion media service public interface

    // region private methods
    private void cleanup() {
        // Pending network requests and metadata polling are cancelled first so no callback runs
        // against released players or session.
        if (_albumArtLinkRequest != null) { _albumArtLinkRequest.cancel(); }
        if (_dfpAdRequest != null) { _dfpAdRequest.cancel(); }

        _handler.removeCallbacks(_customMetadataHandler);
        if (_customMetadataRequest != null) {
            _customMetadataRequest.cancel();
        }

        unregisterReceiver(_noisyAudioStreamReceiver);
        // Removes a pending give-up runnable so it cannot broadcast STOPPED after the service is
        // gone.
        _connectivityActionReceiver.reset();
        unregisterReceiver(_connectivityActionReceiver);

        _mediaSession.release();
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
        // close() runs on a NielsenCloserThread, so destruction does not wait for it; the field is
        // cleared immediately.
        if (_nielsen != null) {
            stopNielsen();
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            if (USE_MEDIA_BUTTONS) {
                audioManager.unregisterMediaButtonEventReceiver(_mediaEventReceiver);
            }
            int result = audioManager.abandonAudioFocus(this);
            // _hasAudioFocus is cleared only when AudioManager grants the abandon request.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                _hasAudioFocus = false;
            }
        }
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
        _wakeLockManager.release();
    }

    /**
     * Reports only for LIVE_STREAM and TRITON while an AppSdk exists: it sends the stream name as
     * channel name plus the stored metadata, then starts the playhead thread if none runs.
     */
    private void startNielsen() {
        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) && _nielsen != null) {
            Log.d(TAG, "Nielsen - startNielsen");
            try {
                JSONObject channelInfo = new JSONObject();
                channelInfo.put("channelName", _lastStreamName);
                _nielsen.play(channelInfo);
                _nielsen.loadMetadata(_nielsenMetadata);
                if (_playerPositionUpdaterThread == null) {
                    _playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
                    _playerPositionUpdaterThread.start();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating channel info object: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The playhead thread is interrupted for any stream type, but AppSdk.stop() is only called for
     * the two live types that startNielsen reports.
     */
    private void stopNielsen() {
        if (_playerPositionUpdaterThread != null) {
            _playerPositionUpdaterThread.interrupt();
            _playerPositionUpdaterThread = null;
        }
        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) && _nielsen != null) {
            Log.d(TAG, "Nielsen - stopNielsen");
            _nielsen.stop();
        }
    }

    /**
     * Both JSON strings are required, or the instance is cleared; metadata is parsed on every
     * call, but a new AppSdk is built only when none exists or the app info JSON differs. E.g. two
     * PLAY intents with the same app info reuse one instance and only replace _nielsenMetadata.
     */
    private void initializeNielsen(String appInfoJson, String metadataJson) {
        if (appInfoJson == null || metadataJson == null) {
            clearNielsen();
            return;
        }
        try {
            _nielsenMetadata = new JSONObject(metadataJson);
            if (_nielsen == null || !appInfoJson.equals(_nielsenAppInfo)) {
                if (_nielsen != null) {
                    stopNielsen();
                    new NielsenCloserThread(_nielsen).start();
                }
                Log.d(TAG, "Nielsen - initializeNielsen");
                _nielsenAppInfo = appInfoJson;
                _nielsen = new AppSdk(this, new JSONObject(appInfoJson), null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException creating Nielsen metadata or app info: " + e.getMessage(), e);
            if (_nielsen != null) {
                stopNielsen();
                new NielsenCloserThread(_nielsen).start();
                _nielsen = null;
            }
        }
    }

    private void clearNielsen() {
        _nielsenAppInfo = null;
        _nielsenMetadata = null;
        if (_nielsen != null) {
            stopNielsen();
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }
    }

    /**
     * The current item always plays as PODCAST with stream id 0, no metadata capture and
     * newOriginalStream true; a local file URI is preferred, with the item's media link kept as
     * the remote URL.
     */
    private void playQueue() {
        _isPlayingQueue = true;
        if (_queue == null) {
            _queue = PlayQueue.getInstance();
        }
        QueueItem item = _queue.current();
        if (item != null) {
            if (TextUtils.isEmpty(item.getFileUri())) {
                _originalRemoteUrl = null;
                play(item.getMediaLink(), StreamType.PODCAST, 0, item.getName(), item.getImageLink(), false, false,
                        null, false,
                        null, false, true);
            } else {
                _originalRemoteUrl = item.getMediaLink();
                play(item.getFileUri(), StreamType.PODCAST, 0, item.getName(), item.getImageLink(), false, false,
                        null, false,
                        null, false, true);
            }
        } else {
            // An empty queue turns queue mode back off without touching the current stream.
            _isPlayingQueue = false;
        }
    }

    /**
     * Calls with the URL already running only re-broadcast its state; otherwise the _last*
     * settings are recorded, .pls/.m3u files are resolved first for non-live streams, audio focus
     * is requested, and the type-specific player is built and prepared.
     */
    private void play(String streamUrl, final StreamType streamType, final int streamId,
                      final String streamName, final String streamImageLink, final boolean captureMetadata,
                      final boolean loadAlbumArt, final String metadataDelimiter,
                      final boolean metadataArtistFirst, final Pattern requireMetaPattern,
                      final boolean isAdtsStream, boolean newOriginalStream) {
        // Cancels any pending network restart so it cannot replay a different, older stream.
        _connectivityActionReceiver.reset();
        _pauseWhenPrepared = false;
        _isPaused = false;
        // The stream counts as current when a player exists and the URL equals either the caller's
        // original URL or the resolved one; e.g. after "A.pls" resolved to A1, a second request
        // for "A.pls" matches and is not restarted.
        if ((_mediaPlayer != null || _exoPlayer != null) && _lastStreamUrl != null &&
                (_originalStreamUrl.equals(streamUrl) || _lastStreamUrl.equals(streamUrl))) {
            // Do not interrupt stream if it is already playing or buffering
            if (streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
                startCustomMetadataHandler(streamUrl); // latch on to existing stream
            }
            // A paused or idle existing player falls through to a full restart below instead of
            // returning.
            if (_isPreparing) {
                broadcastBuffering();
                return;
            } else {
                try {
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                        broadcastPlaying();
                        return;
                    } else if (_exoPlayer != null && _exoPlayer.getPlayWhenReady()
                            && (_exoPlayer.getPlaybackState() == Player.STATE_READY || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)) {
                        broadcastPlaying();
                        return;
                    }
                } catch (IllegalStateException ex) {
                    Log.w(TAG, "IllegalStateException while checking if stream should play.", ex);
                }
            }
        }
        // From here a new stream starts: polling and measurement for the previous one end.
        _customMetadataUrl = null;
        stopNielsen();
        // Internal replays (restarts, resolved playlists) pass false so broadcasts keep the
        // caller's URL.
        if (newOriginalStream) {
            _originalStreamUrl = streamUrl;
        }
        _lastStreamUrl = streamUrl;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = metadataArtistFirst;
        _lastRequireMetaPattern = requireMetaPattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;
        // Set before playlist resolution, so stop() during resolution takes the cancel path and
        // the resolution result is then discarded.
        _isPreparing = true;
        _isCancelled = false;
        // The session shows the app name and station until a song title arrives, and is activated
        // on the first play.
        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }
        // Only non-live URLs are resolved here, by substring match anywhere in the URL (".m3u"
        // also matches ".m3u8"); the first entry found replays through play() on the main thread,
        // and live streams leave playlist handling to buildMediaSource.
        if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".pls")) {
            new LoadPlsTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (!_isCancelled) {
                        play(result, streamType, streamId, streamName, streamImageLink,
                                captureMetadata, loadAlbumArt, metadataDelimiter,
                                metadataArtistFirst, requireMetaPattern, isAdtsStream,
                                false);
                    }
                }
            }.execute(streamUrl);
        } else if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".m3u")) {
            new LoadM3uTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (!_isCancelled) {
                        play(result, streamType, streamId, streamName, streamImageLink,
                                captureMetadata, loadAlbumArt, metadataDelimiter,
                                metadataArtistFirst, requireMetaPattern, isAdtsStream,
                                false);
                    }
                }
            }.execute(streamUrl);
        } else {
            // If the request is refused, a toast is shown and STOPPED goes out with error=true
            // before any player is built; a missing AudioManager is treated as holding focus.
            if (!_hasAudioFocus) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    if (USE_MEDIA_BUTTONS) {
                        audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                    }
                    int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Toast.makeText(MediaService.this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                        broadcastStopped(false, true);
                        return;
                    }
                }
                _hasAudioFocus = true;
            }
            // initializeMediaPlayer releases the previous player and clears _isPreparing, so the
            // flag is set again right after.
            initializeMediaPlayer(streamType);
            _isPreparing = true;
            if (captureMetadata && streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
                startCustomMetadataHandler(streamUrl);
            }
            // ExoPlayer starts by itself on READY because playWhenReady is true; MediaPlayer is
            // started in onPrepared. For MediaPlayer the locks are taken only after setDataSource
            // succeeds.
            if (streamType == StreamType.LIVE_STREAM) {
                _wakeLockManager.acquire();
                _exoPlayer.prepare(buildMediaSource(Uri.parse(streamUrl)));
                _exoPlayer.setPlayWhenReady(true);
            } else {
                try {
                    _mediaPlayer.setDataSource(streamUrl);
                    _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    _mediaPlayer.setLooping(false);
                    _mediaPlayer.prepareAsync();
                    _wakeLockManager.acquire();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while starting media player: " + e.getMessage(), e);
                    broadcastStopped(false, true);
                    return;
                }
            }
        }
        // Also sent after scheduling playlist resolution, so controls show buffering while the
        // playlist file downloads.
        broadcastBuffering();
    }

    /**
     * Records the same state as play() but never short-circuits, requests focus or builds a
     * player; playlist URLs are still resolved so _lastStreamUrl holds the playable entry for a
     * later restart.
     */
    private void initializeOnly(String streamUrl, final StreamType streamType, final int streamId,
                                final String streamName, final String streamImageLink,
                                final boolean captureMetadata, final boolean loadAlbumArt,
                                final String metadataDelimiter, final boolean metadataArtistFirst,
                                final Pattern requireMetaPattern, final boolean isAdtsStream,
                                boolean newOriginalStream) {
        _connectivityActionReceiver.reset();
        _pauseWhenPrepared = false;
        _isPaused = false;
        _customMetadataUrl = null;
        stopNielsen();
        if (newOriginalStream) {
            _originalStreamUrl = streamUrl;
        }
        _lastStreamUrl = streamUrl;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = metadataArtistFirst;
        _lastRequireMetaPattern = requireMetaPattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;
        _isPreparing = true;
        _isCancelled = false;
        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }
        if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".pls")) {
            new LoadPlsTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (!_isCancelled) {
                        initializeOnly(result, streamType, streamId, streamName, streamImageLink,
                                captureMetadata, loadAlbumArt, metadataDelimiter,
                                metadataArtistFirst, requireMetaPattern, isAdtsStream,
                                false);
                    }
                }
            }.execute(streamUrl);
        } else if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".m3u")) {
            new LoadM3uTask() {
                @Override
                protected void onPostExecute(String result) {
                    if (!_isCancelled) {
                        initializeOnly(result, streamType, streamId, streamName, streamImageLink,
                                captureMetadata, loadAlbumArt, metadataDelimiter,
                                metadataArtistFirst, requireMetaPattern, isAdtsStream,
                                false);
                    }
                }
            }.execute(streamUrl);
        }
    }

    /**
     * The locks are released only in this path; the stopNormal() cancel path leaves them to this
     * call.
     */
    private void stop() {
        stopNormal(true);
        _wakeLockManager.release();
    }

    /**
     * With notify false no STOPPED is broadcast after a normal stop; a pending network restart
     * also suppresses it, since the connectivity receiver broadcasts buffering instead.
     */
    private void stopNormal(boolean notify) {
        _customMetadataUrl = null;
        _isPaused = false;

        if (_albumArtLinkRequest != null) { _albumArtLinkRequest.cancel(); }
        if (_dfpAdRequest != null) { _dfpAdRequest.cancel(); }

        // During preparation the preparing player is replaced by a fresh unprepared one, and
        // _isCancelled is set after that call because initializeMediaPlayer resets it; pending
        // playlist tasks then skip their replay.
        if (_isPreparing) {
            initializeMediaPlayer(_lastStreamType);
            _isCancelled = true;
            broadcastStopped(false, false);
            return;
        }
        try {
            if (_mediaPlayer != null) {
                _mediaPlayer.stop();
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            if (_exoPlayer != null) {
                _exoPlayer.stop();
                _exoPlayer.release();
                _exoPlayer = null;
            }
        } catch (IllegalStateException ex) {
            Log.e(TAG, "IllegalStateException while stopping stream.", ex);
        }
        if (notify && !_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            broadcastStopped(false, false);
        }
        stopNielsen();
    }

    private void pause() {
        // A live stream without a player has nothing to pause.
        if (_lastStreamType == StreamType.LIVE_STREAM && _exoPlayer == null) { return; }
        // During preparation only the flags are set; the prepared callbacks see _pauseWhenPrepared
        // and broadcast PAUSED.
        if (_isPreparing) {
            _pauseWhenPrepared = true;
            _isPaused = true;
            return;
        }
        try {
            if (_mediaPlayer != null) {
                _mediaPlayer.pause();
            }
            if (_exoPlayer != null) {
                _exoPlayer.setPlayWhenReady(false);
            }
            _isPaused = true;
            broadcastPaused();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "IllegalStateException while pausing stream.", ex);
            _isPaused = false;
        }
        stopNielsen();
    }

    /**
     * Requests focus like play(); a refusal shows a toast and returns without broadcasting,
     * leaving any paused state unchanged.
     */
    private void resume() {
        if (!_hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Toast.makeText(MediaService.this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            _hasAudioFocus = true;
        }
        _pauseWhenPrepared = false;
        _isPaused = false;
        // During preparation clearing the pause flags is enough; the prepared callback then starts
        // playback normally.
        if (_isPreparing) {
            return;
        }
        // A stopped live stream has no player; it is brought back through restartLastStream
        // instead.
        if (_lastStreamType == StreamType.LIVE_STREAM && _exoPlayer == null) { return; }
        try {
            if (_mediaPlayer != null) {
                _mediaPlayer.start();
            }
            if (_exoPlayer != null) {
                _exoPlayer.setPlayWhenReady(true);
            }
            broadcastPlaying();
            startNielsen();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "IllegalStateException while resuming stream.", ex);
            broadcastStopped(false, true);
        }
    }

    /**
     * The error state is set after pause or stop because their broadcasts write a normal playback
     * state that this replaces.
     */
    private void error(String errorMessage) {
        if (_lastStreamType == StreamType.PODCAST) {
            pause();
        } else {
            stop();
        }
        setErrorPlaybackState(errorMessage);
    }

    /**
     * Does nothing before any stream was played; when the same stream is still running, play()
     * only re-broadcasts its state.
     */
    private void restartLastStream() {
        if (_lastStreamUrl != null) {
            play(_lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName, _lastStreamImageLink,
                    _lastCaptureMetadata, _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
                    _lastRequireMetaPattern, _lastIsAdtsStream, false);
        }
    }

    /**
     * Entries are keyed by the numeric stream id when non-zero, otherwise by the stream name;
     * nothing is stored before SongManager exists.
     */
    private void addToPlaylist(PlaylistItem item) {
        if (item instanceof Song) {
            Log.d(TAG, "Adding " + ((Song) item).getByLine() + " to play list.");
        } else {
            Log.d(TAG, "Adding " + item.getClass().getSimpleName() + " to play list.");
        }
        if (_songManager != null) {
            if (_lastStreamId != 0) {
                _songManager.addToPlaylist(_lastStreamId, item);
            } else {
                _songManager.addToPlaylist(_lastStreamName, item);
            }
        }
    }

    /**
     * Title is the app label, subtitle the station name, and the art URI the station image when
     * one is set.
     */
    private MediaMetadataCompat buildGenericMetadata() {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getPackageManager()
                .getApplicationLabel(getApplicationInfo()).toString());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _lastStreamName);
        if (!TextUtils.isEmpty(_lastStreamImageLink)) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _lastStreamImageLink);
        }
        return metadataBuilder.build();
    }

    /**
     * Every state broadcast carries the caller's original URL, the stream name and type, plus the
     * queue position in queue mode; the session state is refreshed first.
     */
    private void broadcastBuffering() {
        Log.d(TAG, "broadcastBuffering");
        updatePlaybackState();
        Intent intent = new Intent("com.quavaren.media.BUFFERING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent for each MediaPlayer buffering percentage without refreshing the session state.
     */
    private void broadcastBufferingUpdate(int percent) {
        Intent intent = new Intent("com.quavaren.media.BUFFERING_UPDATE")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.BUFFERING_PERCENT", percent);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastPlaying() {
        Log.d(TAG, "broadcastPlaying");
        updatePlaybackState();
        Intent intent = new Intent("com.quavaren.media.PLAYING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Also cancels the scheduled custom metadata poll; WAS_COMPLETED marks natural end of media
     * and WAS_ERROR a failure.
     */
    private void broadcastStopped(boolean completed, boolean error) {
        Log.d(TAG, "broadcastStopped");
        _handler.removeCallbacks(_customMetadataHandler);
        updatePlaybackState();
        Intent intent = new Intent("com.quavaren.media.STOPPED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.WAS_COMPLETED", completed)
                .putExtra("com.quavaren.media.WAS_ERROR", error);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastPaused() {
        Log.d(TAG, "broadcastPaused");
        updatePlaybackState();
        Intent intent = new Intent("com.quavaren.media.PAUSED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The stream name goes into the album field; a null song restores generic metadata. Duration
     * is re-added because setMetadata replaces the whole metadata set.
     */
    private void broadcastMetadata(Song song) {
        Log.d(TAG, "broadcastMetadata");
        if (song != null) {
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getStreamName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtistName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle());
            if (!TextUtils.isEmpty(song.getImageLink())) {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.getImageLink());
            }
            _mediaSession.setMetadata(metadataBuilder.build());
        } else {
            _mediaSession.setMetadata(buildGenericMetadata());
        }
        int duration = getDuration();
        if (duration > 0) {
            setMetadataDuration(duration);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.NEW_SONG")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.SONG", song));
    }

    /**
     * Pending art and ad requests are cancelled first; a song without an image and album art
     * enabled goes through AlbumArtLinkRequest, then optionally TuneGenieRequest, before reaching
     * addToPlaylist and broadcastMetadata. A null song only clears metadata.
     */
    private void onNewSong(Song song) {
        if (_dfpAdRequest != null) { _dfpAdRequest.cancel(); }
        if (_albumArtLinkRequest != null) { _albumArtLinkRequest.cancel(); }
        if (song != null) {
            if (_lastLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                _albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _requestQueue.add(_albumArtLinkRequest);
            } else {
                if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
                    getTuneGenieInfo(song);
                } else {
                    addToPlaylist(song);
                    broadcastMetadata(song);
                }
            }
        } else {
            broadcastMetadata(null);
        }
    }

    /**
     * Only one lookup runs at a time; cancelling a Volley request stops its callbacks, so the
     * replaced song is never added or broadcast.
     */
    private void getTuneGenieInfo(Song song) {
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    /**
     * The ICY factory gets _handler and this service as IcyMetadataListener, so stream titles
     * reach onMetadataReceived; DefaultDataSourceFactory wraps it so file and content URIs work
     * too. Passing false leaves the bandwidth meter out of all three.
     */
    private void buildDataSourceFactory(boolean useBandwidthMeter) {
        IcyHttpDataSourceFactory icyFactory = new IcyHttpDataSourceFactory(_okHttpClient,
                _userAgent, useBandwidthMeter ? BANDWIDTH_METER : null, _handler, this);
        _mediaDataSourceFactory = new DefaultDataSourceFactory(this,
                useBandwidthMeter ? BANDWIDTH_METER : null, icyFactory);
        _playlistDataSourceFactory = new DefaultDataSourceFactory(this,
                useBandwidthMeter ? BANDWIDTH_METER : null,
                new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent, icyFactory));
    }

    /**
     * BIND_AUTO_CREATE creates the companion if needed; the connection is kept so onDestroy can
     * unbind it whether or not it connected.
     */
    private void initializeCompanionService(final MediaCompanionApplication app) {
        _companionServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                _companionService = ((MediaCompanionService.MediaCompanionBinder) service).getCompanionService();
                _companionService.onBoundToMediaService(MediaService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _companionService = null;
            }
        };
        bindService(app.getMediaCompanionIntent(), _companionServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The last path segment decides both parts: names PlaylistHttpDataSource recognises use the
     * playlist factory, and names ExoPlayer infers as HLS (e.g. "live.m3u8") get HlsMediaSource;
     * e.g. "stream.aac" gets a progressive source over the media factory. A URI without a path
     * segment is progressive.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DataSource.Factory dataSourceFactory;
        String fileName = uri.getLastPathSegment();
        if (PlaylistHttpDataSource.inferIsPlaylist(fileName)) {
            dataSourceFactory = _playlistDataSourceFactory;
        } else {
            dataSourceFactory = _mediaDataSourceFactory;
        }
        if (fileName != null && Util.inferContentType(fileName) == C.TYPE_HLS) {
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
    }

    /**
     * Any existing player is released first, so at most one exists; LIVE_STREAM gets ExoPlayer
     * with adaptive track selection and the shared meter, PODCAST gets MediaPlayer with a partial
     * wake mode, and TRITON gets neither. Callers set _isPreparing again afterwards.
     */
    private void initializeMediaPlayer(StreamType type) {
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }

        if (type == StreamType.LIVE_STREAM) {
            BandwidthMeter bandwidthMeter = BANDWIDTH_METER;
            ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            RenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            LoadControl loadControl = new DefaultLoadControl();
            _exoPlayer = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector)
                    .setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();
            _exoPlayer.addListener(this);
        } else if (type != StreamType.TRITON) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnBufferingUpdateListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnInfoListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            _mediaPlayer.setWakeMode(MediaService.this, PowerManager.PARTIAL_WAKE_LOCK);
        }

        _isPaused = false;
        _isCancelled = false;
        _isPreparing = false;
    }

    /**
     * Reads the session's current metadata through its controller and rebuilds it with the
     * duration, since setMetadata replaces all keys; generic metadata is used when none is set.
     */
    private void setMetadataDuration(long duration) {
        final MediaControllerCompat controller = _mediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata == null) {
            metadata = buildGenericMetadata();
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        metadata = builder.build();
        _mediaSession.setMetadata(metadata);
    }

    /**
     * Live streams report -1, the value of PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN.
     */
    private long getPlaybackStatePosition() {
        if (_lastStreamType == StreamType.PODCAST) {
            if (_mediaPlayer != null) {
                return _mediaPlayer.getCurrentPosition();
            } else if (_exoPlayer != null) {
                return _exoPlayer.getCurrentPosition();
            }
        }
        return -1L;
    }

    /**
     * A pending network restart counts as playing; e.g. after the receiver's stop() both players
     * are null and _isPreparing is false, so the session shows STATE_PLAYING with a stop action
     * until the stream returns. Podcasts get pause actions, other types stop actions.
     */
    private void updatePlaybackState() {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        long queueActions = _isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0;
        if (isPlaying() || _connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            stateBuilder.setActions(queueActions | (_lastStreamType != StreamType.PODCAST
                            ? PlaybackStateCompat.ACTION_STOP
                            : PlaybackStateCompat.ACTION_PAUSE));
            stateBuilder.setState(isBuffering()
                            ? PlaybackStateCompat.STATE_BUFFERING
                            : PlaybackStateCompat.STATE_PLAYING,
                    getPlaybackStatePosition(),
                    1.0f);
        } else {
            long actions = queueActions | PlaybackStateCompat.ACTION_PLAY;
            if (_wasPlayingBeforeAudioFocusLoss) {
                if (_lastStreamType == StreamType.PODCAST) {
                    actions |= PlaybackStateCompat.ACTION_PAUSE;
                } else {
                    actions |= PlaybackStateCompat.ACTION_STOP;
                }
            }
            stateBuilder.setActions(actions);
            // Below Lollipop a stopped stream is reported as paused too.
            stateBuilder.setState(isPaused() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                            ? PlaybackStateCompat.STATE_PAUSED
                            : PlaybackStateCompat.STATE_STOPPED,
                    getPlaybackStatePosition(), 1.0f);
        }
        PlaybackStateCompat playbackState = stateBuilder.build();
        _mediaSession.setPlaybackState(playbackState);
        // The notification is started for buffering, paused and playing states; stopped and error
        // states leave it as it is.
        switch (playbackState.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_PLAYING:
                _mediaNotificationManager.startNotification();
                break;
        }
    }

    /**
     * Error code -1 and unknown position; play stays available so the user can retry.
     */
    private void setErrorPlaybackState(String errorMessage) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        long queueActions = _isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0;
        stateBuilder.setActions(queueActions | PlaybackStateCompat.ACTION_PLAY);
        stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        stateBuilder.setErrorMessage(-1, errorMessage);
        _mediaSession.setPlaybackState(stateBuilder.build());
    }

    private void createMediaSession() {
        // The media button receiver component lets the session receive button events;
        // MediaButtonReceiver gets a static reference to this service.
        _mediaSession = new MediaSessionCompat(this, TAG, _mediaEventReceiver, null);
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        _mediaSession.setCallback(new ServiceMediaSessionCallback());
        MediaButtonReceiver.setMediaService(this);
    }
    // endregion private methods

    // region M3U, PLS, metadata helpers
    private static String parseM3u(String uri) {
        // Bytes are read one at a time and cast to chars, dropping everything from "#" to end of
        // line; e.g. "#EXTM3U\n#EXTINF:-1,X\n<url>\n" leaves "<url>\n", and the first line,
        // trimmed, is returned. Any failure returns what was read so far, or "".
        StringBuilder out = new StringBuilder();
        try {
            URL url = new URL(uri);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream in = connection.getInputStream();
            int c;
            boolean write = true;
            out.delete(0, out.length());
            for (c = in.read(); c != -1; c = in.read()) {
                if ((char) c == '#') {
                    write = false;
                }
                if (write) {
                    out.append((char) c);
                }
                if ((char) c == '\n') {
                    write = true;
                }
            }
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing M3U.", e);
        }
        String results = "";
        if (out.length() > 0) {
            results = out.toString().split("\n")[0].trim();
        }
        return results;
    }

    /**
     * Returns the text after the first "File1=" up to the line end, trimmed; e.g.
     * "[playlist]\nFile1=<url>\nTitle1=X" gives "<url>". Without "File1=" the index lookup throws,
     * and "" is returned after logging.
     */
    private static String parsePls(String uri) {
        StringBuilder out = new StringBuilder();
        try {
            URL url = new URL(uri);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream in = connection.getInputStream();
            int c;
            out.delete(0, out.length());
            for (c = in.read(); c != -1; c = in.read()) {
                out.append((char) c);
            }
            in.close();
            return out.toString().split("File1=")[1].split("\n")[0].trim();
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing PLS: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * The stream URL's last path segment fills the feed URL format from resources and the first
     * poll is posted immediately; a previously scheduled poll is removed first, and a URL without
     * a path segment starts no polling.
     */
    private void startCustomMetadataHandler(String streamUrl) {
        _handler.removeCallbacks(_customMetadataHandler);
        String uid = Uri.parse(streamUrl).getLastPathSegment();
        if (uid != null) {
            _customMetadataUrl = getString(R.string.mediaplayer_custom_meta_feed_format, uid);
            _handler.post(_customMetadataHandler);
        }
    }

    /**
     * Each run cancels the in-flight request and sends a new one; the next run is scheduled only
     * by CustomMetadataListener after a successful response.
     */
    private final Runnable _customMetadataHandler = new Runnable() {
        @Override
        public void run() {
            if (_customMetadataRequest != null) {
                _customMetadataRequest.cancel();
            }
            if (_customMetadataUrl != null && _requestQueue != null) {
                _customMetadataRequest = new Live365Metadata.Live365MetadataRequest(
                        _customMetadataUrl, _customMetadataListener, _customMetadataListener);
                _requestQueue.add(_customMetadataRequest);
            }
        }
    };

    /**
     * Each entry is wrapped in "~" and the entries are joined with "|"; e.g. {"SONG","MUSIC"}
     * gives "~SONG~|~MUSIC~". Entries go into the regex unescaped, so metacharacters in them act
     * as regex syntax; null or empty input gives null.
     */
    private static Pattern buildRequireMetaPattern(String[] whitelist) {
        Pattern requireMetaPattern = null;
        if (whitelist != null && whitelist.length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("~").append(whitelist[0]).append("~");
            for (int i = 1; i < whitelist.length; i++) {
                sb.append("|").append("~").append(whitelist[i]).append("~");
            }
            requireMetaPattern = Pattern.compile(sb.toString());
        }
        return requireMetaPattern;
    }

    /**
     * A case-insensitive substring test on the stream URL for a fixed host name.
     */
    private static boolean useCustomMetadataHandler(String streamUrl) {
        return streamUrl.toLowerCase(Locale.US).contains("live365.com");
    }

    /**
     * NFKD splits accented letters into base letter plus combining mark, and encoding to ASCII
     * replaces each unmappable character with "?"; e.g. "Café" becomes "Cafe?".
     */
    private static String makeAscii(String in) {
        String out;
        try {
            String nfkdNormalized = Normalizer.normalize(in, Normalizer.Form.NFKD);
            out = new String(nfkdNormalized.getBytes("ascii"), "ascii");
            Log.d(TAG, "makeAscii: " + in + " -> " + nfkdNormalized + " -> " + out);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "makeAscii encoding exception", e);
            out = in;
        }
        return out;
    }
    // endregion M3U, PLS, metadata helpers

    // region inner and nested classes
    public enum StreamType {
        /**
         * LIVE_STREAM plays through ExoPlayer and stops rather than pauses; PODCAST plays through
         * MediaPlayer with pause, resume and position; TRITON gets no player from
         * initializeMediaPlayer but counts as live for measurement.
         */
        LIVE_STREAM,
        PODCAST,
        TRITON
    }

    /**
     * Resolves the playlist off the main thread; callers override onPostExecute, which runs on the
     * main thread, to replay the result.
     */
    private static class LoadPlsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return parsePls(params[0]);
        }
    }

    private static class LoadM3uTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return parseM3u(params[0]);
        }
    }

    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * Errors are only logged and schedule no further poll, so polling ends on the first failure.
     */
    private class CustomMetadataListener implements Response.Listener<Live365Metadata>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Error loading custom metadata: " + error.getMessage(), error);
        }

        @Override
        public void onResponse(Live365Metadata metadata) {
            // A response after stop or a new play is dropped because _customMetadataUrl is then
            // null; the next poll waits refresh seconds, e.g. 30 gives 30000 ms.
            if (metadata != null && _customMetadataUrl != null) {
                onNewSong(new Song(metadata.getArtist(), metadata.getTitle(),
                        metadata.getAlbumArtLink(), _lastStreamId, _lastStreamName));
                _handler.postDelayed(_customMetadataHandler, metadata.getRefresh() * 1000L);
            }
        }
    }

    /**
     * When audio output becomes noisy (such as headphones being unplugged) during playback, live
     * streams stop and other types pause.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                if (_lastStreamType == StreamType.LIVE_STREAM) {
                    stop();
                } else {
                    pause();
                }
            }
        }
    }

    /**
     * Tracks network changes during non-podcast playback: a change of network type restarts the
     * stream after 250 ms, and losing the network stops it and waits up to 10 s for a connection
     * before giving up.
     */
    private class ConnectivityActionReceiver extends BroadcastReceiver {
        private ConnectivityManager _connectivityManager;
        /**
         * Starts at -1, so if a live stream plays before any broadcast arrives, the first
         * connected broadcast counts as a type change.
         */
        private int _lastNetworkType = -1;
        private boolean _wasPlayingBeforeNetworkAction = false;
        /**
         * Posted on network loss; clearing the flag before broadcasting makes the STOPPED
         * broadcast and session state show stopped.
         */
        private Runnable _clearRestartRunnable = new Runnable() {
            @Override
            public void run() {
                _wasPlayingBeforeNetworkAction = false;
                broadcastStopped(false, false);
            }
        };

        public boolean wasPlayingBeforeNetworkAction() {
            return _wasPlayingBeforeNetworkAction;
        }

        /**
         * Called by explicit stops, new plays and cleanup so a pending give-up or restart flag
         * cannot affect the next stream.
         */
        public void reset() {
            _handler.removeCallbacks(_clearRestartRunnable);
            _wasPlayingBeforeNetworkAction = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            NetworkInfo activeNetwork = _connectivityManager.getActiveNetworkInfo();
            // When a restart is pending and a connection appears, the give-up timer is removed and
            // the last stream replays immediately.
            if (_wasPlayingBeforeNetworkAction) {
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    _handler.removeCallbacks(_clearRestartRunnable);
                    _wasPlayingBeforeNetworkAction = false;
                    restartLastStream();
                }
            } else {
                // Only a playing stream of a non-podcast type is handled; podcasts keep their
                // player and rely on its buffering.
                if ((_lastStreamType != StreamType.PODCAST && isPlaying())) {
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        // Handle offs or handoffs
                        if (activeNetwork.getType() != _lastNetworkType) {
                            _wasPlayingBeforeNetworkAction = true;
                            stop();
                            broadcastBuffering();
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restartLastStream();
                                }
                            }, 250L);
                        }
                    } else {
                        // With no connection the stream is stopped and the flag kept for 10 s. If
                        // no connection arrives by then, _clearRestartRunnable gives up and
                        // broadcasts STOPPED. The flag goes up first, so this stop shows buffering.
                        _wasPlayingBeforeNetworkAction = true;
                        stop();
                        _handler.postDelayed(_clearRestartRunnable, 10000L);
                        broadcastBuffering();
                    }
                }
            }
            // Recorded on every broadcast, -1 without a network, so the next broadcast compares
            // against the current type.
            _lastNetworkType = activeNetwork != null ? activeNetwork.getType() : -1;
        }
    }

    /**
     * Routes session transport controls to the service: podcasts pause and resume, other streams
     * stop and restart, and skip works only in queue mode.
     */
    private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            if (_lastStreamType == StreamType.PODCAST) {
                resume();
            } else {
                // A live stream has no player after stop, so play replays the last settings
                // instead of resuming.
                restartLastStream();
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "MediaSession onPause");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                // The pending network restart is cancelled first so the user's stop sticks and
                // STOPPED is broadcast.
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSkipToNext() {
            if (_isPlayingQueue && _queue.hasNext()) {
                _queue.moveToNext();
                playQueue();
            } else {
                super.onSkipToNext();
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (_isPlayingQueue && _queue.hasPrevious()) {
                _queue.moveToPrevious();
                playQueue();
            } else {
                super.onSkipToPrevious();
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "MediaSession onStop");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSeekTo(long position) {
            seekTo((int) position);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // A null intent or unhandled key returns false, letting MediaSessionCompat's default
            // button handling run.
            return mediaButtonEvent != null && handleMediaKey((KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The delegate returns true when it handled the request; otherwise the default
            // Callback implementation runs.
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromMediaId(mediaId, extras)) {
                super.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromSearch(query, extras)) {
                super.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromUri(uri, extras)) {
                super.onPlayFromUri(uri, extras);
            }
        }
    }

    /**
     * Keeps its own reference because callers null the service's field right after starting it.
     */
    private class NielsenCloserThread extends Thread {
        private final AppSdk _nielsen;

        NielsenCloserThread(AppSdk nielsen) {
            super("NielsenCloserThread");
            _nielsen = nielsen;
            Log.d(TAG, "NielsenCloserThread created");
        }

        @Override
        public void run() {
            Log.d(TAG, "NielsenCloserThread started");
            _nielsen.close();
            Log.d(TAG, "NielsenCloserThread ended");
        }
    }

    /**
     * Every 2 s reports the current Unix time in whole seconds as playhead (e.g. 5,432 ms becomes
     * 5); it ends when interrupted, either by the flag check or during sleep, or when the
     * service's AppSdk field becomes null.
     */
    private class PlayerPositionUpdaterThread extends Thread {
        PlayerPositionUpdaterThread() {
            super("PlayerPositionUpdater");
        }

        @Override
        public void run() {
            long timeStamp;
            for (;;) {
                timeStamp = new Date().getTime() / 1000L;
                if (_nielsen != null && !isInterrupted()) {
                    _nielsen.setPlayheadPosition(timeStamp);
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Holds a partial CPU wake lock and a full Wi-Fi lock while a stream plays; the isHeld checks
     * make acquire and release idempotent, since both lock types count references by default.
     */
    private class WakeLockManager {
        private final PowerManager.WakeLock _powerLock;
        private final WifiManager.WifiLock _wifiLock;

        WakeLockManager() {
            Context context = getApplicationContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            _powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }

        /**
         * No timeout: the locks stay until release() in stop, errors, completion or cleanup.
         */
        @SuppressLint("WakelockTimeout")
        void acquire() {
            if (!_powerLock.isHeld()) _powerLock.acquire();
            if (!_wifiLock.isHeld()) _wifiLock.acquire();
        }

        void release() {
            if (_powerLock.isHeld()) _powerLock.release();
            if (_wifiLock.isHeld()) _wifiLock.release();
        }
    }

    /**
     * A two-step lookup: the first reply may supply an info link for the song and, when art is
     * wanted and missing, a second request fetches artwork; every outcome except cancellation ends
     * in finish(), which adds and broadcasts the song.
     */
    private class TuneGenieRequest implements Response.Listener<JSONObject>, Response.ErrorListener {
        private final Song _song;
        private JsonObjectRequest _request;
        private boolean _isFirstRequest = true;

        TuneGenieRequest(Song song) {
            _song = song;

            // Without a link the request stays null, and add() finishes the song at once.
            _request = TextUtils.isEmpty(_lastTuneGenieLink)
                    ? null
                    : new JsonObjectRequest(Request.Method.GET, _lastTuneGenieLink, null, this, this);
        }

        void add() {
            if (_request != null) {
                _requestQueue.add(_request);
            } else {
                finish();
            }
        }

        void cancel() {
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
            finish();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // One listener serves both requests, so this flag tells the lookup reply from the
                // artwork reply.
                if (_isFirstRequest) {
                    _isFirstRequest = false;
                    JSONObject meta = response.getJSONObject("meta");
                    String baseUrl = meta.getString("base_url");
                    JSONArray results = response.getJSONArray("response");
                    JSONObject first = results.getJSONObject(0);
                    String artist = first.getString("artist").toLowerCase(Locale.US);
                    String title = first.getString("song").toLowerCase(Locale.US);
                    // Matches when the first result's artist contains the song's artist or its
                    // title contains the song's title, ignoring case; an empty artist name matches
                    // any result, since every string contains the empty string.
                    if (artist.contains(_song.getArtistName().toLowerCase(Locale.US)) || title.contains(_song.getTitle().toLowerCase(Locale.US))) {
                        _song.setInfoLink(baseUrl + "/mx" + first.getString("songlink"));
                        if (_lastLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
                            String albumArtworkApiUrl = "http://api.tunegenie.com/v1/music/track/";
                            Uri.Builder builder = Uri.parse(albumArtworkApiUrl).buildUpon();
                            // The artwork request reuses the original link's whole encoded query
                            // string, then appends the sslg and aslg values from the first result.
                            builder.encodedQuery(Uri.parse(_lastTuneGenieLink).getEncodedQuery());
                            builder.appendQueryParameter("sslg", first.getString("sslg"));
                            builder.appendQueryParameter("aslg", first.getString("aslg"));
                            _request = new JsonObjectRequest(Request.Method.GET, builder.build().toString(), null, this, this);
                            _requestQueue.add(_request);
                            return;
                        }
                    }
                } else {
                    JSONObject trackResponse = response.getJSONObject("response");
                    String imageLink = trackResponse.getString("artwork");
                    // Only artwork values starting with "http" replace the song's image.
                    if (imageLink.startsWith("http")) {
                        _song.setImageLink(imageLink);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
            }
            finish();
        }

        private void finish() {
            addToPlaylist(_song);
            broadcastMetadata(_song);
        }
    }

    /**
     * Defaults describe a live stream with metadata capture, album art, " - " delimiter and artist
     * first, matching playStream; setting _initializeOnly sends INITIALIZE instead of PLAY.
     */
    public static class PlayStreamCommandBuilder {

        private final Context _context;
        private final Uri _streamUri;
        private final String _streamName;
        private int _streamId = 0;
        private String _imageLink;
        private boolean _captureMetadata = true;
        private boolean _loadAlbumArt = true;
        private String _metadataDelimiter = " - ";
        private boolean _isArtistFirst = true;
        private String[] _metaRequireList;
        private StreamType _streamType = StreamType.LIVE_STREAM;
        private String _nielsenAppInfo;
        private String _nielsenMetadata;
        private String _tuneGenieLink;
        private String _adtsStream;
        private boolean _initializeOnly = false;

        public PlayStreamCommandBuilder(Context context, Uri streamUri, String streamName) {
            _context = context;
            _streamUri = streamUri;
            _streamName = streamName;
        }

        public void execute() {
            Intent serviceIntent = build();
            // ContextCompat uses startForegroundService from API 26 and startService below; a PLAY
            // reaches broadcastBuffering and so updatePlaybackState, which starts the
            // notification.
            ContextCompat.startForegroundService(_context, serviceIntent);
        }

        public Intent build() {
            // The Tune Genie and ADTS extras are always written, so onStartCommand reads them from
            // this intent even when they are null.
            return new Intent(_initializeOnly ? "com.quavaren.media.INITIALIZE" : "com.quavaren.media.PLAY", _streamUri, _context, MediaService.class)
                    .putExtra("com.quavaren.media.STREAM_ID", _streamId)
                    .putExtra("com.quavaren.media.STREAM_NAME", _streamName)
                    .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", _imageLink)
                    .putExtra("com.quavaren.media.STREAM_TYPE", _streamType.name())
                    .putExtra("com.quavaren.media.CAPTURE_METADATA", _captureMetadata)
                    .putExtra("com.quavaren.media.LOAD_ALBUM_ART", _loadAlbumArt)
                    .putExtra("com.quavaren.media.METADATA_DELIMITER", _metadataDelimiter)
                    .putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", _isArtistFirst)
                    .putExtra("com.quavaren.media.META_REQUIRE_LIST", _metaRequireList)
                    .putExtra("com.quavaren.media.NIELSEN_APP_INFO", _nielsenAppInfo)
                    .putExtra("com.quavaren.media.NIELSEN_METADATA", _nielsenMetadata)
                    .putExtra("com.quavaren.media.TUNE_GENIE_LINK", _tuneGenieLink)
                    .putExtra("com.quavaren.media.ADTS_STREAM", _adtsStream);
        }

    }
    // endregion inner and nested classes
}
