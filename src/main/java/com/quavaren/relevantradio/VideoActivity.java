/*
 * Plays a list of videos in an embedded player view, one at a time, with its own overlay of
 * toolbar, seek bar, times and previous, play, next and auto-play buttons. createIntent stores the
 * list on the application object, and onCreate reads it back, clamps the start index and calls
 * selectItem to load that video. The player then drives the activity through onReady and
 * onStateChanged, which keep _playerState current and move to the next video when auto-play is on.
 * A MessageHandler on the UI thread runs a progress refresh while the controls are visible and
 * playback is active, plus a delayed fade-out that hides the controls. Audio focus is requested
 * before playback starts or resumes and abandoned on pause, and _wasPlaying and _lastPosition
 * survive restarts through the saved-state bundle.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quavaren.relevantradio.data.Video;
import com.quavaren.view.YTPlayerView;
import com.talvetix.relevantradio.R;
import com.talvetix.util.Formats;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoActivity extends AppCompatActivity
        implements AudioManager.OnAudioFocusChangeListener,
        SeekBar.OnSeekBarChangeListener, YTPlayerView.YTPlayerViewListener {

    private static final String TAG = VideoActivity.class.getSimpleName();
    private static final String INTENT_SELECTED_INDEX = "com.quavaren.relevantradio.SELECTED_INDEX";

    private static final String PREF_VIDEO_AUTO_PLAY = "com.quavaren.relevantradio.VIDEO_AUTOPLAY";

    /**
     * Player parameters passed unchanged to every loadVideoWithId call in selectItem. "controls"
     * is set to 0 so the player's own controls are off and this activity's overlay is used
     * instead.
     */
    private static final Map<String, String> YT_PLAYER_VARS = new HashMap<>(5);
    static {
        YT_PLAYER_VARS.put("playsinline", "1");
        YT_PLAYER_VARS.put("controls", "0");
        YT_PLAYER_VARS.put("autohide", "1");
        YT_PLAYER_VARS.put("showinfo", "0");
        YT_PLAYER_VARS.put("rel", "0");
    }

    @BindView(R.id.videoYTPlayer) YTPlayerView _ytPlayer;

    @BindView(R.id.videoSeekBar) SeekBar _seekBar;
    @BindView(R.id.videoTime) TextView _time;
    @BindView(R.id.videoTimeRemaining) TextView _timeRemaining;
    @BindView(R.id.videoHeaderBackground) View _headerBackground;
    @BindView(R.id.videoControlsBottom) View _controlView;
    @BindView(R.id.videoToolbar) Toolbar _toolbar;
    @BindView(R.id.videoPrevButton) ImageButton _previousButton;
    @BindView(R.id.videoPlayButton) ImageButton _playButton;
    @BindView(R.id.videoNextButton) ImageButton _nextButton;
    @BindView(R.id.videoAutoPlay) TextView _autoPlayButton;

    /**
     * Shared list owned by the application object, set through createIntent. onCreate finishes the
     * activity when the list is empty, so later code can assume at least one element.
     */
    private List<Video> _items;
    private boolean _autoPlay;
    private int _selectedIndex;
    private Video _item;
    private SharedPreferences _preferences;
    /**
     * Cache for getStatusBarHeight. -1 means the height has not been looked up yet, and 0 is a
     * valid cached result.
     */
    private int _statusBarHeight = -1;
    /**
     * True when the user or a resume path wants the video playing. It is consulted when audio
     * focus returns and when a restarted activity decides in onReady whether to resume.
     */
    private boolean _wasPlaying = false;
    /**
     * Set when the activity is recreated from saved state or restarted. onReady then resumes
     * playback only if _wasPlaying is also true, and clears this flag.
     */
    private boolean _wasRestarted = false;
    /**
     * Last known playback position, filled asynchronously by the pause paths. onReady seeks back
     * to it and then resets it to 0.
     */
    private int _lastPosition;
    /**
     * Duration from the latest progress callback. onStopTrackingTouch needs it to turn the 0..1000
     * seek-bar scale into a player position, and does nothing while it is 0.
     */
    private int _lastDuration;


    /**
     * UNKNOWN means no state has been reported since the last load. Several methods ignore play
     * and pause requests in that state.
     */
    private YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;
    /**
     * Time of the last PLAYING or BUFFERING report. onAudioFocusChange uses it to decide whether a
     * focus loss should pause playback.
     */
    private long _playTime;

    private boolean _isShowing;
    private boolean _isDragging;
    /**
     * Holds the activity only weakly, so messages still queued after the activity is gone do
     * nothing.
     */
    private Handler _handler = new MessageHandler(this);

    /**
     * The video list is stored on the application instead of in the Intent. Only the selected
     * index travels as an extra, and onCreate later reads the list back from the application.
     */
    public static Intent createIntent(Context context, List<Video> items, int selectedIndex) {
        RelevantRadioApplication app = (RelevantRadioApplication) context.getApplicationContext();
        app.setVideos(items);

        return new Intent(context, VideoActivity.class)
                .putExtra(INTENT_SELECTED_INDEX, selectedIndex);
    }

    public static boolean isVideoAutoplayEnabled(SharedPreferences preferences) {
        // Auto-play defaults to on when the preference has never been written.
        return preferences.getBoolean(PREF_VIDEO_AUTO_PLAY, true);
    }

    public static void setVideoAutoplayEnabled(SharedPreferences preferences, boolean isEnabled) {
        preferences.edit().putBoolean(PREF_VIDEO_AUTO_PLAY, isEnabled).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup order matters here. The content view must be set and bound before the toolbar
        // listener and seek bar are used, and the list must be checked before any item is
        // selected.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            // Lay out behind the status bar on API 21+
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_video);
        ButterKnife.bind(this);

        if (sdk >= Build.VERSION_CODES.KITKAT) {
            // Offset the toolbar below the status bar
            _toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    // The listener removes itself on its first layout pass, so the margin is
                    // applied once and is not reapplied on every later layout.
                    _toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateToolbarMargin(getStatusBarHeight());
                }
            });
        }
        setSupportActionBar(_toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the index, play intent and position come from the bundle written by
        // onSaveInstanceState. Marking the activity as restarted keeps onReady from auto-starting
        // a video the user had paused.
        if (savedInstanceState != null) {
            _selectedIndex = savedInstanceState.getInt(INTENT_SELECTED_INDEX);
            _wasPlaying = savedInstanceState.getBoolean("com.quavaren.relevantradio.WAS_PLAYING");
            _lastPosition = savedInstanceState.getInt("com.quavaren.relevantradio.LAST_POSITION");
            _wasRestarted = true;
        } else {
            _selectedIndex = getIntent().getIntExtra(INTENT_SELECTED_INDEX, 0);
            _wasRestarted = false;
       }
        _items = ((RelevantRadioApplication) getApplication()).getVideos();
        // If the selected index is past the end, for example 7 with 5 items, it is clamped to the
        // last item, index 4.
        if (_items.size() == 0) {
            finishWithError();
            return;
        } else if (_selectedIndex >= _items.size()) {
            _selectedIndex = _items.size() - 1;
        }

        _preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        _autoPlay = isVideoAutoplayEnabled(_preferences);
        // Called even though _autoPlay already matches the preference, because it also sets the
        // auto-play button label.
        setAutoPlay(_autoPlay);
        _seekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in thousandths of the duration. setProgress and onStopTrackingTouch
        // both convert through this 1000 scale.
        _seekBar.setMax(1000);

        _ytPlayer.setListener(this);

        // Requesting focus here doubles as the start check. If the request fails the activity
        // closes without loading any video.
        if (!hasAudioFocus()) {
            finish();
        } else {
            selectItem(_selectedIndex);
        }
    }

    @Override protected void onRestart() {
        super.onRestart();

        _wasRestarted = true;
    }

    @Override protected void onResume() {
        super.onResume();
        showControls();
    }

    @Override protected void onPause() {
        super.onPause();
        // pauseVideo only acts while the player is PLAYING or BUFFERING, and the actual pause
        // waits for the position callback. Focus is abandoned regardless of whether a pause
        // happened.
        pauseVideo();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(INTENT_SELECTED_INDEX, _selectedIndex);
        outState.putBoolean("com.quavaren.relevantradio.WAS_PLAYING", _wasPlaying);
        outState.putInt("com.quavaren.relevantradio.LAST_POSITION", _lastPosition);
    }


    @Override protected void onDestroy() {
        super.onDestroy();

        // Removes the pending synthetic tap and both handler loops so nothing touches views or the
        // player after destruction.
        _handler.removeCallbacks(_touchRunnable);
        _handler.removeMessages(MessageHandler.TYPE_SHOW_PROGRESS);
        _handler.removeMessages(MessageHandler.TYPE_FADE_OUT);

        // stopVideo is only sent once the player has reported a state after its last load.
        if (_playerState != YTPlayerView.PlayerState.UNKNOWN) {
            _ytPlayer.stopVideo();
        }
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Landscape switches to a full-screen window with no toolbar offset. Any other orientation
        // restores the status-bar margin.
        enableFullScreen(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        showControls();
        // Returning false leaves the event unconsumed. The only effect is to show the controls
        // again and restart their fade timer.
        return false;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN of a key press counts as an action. Repeats and key-up events
        // of the handled media keys are still consumed but do nothing.
        boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                showControls();
                if (_playButton != null) {
                    _playButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown) {
                // Play is ignored while nothing is loaded or while already playing or buffering.
                // It also needs a fresh audio focus grant, which hasAudioFocus requests as a side
                // effect.
                if (_playerState != YTPlayerView.PlayerState.UNKNOWN &&
                        _playerState != YTPlayerView.PlayerState.BUFFERING  &&
                        _playerState != YTPlayerView.PlayerState.PLAYING &&
                        hasAudioFocus()) {
                    _wasPlaying = true;
                    _ytPlayer.playVideo();
                    updatePausePlay();
                    showControls();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown) {
                _wasPlaying = false;
                // Stop is treated the same as pause. The video stays loaded and only the intent to
                // play is cleared.
                pauseVideo();
                updatePausePlay();
                showControls();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys go to the default handling without showing the controls.
            return super.dispatchKeyEvent(event);
        }

        showControls();
        return super.dispatchKeyEvent(event);
    }

    @Override  public void onAudioFocusChange(int focusChange) {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Focus regained only resumes if the user still wanted playback. playVideo is sent
                // only from PAUSED, so other states are left alone.
                if (_wasPlaying) {
                    if (_playerState == YTPlayerView.PlayerState.PAUSED) {
                        _ytPlayer.playVideo();
                    }
                    updatePausePlay();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss also clears the intent to play, so a later focus gain won't
                // resume. The case then falls through into the transient cases and shares their
                // pause logic.
                _wasPlaying = false;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only pause if it's been playing for more than 15 seconds
                if (System.currentTimeMillis() - _playTime > 15000) {
                    pauseVideo();
                    updatePausePlay();
                }
                break;
        }
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
        // A one-hour timeout keeps the controls visible for the whole drag. The progress loop is
        // stopped so it doesn't move the thumb under the finger.
        showControls(3600000);

        _isDragging = true;
        _handler.removeMessages(MessageHandler.TYPE_SHOW_PROGRESS);
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        _isDragging = false;
        if (_lastDuration > 0) {
            int progress = seekBar.getProgress();
            // Maps the 0..1000 thumb position back to player units. For example, with a duration
            // of 240 and progress 500, this gives 240 * 500 / 1000 = 120.
            final int seekPosition = (int)(_lastDuration * progress / 1000L);
            _ytPlayer.seekTo(seekPosition, true);
            showControls();
            // Restarts the progress loop that onStartTrackingTouch stopped.
            _handler.sendEmptyMessage(MessageHandler.TYPE_SHOW_PROGRESS);
        }
    }

    @Override public void onReady(YTPlayerView playerView) {
        Log.d(TAG, "onReady");

        // onReady itself never calls playVideo. When playback should begin, meaning a fresh start
        // or a restart that was playing, a synthetic tap is posted after 10 ms, followed 510 ms
        // later by a seek back to the saved position.
        if ((!_wasRestarted || _wasPlaying) && hasAudioFocus()) {
            _handler.postDelayed(_touchRunnable, 10L);
            if (_lastPosition > 0) {
                final int seekTo = _lastPosition;
                _handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        _ytPlayer.seekTo(seekTo, true);
                        showControls();
                    }
                }, 510);
            }
        }
        // These reset on every ready event, so a saved position is used for one load only. The
        // duration must then be learned again from the next progress callback.
        _wasRestarted = false;
        _lastPosition = 0;
        _lastDuration = 0;
    }

    @Override public void onStateChanged(YTPlayerView playerView, YTPlayerView.PlayerState state) {
        Log.d(TAG, "onStateChanged: " + state.name());

        _playerState = state;
        if (state == YTPlayerView.PlayerState.ENDED) {
            // At the end of a video, auto-play moves to the next index unless this is the last
            // item. Otherwise playback is considered stopped.
            if (_autoPlay && _selectedIndex < _items.size() - 1) {
                selectItem(_selectedIndex + 1);
            } else {
                _wasPlaying = false;
            }
        } else {
            if (state == YTPlayerView.PlayerState.PLAYING
                    || state == YTPlayerView.PlayerState.BUFFERING) {
                _playButton.setSelected(true);
                _playTime = System.currentTimeMillis();
            } else {
                _playButton.setSelected(false);
            }
            // Any state change other than ENDED kicks off the progress loop. The loop only keeps
            // rescheduling itself while the new state is PLAYING or BUFFERING.
            _handler.sendEmptyMessage(MessageHandler.TYPE_SHOW_PROGRESS);
        }
    }

    @Override public void onQualityChanged(YTPlayerView playerView,
                                           YTPlayerView.PlaybackQuality playbackQuality) {
        Log.d(TAG, "onQualityChanged: " + playbackQuality.name());
    }

    @Override public void onError(YTPlayerView playerView, YTPlayerView.PlayerError error) {
        Log.e(TAG, "onError: " + error.name());
    }

    @Override public void onTouch(YTPlayerView playerView) {
        showControls();
    }

    @OnClick(R.id.videoPlayButton) public void onPlayClick() {
        doPauseResume();
        showControls();
    }

    @OnClick(R.id.videoPrevButton) public void onPreviousClick() {
        selectItem(_selectedIndex - 1);
    }

    @OnClick(R.id.videoNextButton) public void onNextClick() {
        selectItem(_selectedIndex + 1);
    }

    @OnClick(R.id.videoAutoPlay) public void onAutoPlayClick() {
        setAutoPlay(!_autoPlay);
        showControls();
    }

    /**
     * Pausing is deferred to the position callback, so _lastPosition is saved before the player is
     * paused.
     */
    private void pauseVideo() {
        if (_playerState == YTPlayerView.PlayerState.PLAYING
                || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            _ytPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                @Override public void onReceiveValue(Integer position) {
                    _lastPosition = position;
                    _ytPlayer.pauseVideo();
                }
            });
        }
    }

    private void doPauseResume() {
        // Clicks and media keys do nothing until the player has reported a state for the current
        // load.
        if (_playerState == YTPlayerView.PlayerState.UNKNOWN) {
            return;
        }

        if (_playerState == YTPlayerView.PlayerState.PLAYING
                || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            _wasPlaying = false;
            _ytPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                @Override public void onReceiveValue(Integer position) {
                    _lastPosition = position;
                    _ytPlayer.pauseVideo();
                }
            });
        } else {
            _wasPlaying = true;
            _ytPlayer.playVideo();
        }
        // Runs right away, from the current _playerState, before the asynchronous pause or play
        // request has produced a new state. onStateChanged corrects the button when the state
        // arrives.
        updatePausePlay();
    }

    private void showControls() {
        showControls(5000);
    }

    /**
     * Timeout is in milliseconds, and 0 means the controls stay up with no fade scheduled. Calling
     * this while the controls are already showing skips the view work but still refreshes the play
     * button and replaces any pending fade, so the timer starts again from now.
     */
    private void showControls(int timeout) {
        if (!_isShowing) {
            setProgress();
            if (_playButton != null) {
                _playButton.requestFocus();
            }

            _headerBackground.setVisibility(View.VISIBLE);
            _controlView.setVisibility(View.VISIBLE);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }

        updatePausePlay();

        _handler.sendEmptyMessage(MessageHandler.TYPE_SHOW_PROGRESS);

        if (timeout != 0) {
            Message msg = _handler.obtainMessage(MessageHandler.TYPE_FADE_OUT);
            // Removing first leaves at most one fade-out pending, whatever the number of calls.
            _handler.removeMessages(MessageHandler.TYPE_FADE_OUT);
            _handler.sendMessageDelayed(msg, timeout);
        }
        _isShowing = true;
    }

    private void hideControls() {
        _headerBackground.setVisibility(View.INVISIBLE);
        _controlView.setVisibility(View.INVISIBLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Stops the progress loop. Its reschedule check also requires _isShowing, so it stays
        // stopped until showControls runs again.
        _handler.removeMessages(MessageHandler.TYPE_SHOW_PROGRESS);
        _isShowing = false;
    }

    private void enableFullScreen(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            updateToolbarMargin(0);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            updateToolbarMargin(getStatusBarHeight());
        }
    }

    /**
     * Always returns 0. The progress loop's delay of 1000 - (0 % 1000) therefore works out to a
     * steady 1000 ms.
     */
    private int setProgress() {
        if (_isDragging) {
            return 0;
        }

        // The player fills element 0 with the duration and element 1 with the position. A null
        // array skips the update, and a zero duration still updates the time labels but not the
        // seek bar.
        _ytPlayer.getDurationAndPosition(new ValueCallback<Integer[]>() {
            @Override public void onReceiveValue(Integer[] durationAndPosition) {
                if (durationAndPosition != null) {
                    int position = durationAndPosition[1];
                    int duration = durationAndPosition[0];
                    if (_seekBar != null && duration > 0) {
                        // Converts to the 0..1000 scale using long arithmetic. For example,
                        // position 90 with duration 360 gives 1000 * 90 / 360 = 250.
                        long progress = 1000L * position / duration;
                        _seekBar.setProgress((int) progress);
                        _lastDuration = duration;
                    }
                    updateTimes(position, duration);
                }
            }
        });
        return 0;
    }

    private void setAutoPlay(boolean autoPlay) {
        // The preference is written only on a real change, but the label is always refreshed.
        if (autoPlay != _autoPlay) {
            _autoPlay = autoPlay;
            setVideoAutoplayEnabled(_preferences, autoPlay);
        }
        _autoPlayButton.setText(autoPlay ? R.string.video_auto_play_on : R.string.video_auto_play_off);
    }

    private void updatePausePlay() {
        if (_playButton == null) {
            return;
        }

        boolean isPlaying = _playerState == YTPlayerView.PlayerState.PLAYING
                || _playerState == YTPlayerView.PlayerState.BUFFERING;
        _playButton.setSelected(isPlaying);
    }

    /**
     * Sends a synthetic tap to the player view at point (1, 1): a down event, then an up event
     * timestamped 100 ms later. Both events are recycled once dispatched.
     */
    private final Runnable _touchRunnable = new Runnable() {
        @Override public void run() {
            Log.d(TAG, "TOUCH");

            long downTime = SystemClock.uptimeMillis();
            long upTime = SystemClock.uptimeMillis() + 100L;
            MotionEvent eventDown = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1.0f, 1.0f, 0);
            MotionEvent eventUp = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, 1.0f, 1.0f, 0);
            _ytPlayer.dispatchTouchEvent(eventDown);
            _ytPlayer.dispatchTouchEvent(eventUp);
            eventDown.recycle();
            eventUp.recycle();
            showControls();
        }
    };

    private void selectItem(int index) {
        int count = _items.size();
        if (count == 0) {
            return;
        } else if (index >= count || index < 0) {
            index = 0;
        }
        _selectedIndex = index;
        _item = _items.get(index);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(_item.getTitle());
        }
        _previousButton.setEnabled(index > 0);
        _nextButton.setEnabled(index < count -1);

        // Stops a playing or buffering video before the new one loads.
        if (_playerState == YTPlayerView.PlayerState.PLAYING
                || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            _ytPlayer.stopVideo();
        }
        // Forces UNKNOWN so that play, pause and media keys are ignored until the new video
        // reports a state.
        _playerState = YTPlayerView.PlayerState.UNKNOWN;
        _ytPlayer.loadVideoWithId(_item.getId(), YT_PLAYER_VARS);
    }

    private void updateTimes(int position, int duration) {
        _time.setText(Formats.formatTime(position));
        // Remaining time is floored at 0. For example, position 130 with duration 120 shows 0
        // instead of a negative time.
        int timeRemaining = Math.max(duration - position, 0);
        _timeRemaining.setText(Formats.formatTime(timeRemaining));
    }

    private boolean hasAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Each call makes a new focus request with this activity as the listener, rather than just
        // checking the current state. Only an outright failure counts as no focus.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    }

    private void finishWithError() {
        Toast.makeText(this, R.string.video_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    private void updateToolbarMargin(int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) _toolbar.getLayoutParams();
        lp.topMargin = margin;
        _toolbar.setLayoutParams(lp);
    }

    private int getStatusBarHeight() {
        // Looked up once and cached. Before KitKat, or when the system dimension isn't found, the
        // cached height is 0.
        if (_statusBarHeight == -1) {
            int result = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
            _statusBarHeight = result;
        }
        return _statusBarHeight;
    }

    /**
     * A static nested class, so queued messages don't hold a strong reference to the activity.
     */
    private static class MessageHandler extends Handler {

        private static final int TYPE_SHOW_PROGRESS = 2;
        private static final int TYPE_FADE_OUT = 1;

        private final WeakReference<VideoActivity> _activity;

        public MessageHandler(VideoActivity activity) {
            _activity = new WeakReference<>(activity);
        }

        @Override public void handleMessage(Message msg) {
            VideoActivity activity = _activity.get();
            if (activity == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case TYPE_FADE_OUT:
                    activity.hideControls();
                    break;

                case TYPE_SHOW_PROGRESS:
                    // Clears any queued duplicate so only one refresh chain runs, even when many
                    // callers send TYPE_SHOW_PROGRESS at once.
                    removeMessages(TYPE_SHOW_PROGRESS);
                    pos = activity.setProgress();
                    // Reschedules only while the controls are visible, no drag is in progress, and
                    // the player is PLAYING or BUFFERING. Otherwise the loop stops until the next
                    // state change or showControls call.
                    if (!activity._isDragging && activity._isShowing
                            && (activity._playerState == YTPlayerView.PlayerState.PLAYING
                                || activity._playerState == YTPlayerView.PlayerState.BUFFERING)) {
                        msg = obtainMessage(TYPE_SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
