/*
 * Plays the alarm audio after AlarmReceiver starts it, following the sound setting. Sound 1 starts
 * the live stream and stops at once; any other value loads the Morning Offering link through a
 * Volley request whose callbacks are this class. Sound 2 then plays the offering and keeps the
 * service alive, listening to local media broadcasts until the offering stops, then switches to
 * the live stream. Other values play only the offering. _startId ties each asynchronous callback
 * back to the start it ends.
 */
package com.quavaren.relevantradio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.MediaNotificationManager;
import com.quavaren.media.MediaService;
import com.quavaren.relevantradio.data.MorningOfferingRequest;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;

public class AlarmService extends Service implements Response.Listener<String>,
        Response.ErrorListener {

    private static final String TAG = AlarmService.class.getSimpleName();

    /** The player's notification is 1. */
    private static final int NOTIFICATION_ID = 2;

    private MorningOfferingRequest _request;

    private String _morningOfferingLink;

    private AlarmManager _alarmManager;

    /**
     * Latest start id; stopSelf(int) stops the service only when given the most recent id, so a
     * newer start keeps it running.
     */
    private int _startId;

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast about any other stream means something else is playing now, so the
            // service gives up without starting the live stream; for the offering itself only
            // STOPPED triggers the switch.
            if (_morningOfferingLink.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL"))) {
                if ("com.quavaren.media.STOPPED".equals(intent.getAction())) {
                    playLiveStream();
                    unregisterReceiver();
                    stopSelf(_startId);
                }
            } else {
                unregisterReceiver();
                stopSelf(_startId);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (_alarmManager == null) {
            _alarmManager = new AlarmManager(this);
        }
        // From API 26 the receiver may have to start this service in the foreground, which then
        // has to show a notification within seconds. It shares the player's channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MediaNotificationManager.createChannel(this);
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, getString(R.string.mediaplayer_notification_channel_id))
                    .setSmallIcon(R.drawable.ic_notification_playing).setContentTitle(getString(R.string.app_name)).build());
        }
        // Sound 1: live stream only
        if (_alarmManager.getSound() == 1) {
            playLiveStream();
            stopSelf(startId);
        } else {
            _startId = startId;
            // A second start while a request is pending reuses that request rather than queueing
            // another.
            if (_request == null) {
                _request = new MorningOfferingRequest(getString(R.string.settings_alarm_feed), this, this);
                VolleyProvider provider = (VolleyProvider) getApplication();
                provider.getRequestQueue().add(_request);
            }
        }
        // If the process is killed, the system restarts the service and delivers the same intent
        // again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A non-null link means the receiver is still registered; unregisterReceiver() clears it,
        // so the receiver is never unregistered twice.
        if (_morningOfferingLink != null) {
            unregisterReceiver();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _request = null;
        Log.w(TAG, "Error loading Morning Offering - " + error.getMessage(), error);
        // Sound 2: morning offering followed by the live stream
        if (_alarmManager.getSound() == 2) {
            playLiveStream();
        }
        stopSelf(_startId);
    }

    @Override
    public void onResponse(String link) {
        _request = null;
        if (TextUtils.isEmpty(link)) {
            if (_alarmManager.getSound() == 2) {
                playLiveStream();
            }
            stopSelf(_startId);
        } else {
            playMorningOffering(link);
            if (_alarmManager.getSound() == 2) {
                // The service stays started here; the receiver stops it later.
                registerReceiver(link);
            } else {
                stopSelf(_startId);
            }
        }
    }

    private void playLiveStream() {
        String liveLink = getString(R.string.settings_stream_link);
        new MediaService.PlayStreamCommandBuilder(this, Uri.parse(liveLink), getString(R.string.app_name)).execute();
    }

    private void playMorningOffering(String link) {
        MediaService.playPodcast(this, Uri.parse(link), getString(R.string.app_name));
    }

    private void registerReceiver(String link) {
        // Stored before registering so the first broadcast already has a link to compare against.
        _morningOfferingLink = link;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavaren.media.BUFFERING");
        intentFilter.addAction("com.quavaren.media.PLAYING");
        intentFilter.addAction("com.quavaren.media.PAUSED");
        intentFilter.addAction("com.quavaren.media.STOPPED");
        LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, intentFilter);
    }

    private void unregisterReceiver() {
        _morningOfferingLink = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
