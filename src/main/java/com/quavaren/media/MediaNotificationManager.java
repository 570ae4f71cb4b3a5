/*
 * Keeps a media-style notification for MediaService in step with the service's media session, and
 * moves the service into and out of the foreground. The constructor builds a MediaControllerCompat
 * from the session token and creates the broadcast PendingIntents behind the buttons.
 * startNotification reads the current metadata and playback state, calls startForeground, and
 * registers the controller callback and this object as receiver. onReceive turns button taps into
 * transport-control calls, and the callback rebuilds the notification when state or metadata
 * change. Artwork that is not in the shared Volley cache is fetched afterwards and swapped in, and
 * stopNotification undoes the registrations and removes the notification.
 */
package com.quavaren.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;

/**
 * Serves as the broadcast receiver for its own button intents: startNotification registers it and
 * stopNotification unregisters it.
 */
public class MediaNotificationManager extends BroadcastReceiver {

    private static final String TAG = MediaNotificationManager.class.getSimpleName();

    /**
     * One ID serves startForeground and every notify call, so each rebuild replaces the single
     * visible notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Each button PendingIntent carries one of these actions; the filter in startNotification
     * lists all six and onReceive switches on them.
     */
    private static final String ACTION_PAUSE = "com.quavaren.media.PAUSE";
    private static final String ACTION_PLAY = "com.quavaren.media.PLAY";
    private static final String ACTION_STOP = "com.quavaren.media.STOP";
    private static final String ACTION_CLOSE = "com.quavaren.media.CLOSE";
    private static final String ACTION_NEXT = "com.quavaren.media.NEXT";
    private static final String ACTION_PREVIOUS = "com.quavaren.media.PREVIOUS";

    private final MediaService _mediaService;
    /**
     * Read from the same string resource that createChannel uses for the channel ID, so
     * notifications built here land in that channel.
     */
    private final String _channelId;

    /**
     * Latest values seen from the controller or its callback; createNotification returns null
     * while either is null.
     */
    private MediaMetadataCompat _mediaMetadata;
    private PlaybackStateCompat _playbackState;
    /**
     * Token the current controller was built from; updateSessionToken compares against it to
     * decide whether a new controller is needed.
     */
    private MediaSessionCompat.Token _sessionToken;
    private MediaControllerCompat _mediaController;
    private MediaControllerCompat.TransportControls _transportControls;
    /**
     * Lets createNotification create the channel at most once per instance;
     * createForegroundNotification creates it on every call.
     */
    private boolean _createChannel = true;

    private int _notificationColor;

    private NotificationManagerCompat _notificationManager;

    /**
     * Built once in the constructor and attached to every notification build.
     */
    private PendingIntent _pauseIntent;
    private PendingIntent _playIntent;
    private PendingIntent _stopIntent;
    private PendingIntent _closeIntent;

    private int _smallIconResource;

    /**
     * True from startForeground until stopNotification; it gates stopNotification, callback
     * re-registration in updateSessionToken and the ongoing flag in setNotificationPlaybackState.
     */
    private boolean _started = false;
    /**
     * Set by stopNotification; the next startNotification then only clears it, so the call after
     * that is the one that starts the notification again.
     */
    private boolean _didStop = false;
    /**
     * Set when only the placeholder could be shown, which lets a later startNotification run again
     * while _started is true and post the real notification.
     */
    private boolean _forcedForeground = false;

    /**
     * The artwork request from loadImageUrl, if any; it is cancelled before each rebuild and on
     * stop, so an older load cannot repost the notification.
     */
    private ImageLoader.ImageContainer _imageContainer;

    public MediaNotificationManager(MediaService service) {
        _mediaService = service;
        _channelId = service.getString(R.string.mediaplayer_notification_channel_id);

        // Needs _mediaService assigned first because it reads the token from the service; _started
        // is still false here, so no callback is registered yet.
        updateSessionToken();

        _notificationColor = 0xFF444444;

        _notificationManager = NotificationManagerCompat.from(service);

        String pkg = service.getPackageName();
        // FLAG_CANCEL_CURRENT replaces any matching PendingIntent already held by the system; the
        // intents share request code 112 but stay distinct because their actions differ.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        _pauseIntent = PendingIntent.getBroadcast(service, 112, new Intent(ACTION_PAUSE).setPackage(pkg), flags);
        _playIntent = PendingIntent.getBroadcast(service, 112, new Intent(ACTION_PLAY).setPackage(pkg), flags);
        _stopIntent = PendingIntent.getBroadcast(service, 112, new Intent(ACTION_STOP).setPackage(pkg), flags);
        _closeIntent = PendingIntent.getBroadcast(service, 112, new Intent(ACTION_CLOSE).setPackage(pkg), flags);
        PendingIntent.getBroadcast(service, 112, new Intent(ACTION_NEXT).setPackage(pkg), flags);
        PendingIntent.getBroadcast(service, 112, new Intent(ACTION_PREVIOUS).setPackage(pkg), flags);

        // Lollipop and later get the dedicated playing icon, and earlier releases get the launcher
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _smallIconResource = R.drawable.ic_notification_playing;
        } else {
            _smallIconResource = R.drawable.ic_launcher;
        }

