/*
 * Plays a preroll video full screen and closes itself when the video ends, when audio focus is
 * lost for good, or when the user taps the optional button. The video URI comes from the launching
 * intent's data and the button label from the EXTRA_BUTTON_TEXT extra, and without that extra the
 * button is hidden. One ExoPlayer is built in onCreate and driven by the lifecycle: onStart takes
 * audio focus, onResume and onPause toggle play-when-ready, and onStop gives focus back. A tap on
 * the button sets RESULT_FIRST_USER before finishing, while the other endings leave Android's
 * default result.
 */
package com.quavaren.relevantradio.preroll;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.talvetix.relevantradio.R;

public class PrerollVideoActivity extends AppCompatActivity implements AudioManager
        .OnAudioFocusChangeListener, Player.EventListener {

    @BindView(R.id.surface_preroll_video) SurfaceView _surfaceView;

    @BindView(R.id.progress_preroll_video) View _progressView;

    @BindView(R.id.button_preroll_video) Button _button;

    /**
     * Created in onCreate; released in onStop only when finishing or changing configuration.
     */
    private SimpleExoPlayer _exoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preroll_video);
        ButterKnife.bind(this);
        // Makes the volume keys adjust the music stream, the same stream that audio focus is
        // requested for in onStart.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final Intent intent = getIntent();
        if (intent.hasExtra("EXTRA_BUTTON_TEXT")) {
            _button.setText(intent.getStringExtra("EXTRA_BUTTON_TEXT"));
        } else {
            _button.setVisibility(View.GONE);
        }

        // getData() holds the video URI; initializeExoPlayer starts loading and sets
        // play-when-ready right away.
        initializeExoPlayer(intent.getData());
    }

    @Override
    protected void onStart() {
        super.onStart();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager
                .AUDIOFOCUS_GAIN);
        // Without focus the activity closes instead of playing, and playback is halted first so
        // nothing is heard before finish takes effect.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _exoPlayer.setPlayWhenReady(false);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the video only advances while the activity is in the foreground.
        _exoPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        _exoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void onStop() {
        // Focus is given up on every stop, matching the request in onStart, so a restart asks for
        // it again.
        super.onStop();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        // A stop without finishing keeps the player so playback can resume; it is released only
        // when the activity finishes, or is destroyed to be made again (onCreate builds another).
        if (isFinishing() || isChangingConfigurations()) {
            _exoPlayer.release();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent loss ends the preroll; transient loss, with or without ducking, only pauses,
        // and a later gain resumes playback.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                _exoPlayer.setPlayWhenReady(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                finish();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                _exoPlayer.setPlayWhenReady(false);
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The progress view shows for idle and buffering states and hides once ready; reaching the
        // end closes the activity.
        switch (playbackState) {
            case Player.STATE_ENDED:
                finish();
                break;
            case Player.STATE_READY:
                _progressView.setVisibility(View.GONE);
                break;
            default:
                _progressView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @OnClick(R.id.button_preroll_video)
    public void onButtonClick() {
        // RESULT_FIRST_USER marks that the button was used, rather than the video ending or focus
        // being lost.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void initializeExoPlayer(Uri videoUri) {
        // Adaptive selection picks among the file's tracks; the progressive source below reads a
        // single media URL rather than a streaming manifest.
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        _exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        _exoPlayer.setVideoSurfaceView(_surfaceView);
        _exoPlayer.addListener(this);

        String applicationName = getString(R.string.app_name);
        // The user agent built from the app name is sent with the video download requests.
        String userAgent = Util.getUserAgent(this, applicationName);
        DataSource.Factory dsFactory = new DefaultDataSourceFactory(this, userAgent, new
                DefaultBandwidthMeter());
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dsFactory).createMediaSource
                (videoUri);
        // Preparing starts loading; state changes then arrive in onPlayerStateChanged through the
        // listener added above.
        _exoPlayer.prepare(videoSource);
        _exoPlayer.setPlayWhenReady(true);
    }

    /**
     * The remaining EventListener callbacks are empty; only state changes drive this screen.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }
}