        // Clears every notification this app has posted before any new one is shown.
        _notificationManager.cancelAll();
    }

    /**
     * Starts displaying the notification and puts the service into the foreground.
     */
    public void startNotification() {
        // Runs when nothing is shown yet, or when only the placeholder is up, but never on the
        // first call after a stop.
        if ((!_started || _forcedForeground) && !_didStop) {

            // Read straight from the controller because createNotification needs both values and
            // the callback only reports later changes.
            _mediaMetadata = _mediaController.getMetadata();
            _playbackState = _mediaController.getPlaybackState();

            Notification notification = createNotification();
            if (notification != null) {
                // The callback is registered only once a real notification exists; from then on,
                // state and metadata changes rebuild it.
                _mediaController.registerCallback(_mediaControllerCallback);

                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_CLOSE);
                filter.addAction(ACTION_NEXT);
                filter.addAction(ACTION_PREVIOUS);

                // Button broadcasts are limited to this package and reach onReceive while this
                // registration lasts.
                _mediaService.registerReceiver(this, filter);
                Log.d(TAG, "**** START FOREGROUND ****");
                _mediaService.startForeground(NOTIFICATION_ID, notification);
                _started = true;
            } else {
                // No metadata or playback state yet, so show a placeholder notification
                // to keep the service in the foreground.
                notification = createForegroundNotification();
                Log.d(TAG, "**** START FOREGROUND NOT PLAYING ****");
                _mediaService.startForeground(NOTIFICATION_ID, notification);
                _started = true;
                // The placeholder branch registers neither the callback nor the receiver.
                _forcedForeground = true;
            }
        }
        _didStop = false;
    }

    /**
     * Removes the notification and takes the service out of the foreground.
     */
    public void stopNotification() {
        if (_started) {
            _started = false;
            _didStop = true;

            // Unregistered first so that a late state or metadata change cannot post the
            // notification again after it is removed.
            _mediaController.unregisterCallback(_mediaControllerCallback);
            // An artwork load still under way would post the notification again.
            if (_imageContainer != null) {
                _imageContainer.cancelRequest();
                _imageContainer = null;
            }
            // After the placeholder path the receiver was never registered, so unregisterReceiver
            // throws IllegalArgumentException and is caught here.
            try {
                _notificationManager.cancel(NOTIFICATION_ID);
                _mediaService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered
            }
            Log.d(TAG, "**** STOP FOREGROUND ****");
            // Passing true also removes the foreground notification itself.
            _mediaService.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);
        switch (action) {
            case ACTION_PAUSE:
                _transportControls.pause();
                break;
            case ACTION_PLAY:
                _transportControls.play();
                break;
            // Only halts playback; the notification follows through the controller callback's
            // state change.
            case ACTION_STOP:
                _transportControls.stop();
                break;
            // Sent by the close button, which createNotification adds only below Lollipop; it also
            // removes the notification and the receiver.
            case ACTION_CLOSE:
                _transportControls.stop();
                stopNotification();
                break;
            case ACTION_PREVIOUS:
                _transportControls.skipToPrevious();
                break;
            case ACTION_NEXT:
                _transportControls.skipToNext();
                break;
            default:
                Log.w(TAG, "Unknown action ignored: " + action);
        }
    }

    /**
     * Called from the constructor and when the session is destroyed; it switches to a new
     * controller only when the service returns a token that differs from the stored one.
     */
    private void updateSessionToken() {
        MediaSessionCompat.Token freshToken = _mediaService.getSessionToken();
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                // The old controller is detached first so the previous session stops calling back
                // into this object.
                _mediaController.unregisterCallback(_mediaControllerCallback);
            }
            _sessionToken = freshToken;
            try {
                _mediaController = new MediaControllerCompat(_mediaService, _sessionToken);
                _transportControls = _mediaController.getTransportControls();
                // Re-registers only while the notification is up, so a session replaced during
                // playback keeps driving updates.
                if (_started) {
                    _mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Exception getting media controller: " + e.getMessage(), e);
            }
        }
    }

    private PendingIntent createContentIntent() {
        Context context = _mediaService;
        PackageManager packageManager = context.getPackageManager();
        // Null when the package has no launch activity; the notification then gets no content
        // intent, and a tap opens nothing.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP closes
            // activities above the launch activity if it is already in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return PendingIntent.getActivity(context.getApplicationContext(), 112, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return null;
    }

    /**
     * Placeholder used by startNotification while metadata or playback state is missing: media
     * style, no buttons, and the app name as title.
     */
    private Notification createForegroundNotification() {
        // Notification channels exist only from Android O; here the channel is created on every
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(_mediaService);
        }
        PackageManager manager = _mediaService.getPackageManager();
        // With no track metadata yet, the app's label serves as the title.
        final String appName = manager.getApplicationLabel(_mediaService.getApplicationInfo()).toString();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_mediaService, _channelId);

        MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setMediaSession(_sessionToken);
        // The placeholder has no actions, so the compact view shows none.
        mediaStyle.setShowActionsInCompactView();
        builder.setStyle(mediaStyle);

        builder.setColor(_notificationColor);
        builder.setSmallIcon(_smallIconResource);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setUsesChronometer(false);
        builder.setShowWhen(false);

        builder.setContentIntent(createContentIntent());

        builder.setContentTitle(appName);

        return builder.build();
    }

    /**
     * Builds the full notification from _mediaMetadata and _playbackState, or returns null if
     * either is missing; callers skip posting on null.
     */
    private Notification createNotification() {
        Bitmap bitmap = null;
        String imageUrl = null;
        if (_mediaMetadata == null || _playbackState == null) {
            return null;
        }

        if (_createChannel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _createChannel = false;
            createChannel(_mediaService);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_mediaService, _channelId);

        // This action is index 0, the only one the compact view shows, as set below.
        addPlayPauseStopAction(notificationBuilder);

        // Below Lollipop a close button is added at index 1; it broadcasts ACTION_CLOSE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.addAction(R.drawable.ic_mediaservice_action_cancel,
                    _mediaService.getString(R.string.mediaplayer_notification_label_close), _closeIntent);
        }

        MediaDescriptionCompat description = _mediaMetadata.getDescription();

        // Cancels the previous artwork load so an image for an earlier track cannot overwrite this
        // notification.
        if (_imageContainer != null) {
            _imageContainer.cancelRequest();
            _imageContainer = null;
        }

        if (description.getIconUri() != null) {
            Uri iconUri = description.getIconUri();
            String iconUrl = null;
            // Try to handle android resource URI.
            if ("android.resource".equals(iconUri.getScheme())) {
                try {
                    int resource = Integer.parseInt(iconUri.getLastPathSegment());
                    bitmap = BitmapFactory.decodeResource(_mediaService.getResources(), resource);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "NumberFormatException with android resource URI: " + iconUri.toString());
                }
            } else {
                iconUrl = iconUri.toString();
                // Only a cache lookup with no network request; the key uses width 0, height 0 and
                // CENTER_INSIDE, the values that Volley's two-argument ImageLoader.get builds its
                // key from.
                bitmap = QuavaRenVolley.getSharedImageCache().getBitmap(
                        QuavaRenVolley.getCacheKey(iconUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE));
            }
            // iconUrl stays null for android.resource URIs, so only a remote icon that missed the
            // cache is fetched later; until then the launcher icon stands in.
            if (bitmap == null) {
                 bitmap = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);
                 // Image not cached yet, so load it from the URL (if any) afterwards
                 imageUrl = iconUrl;
            }
        } else {
            // With no icon URI at all, the launcher icon is used and no load follows.
            bitmap = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);
        }

        MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setMediaSession(_sessionToken);
        // Index 0 is the play, pause or stop action added first.
        mediaStyle.setShowActionsInCompactView(0);
        notificationBuilder.setStyle(mediaStyle);

        notificationBuilder.setColor(_notificationColor);
        notificationBuilder.setSmallIcon(_smallIconResource);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setUsesChronometer(false);
        notificationBuilder.setShowWhen(false);

        notificationBuilder.setContentIntent(createContentIntent());

        notificationBuilder.setContentTitle(description.getTitle());
        notificationBuilder.setContentText(description.getSubtitle());
        notificationBuilder.setLargeIcon(bitmap);

        // Use the artwork as the wearable background.
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
        // Same bitmap as the large icon; the artwork listener later replaces both together.
        extender.setBackground(bitmap);
        notificationBuilder.extend(extender);

        // Must run before build; it may call stopForeground instead of setting the ongoing flag.
        setNotificationPlaybackState(notificationBuilder);
        // Started only once the builder is fully set up, because the listener reuses this same
        // builder and reposts it with the fetched image.
        if (imageUrl != null) {
            loadImageUrl(imageUrl, notificationBuilder);
        }

        // The service gets whichever bitmap was chosen here, placeholder or cached art, and gets
        // the fetched image later if a load succeeds.
        _mediaService.newMetadataBitmap(bitmap);

        return notificationBuilder.build();
    }

    /**
     * _playbackState is non-null here because createNotification returns early otherwise.
     */
    private void addPlayPauseStopAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Example: PLAYING with the ACTION_PAUSE bit set gives Pause, and PLAYING without it gives
        // Stop; any other state, including BUFFERING or PAUSED, gives Play.
        if (_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            if ((_playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_pause);
                icon = R.drawable.ic_mediaservice_action_pause;
                intent = _pauseIntent;
            } else {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_stop);
                icon = R.drawable.ic_mediaservice_action_stop;
                intent = _stopIntent;
            }
        } else {
            label = _mediaService.getString(R.string.mediaplayer_notification_label_play);
            icon = R.drawable.ic_mediaservice_action_play;
            intent = _playIntent;
        }
        builder.addAction(icon, label, intent);
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When startNotification builds its first notification, _started is still false, so this
        // branch runs: stopForeground(true) is called before startForeground and the ongoing flag
        // is left unset.
        if (_playbackState == null || !_started) {
            Log.d(TAG, "**** STOP FOREGROUND ****");
            _mediaService.stopForeground(true);
            return;
        }
        // The notification is ongoing only while playing, so a paused notification can be swiped
        // away.
        builder.setOngoing(_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    private void loadImageUrl(final String imageUrl, final NotificationCompat.Builder builder) {
        // Volley calls onResponse at once, with a null bitmap if the image is not cached, and
        // again when the download completes; the null check below ignores the empty call.
        _imageContainer = _mediaService.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap image = response.getBitmap();

                // Confirm we're loading the same URL
                if (image != null && _mediaMetadata != null
                        && _mediaMetadata.getDescription() != null
                        && imageUrl.equals(_mediaMetadata.getDescription().getIconUri().toString())) {
                    builder.setLargeIcon(image);

                    // Use the artwork as the wearable background.
                    NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
                    extender.setBackground(image);
                    builder.extend(extender);

                    // Reposts under the same ID with notify, replacing the shown notification
                    // without changing foreground state.
                    _notificationManager.notify(NOTIFICATION_ID, builder.build());

                    _mediaService.newMetadataBitmap(image);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, the default icon set earlier stays in place.
                Log.e(TAG, "Error loading image bitmap for " + imageUrl + ":" + error.getMessage(), error);
            }
        });
    }

    /** The player's channel, which the alarm's service shares while it starts playback. */
    public static void createChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, and in that case no channel is created.
        if (notificationManager != null) {
            // The user-visible name of the channel.
            CharSequence name = context.getString(R.string.mediaplayer_notification_channel_name);

            // The user-visible description of the channel.
            String description = context.getString(R.string.mediaplayer_notification_channel_description);

            // LOW importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            // The ID comes from the same resource as _channelId, so both refer to one channel.
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.mediaplayer_notification_channel_id), name, importance);

            // Configure the notification channel.
            channel.setDescription(description);

            channel.setShowBadge(false);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Repeating this for an existing channel ID does not reset settings the user changed
            // for that channel.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor calls updateSessionToken.
     */
    private final MediaControllerCompat.Callback _mediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    // Rebinds to whatever token the service now hands out, if it differs from the
                    // stored one.
                    updateSessionToken();
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    Log.d(TAG, "onPlaybackStateChanged");
                    _playbackState = state;
                    // A null state counts as STATE_NONE, which is not active.
                    int playbackState = state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
                    // Playing, buffering and connecting all count as active and keep or restore
                    // the foreground.
                    boolean started = (playbackState == PlaybackStateCompat.STATE_PLAYING ||
                            playbackState == PlaybackStateCompat.STATE_BUFFERING ||
                            playbackState == PlaybackStateCompat.STATE_CONNECTING);

                    if (!started) {
                        Log.d(TAG, "**** STOP FOREGROUND ****");
                        // Passing false keeps the notification visible while the service leaves
                        // the foreground.
                        _mediaService.stopForeground(false);
                    }

                    Notification notification = createNotification();
                    if (notification != null) {
                        if (started) {
                            Log.d(TAG, "**** START FOREGROUND ****");
                            // Calling startForeground again with the same ID updates the
                            // notification and keeps the service in the foreground.
                            _mediaService.startForeground(NOTIFICATION_ID, notification);
                        } else {
                            // When playback is inactive, the notification is only updated in
                            // place.
                            _notificationManager.notify(NOTIFICATION_ID, notification);
                        }
                    }
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    Log.d(TAG, "onMetadataChanged");
                    _mediaMetadata = metadata;
                    // Null metadata makes createNotification return null, so nothing is posted and
                    // the last notification stays as it was.
                    Notification notification = createNotification();
                    if (notification != null) {
                        _notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            };
}
