/*
 * Shows either the audio or the prayer downloads in a list, with a player panel below it that
 * plays the selected row. loadDownloads fills the adapter from the DownloadManager and rebuilds
 * the map from each media link to its row. The bound DownloadService and its broadcasts mark rows
 * that are still downloading and keep their progress rings current. The bound MediaService plays a
 * PlayQueue made from the finished rows, and its broadcasts plus a one-second Handler tick drive
 * the play button, seek bar and remaining time. Either service can connect after loadDownloads has
 * run, so each connection callback re-runs the part of the setup that needs it.
 */
package com.quavaren.relevantradio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.quavaren.media.MediaService;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.relevantradio.data.Download;
import com.quavaren.relevantradio.data.Episode;
import com.quavaren.view.ProgressRingController;
import com.talvetix.relevantradio.R;
import com.talvetix.util.Formats;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Lists all downloaded episodes and provides options to (re)play them or delete them.
 */
public class DownloadsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener, View.OnClickListener, ProgressRingController.OnClickListener {

    /**
     * Formats the episode's air date, which is shown only outside prayer mode.
     */
    private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.US);
    /**
     * Formats the date the file was downloaded, shown on every row.
     */
    private static final SimpleDateFormat DOWNLOAD_DATE_FORMAT = new SimpleDateFormat("MM/dd/yy", Locale.US);

    @BindView(R.id.downloadsTitle) TextView _title;
    @BindView(R.id.downloadsList) ListView _list;
    @BindView(R.id.downloadEpisodeTitle) TextView _episodeTitle;
    @BindView(R.id.downloadSeekBar) SeekBar _seekBar;
    @BindView(R.id.downloadRemainingTime) TextView _remainingTime;
    @BindView(R.id.downloadProgress) View _progress;
    @BindView(R.id.downloadPlayButton) ImageButton _playButton;
    @BindView(R.id.downloadAutoplayButton) TextView _autoplayButton;

    /**
     * These two colors become each row's progress ring colors, with the foreground as primary.
     */
    @BindColor(R.color.pageIndicatorNormal) int _backgroundColor;
    @BindColor(R.color.podcastTextColor) int _foregroundColor;

    /**
     * Read once in onAttach; it picks the download manager and the title.
     */
    private boolean _isPrayerMode;
    /**
     * True while the user drags the seek bar, so the timer does not overwrite the thumb during a
     * drag.
     */
    private boolean _isTrackingPosition;
    /**
     * True once the media service has one of these downloads loaded, whether playing or paused. It
     * gates seeking and the skip buttons, and it decides whether Play resumes playback or builds a
     * new queue.
     */
    private boolean _isMediaInitialized;
    /**
     * Set when Play is asked for before the media service has connected. checkMediaStatus consumes
     * it once, after the service arrives.
     */
    private boolean _autoStart;
    /**
     * The last duration read in updateTime, shown as the remaining time when the controls are
     * reset.
     */
    private int _lastDuration = 0;
    /**
     * The saved play position of the selected episode. It is sought to on the next PLAYING
     * broadcast and then set back to zero.
     */
    private int _seekOnPlay = 0;
    /**
     * May point past the end after rows are removed; selectItem then falls back to row 0.
     */
    private int _selectedIndex;
    private Download _selectedDownload;

    private PlayQueue _playQueue;
    private TrackingManager _trackingManager;
    private DownloadAdapter _adapter;
    private MediaService _mediaService;
    private DownloadService _downloadService;
    private DownloadManager _downloadManager;

    /**
     * Rows whose download is still running; they cannot be selected and are left out of the play
     * queue.
     */
    private TreeSet<Integer> _activeDownloadPositions = new TreeSet<>();
    /**
     * Download links from the service and from broadcasts are looked up here. Any link that is not
     * some row's media link gets a null lookup, and its event is ignored.
     */
    private HashMap<String, Integer> _positionsByMediaLink = new HashMap<>();
    /**
     * Holds only the progress rings currently bound by getView, so progress can reach a visible
     * ring without redrawing the whole list.
     */
    private HashMap<String, ProgressRingController> _activeDownloadViews = new HashMap<>();

    private Unbinder _unbinder;
    private LayoutInflater _themeLayoutInflater;

    /**
     * A plain constructor leaves the flag unset, which gives audio mode.
     */
    public static DownloadsFragment newPrayerModeInstance() {
        DownloadsFragment fragment = new DownloadsFragment();
        Bundle arguments = new Bundle(1);
        arguments.putBoolean("com.quavaren.relevantradio.PRAYER_MODE", true);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // With no arguments, or with no flag, the fragment runs in audio mode.
        _isPrayerMode = getArguments() != null && getArguments().getBoolean("com.quavaren.relevantradio.PRAYER_MODE");

        _downloadManager = _isPrayerMode ? ((RelevantRadioApplication)getActivity().getApplication()).getPrayerDownloadManager()
                : ((RelevantRadioApplication)getActivity().getApplication()).getAudioDownloadManager();

        _trackingManager = new TrackingManager(context);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the selected row after recreation; a fresh start selects row 0.
        _selectedIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("com.quavaren.relevantradio.SELECTED_INDEX");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The themed inflater is kept in a field because the adapter inflates its rows with it, so
        // rows can only be drawn after this method has run.
        _themeLayoutInflater = inflater.cloneInContext(new ContextThemeWrapper(getContext(), R.style.PodcastTheme));
        View v = _themeLayoutInflater.inflate(R.layout.fragment_downloads, container, false);
        _unbinder = ButterKnife.bind(this, v);

        _title.setText(_isPrayerMode ? R.string.downloads_prayer : R.string.downloads_audio);

        // The bar works in thousandths of the duration: progress 250 on a 200000 duration means
        // position 50000.
        _seekBar.setMax(1000);
        _seekBar.setOnSeekBarChangeListener(this);

        _adapter = new DownloadAdapter();
        _list.setAdapter(_adapter);
        _list.setOnItemClickListener(this);

        return v;
    }

    @Override public void onStart() {
        super.onStart();

        Context context = getContext();

        Intent media = new Intent(context, MediaService.class);
        // Both services are bound here and unbound in onStop. Their connections arrive later, so
        // loadDownloads below first runs without them.
        MediaService.safeStart(context);
        context.bindService(media, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

        Intent download = new Intent(context, DownloadService.class);
        context.bindService(download, _downloadServiceConnection, Context.BIND_AUTO_CREATE);

        registerReceivers();
        loadDownloads();
    }

    @Override public void onResume() {
        super.onResume();

        // Does nothing until the media service has connected; the connection callback repeats it
        // then.
        checkMediaStatus();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.quavaren.relevantradio.SELECTED_INDEX", _selectedIndex);
    }

    @Override public void onStop() {
        super.onStop();

        Context context = getContext();

        // onStart bound both, whether or not their connections have come yet. The fields are
        // nulled so the player controls see no service.
        context.unbindService(_downloadServiceConnection);
        _downloadService = null;

        context.unbindService(_mediaServiceConnection);
        _mediaService = null;

        // The timer reads the media service, which was just released.
        _handler.removeCallbacks(_playerUpdater);
        unregisterReceivers();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        _unbinder.unbind();
    }

    @Override public void onDestroy() {
        super.onDestroy();

        _downloadManager.clean();
    }

    /**
     * While dragging, only the remaining-time text follows the thumb; the actual seek waits for
     * release. The product is computed as a long because duration is a long. Example: progress 500
     * with duration 600000 gives position 300000.
     */
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && _isTrackingPosition && _mediaService != null) {
            long duration = _mediaService.getDuration();
            int pos = (int)(progress * duration / 1000);
            updateRemainingTime(pos, (int)duration);
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
        _isTrackingPosition = true;
    }

    /**
     * Seeks to the same fraction of the duration as the thumb, then refreshes the time from the
     * service.
     */
    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        _isTrackingPosition = false;

        if (_mediaService != null && _isMediaInitialized) {
            long duration = _mediaService.getDuration();
            long pos = duration * seekBar.getProgress() / 1000;
            _mediaService.seekTo((int)pos);
            updateTime();
        }
    }

    /**
     * Handles the remove buttons of the rows; getView stores each row's position in its button's
     * tag.
     */
    @Override public void onClick(View v) {
        if (v.getTag() instanceof Integer && _adapter != null) {
            Download download = _adapter.getItem((Integer)v.getTag());
            if (download != null) deleteDownload(download);
        }
    }

    /**
     * getView tags only the rings of active rows with their Download, so a tap on an idle ring
     * does nothing.
     */
    @Override public void onClick(ProgressRingController controller) {
        if (controller.getTag() instanceof Download) {
            cancelDownload((Download)controller.getTag());
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row that is still downloading shows a wait alert instead of being played.
        if (_activeDownloadPositions.contains(position)) {
            AlertDialogFragment.newInstance(R.string.download_please_wait, false).show(getChildFragmentManager(), "alert");
        } else {
            selectItem(position, true);
        }
    }

    @OnClick(R.id.downloadAutoplayButton) public void onAutoplayClick() {
        // The button's selected state mirrors the autoplay setting, and checkMediaStatus resyncs
        // it from the service.
        if (_autoplayButton.isSelected()) {
            AnalyticsUtil.logEvent(getContext(), "Download Player", "Set Autoplay OFF");
            MediaService.queueAutoplayOff(getContext());
            _autoplayButton.setSelected(false);
        } else {
            AnalyticsUtil.logEvent(getContext(), "Download Player", "Set Autoplay ON");
            MediaService.queueAutoplayOn(getContext());
            _autoplayButton.setSelected(true);
        }
    }

    @OnClick(R.id.downloadRemoveButton) public void onRemoveClick() {
        if (_selectedDownload != null) deleteDownload(_selectedDownload);
    }

    @OnClick(R.id.downloadPlayButton) public void onPlayClick() {
        // A selected button means playback is running, so it pauses. With nothing loaded yet, it
        // builds a queue and starts at the selected row. Otherwise it resumes the paused media.
        if (_mediaService != null && _adapter != null) {
            if (_playButton.isSelected()) {
                AnalyticsUtil.logEvent(getContext(), "Download Player", "Pause");
                MediaService.pause(getContext());
            } else if (!_isMediaInitialized) {
                AnalyticsUtil.logEvent(getContext(), "Download Player", "Play");
                selectItem(_selectedIndex, true);
            } else {
                AnalyticsUtil.logEvent(getContext(), "Download Player", "Play");
                MediaService.resume(getContext());
            }
        }
    }

    @OnClick(R.id.downloadSkipBackButton) public void onSkipBackClick() {
        if (_mediaService != null && _isMediaInitialized) {
            AnalyticsUtil.logEvent(getContext(), "Download Player", "Jump Back");
            // Jumps back 10000 and stops at 0: a position of 4000 goes to 0.
            int pos = Math.max(_mediaService.getCurrentPosition() - 10000, 0);
            _mediaService.seekTo(pos);
            updateTime(pos);
        }
    }

    @OnClick(R.id.downloadSkipForwardButton) public void onSkipForwardClick() {
        if (_mediaService != null && _isMediaInitialized) {
            AnalyticsUtil.logEvent(getContext(), "Download Player", "Jump Forward");
            // Jumps forward 10000 but stops 500 short of the end: at 55000 of 60000 the result is
            // min(65000, 59500) = 59500.
            int pos = Math.min(_mediaService.getCurrentPosition() + 10000, _mediaService.getDuration() - 500);
            _mediaService.seekTo(pos);
            updateTime(pos);
        }
    }

    private void deleteDownload(Download download) {
        // Only the file is deleted here; the adapter is left alone until onDownloadDeleted reloads
        // it on a DOWNLOAD_DELETED broadcast.
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(download.getName(), getString(R.string.download_delete_confirmation), true);
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                AnalyticsUtil.logEvent(getContext(), "Download Player", "Remove Download");
                _downloadManager.deleteDownload(download.getFilename());
            }

            @Override public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {

            }
        });

        fragment.show(getChildFragmentManager(), "alert");
    }

    private void cancelDownload(Download download) {
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(download.getName(), getString(R.string.download_cancel_confirmation), true);
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                AnalyticsUtil.logEvent(getContext(), "Download Player", "Cancel Download");
                // The service is told to stop only if it is connected, but the partial file is
                // deleted either way.
                if (_downloadService != null) _downloadService.cancelDownload(download.getLink());
                _downloadManager.deleteDownload(download.getFilename());
            }

            @Override public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {

            }
        });

        fragment.show(getChildFragmentManager(), "alert");
    }

    /**
     * The percent is stored on the model as well, so a later redraw of the row shows it. A missing
     * extra arrives here as -1, which getView clamps to 0.
     */
    private void onDownloadProgress(String downloadLink, int percent) {
        Integer position = _positionsByMediaLink.get(downloadLink);
        if (position != null && _adapter != null) {
            _adapter.getItem(position).setPercent(percent);

            ProgressRingController progressRing = _activeDownloadViews.get(downloadLink);
            if (progressRing != null) progressRing.setProgress(percent);
        }
    }

    private void onDownloadComplete(String downloadLink) {
        // The row stays in the list, so its entry in the position map is kept; only its active
        // markers go. The redraw then hides its ring.
        Integer position = _positionsByMediaLink.get(downloadLink);
        if (position != null) {
            _activeDownloadPositions.remove(position);
            _activeDownloadViews.remove(downloadLink);
            if (_adapter != null) _adapter.notifyDataSetChanged();
        }
    }

    private void onDownloadCanceled(String downloadLink) {
        // The mapping is removed first so that the shift loop below does not touch the canceled
        // link.
        Integer position = _positionsByMediaLink.remove(downloadLink);
        if (position != null && _adapter != null) {
            Download download = _adapter.getItem(position);
            _activeDownloadPositions.remove(position);
            _activeDownloadViews.remove(downloadLink);
            _adapter.remove(download);
            // The rows below move up one, and so do their positions.
            for (Map.Entry<String, Integer> entry : _positionsByMediaLink.entrySet()) {
                if (entry.getValue() > position) entry.setValue(entry.getValue() - 1);
            }
            // Rebuilds the active rows from the shifted map, but only when the download service is
            // connected.
            initializeDownloadLists();
            _downloadManager.deleteDownload(download.getFilename());
        }
    }

    private void onDownloadDeleted(String mediaLink) {
        // Deleting the selected download clears the selection and stops playback, if any is
        // running.
        if (_selectedDownload != null && _selectedDownload.getLink().equals(mediaLink)) {
            _selectedDownload = null;

            if (_mediaService != null && _isMediaInitialized) {
                MediaService.stop(getContext());
            }
        }

        loadDownloads();
    }

    /**
     * Rebuilds the position map and moves _selectedIndex to wherever the selected download now
     * sits, so the selection follows it as rows shift. If it is gone, the old index stays and
     * selectItem clamps it.
     */
    private void loadDownloads() {
        _positionsByMediaLink.clear();

        List<Download> downloads = _downloadManager.getDownloads();
        int n = downloads.size();

        for (int i = 0; i < n; ++i) {
            Download download = downloads.get(i);

            _positionsByMediaLink.put(download.getMediaLink(), i);

            if (_selectedDownload != null && download.equals(_selectedDownload)) {
                _selectedIndex = i;
            }
        }

        // Needs the adapter from onCreateView. Callers are onStart and the receivers registered
        // there.
        _adapter.clear();
        _adapter.addAll(downloads);

        initializeDownloadLists();
        selectItem(_selectedIndex, false);
        checkMediaStatus();
    }

    /**
     * A no-op without both the adapter and the download service, which leaves the previous active
     * set in place. Active links that are not in this list are skipped.
     */
    private void initializeDownloadLists() {
        if (_adapter != null && _downloadService != null) {
            List<String> downloadLinks = _downloadService.getActiveDownloads();
            _activeDownloadPositions.clear();

            for (String downloadLink : downloadLinks) {
                Integer position = _positionsByMediaLink.get(downloadLink);
                if (position != null) {
                    _activeDownloadPositions.add(position);

                    Download download = _adapter.getItem(position);

                    if (download != null) {
                        download.setPercent(_downloadService.getPercentForDownload(downloadLink));
                    }
                }
            }

            _adapter.notifyDataSetChanged();
        }
    }

    private void selectItem(int position, boolean playNow) {
        // On an empty list it returns early and leaves the previous selection fields unchanged.
        int count = _adapter == null ? 0 : _adapter.getCount();

        if (count == 0) return;

        // An out-of-range position falls back to the first row: with 3 rows, position 5 becomes 0.
        if (position >= count || position < 0) {
            position = 0;
        }

        _selectedIndex = position;
        _selectedDownload = _adapter.getItem(position);

        // This must run after _selectedDownload is set, because it reads it.
        checkPlayPosition();

        _episodeTitle.setText(_selectedDownload.getName());
        _remainingTime.setText(R.string.podcast_default_time);
        _seekBar.setProgress(0);

        if (playNow) {
            // With no service yet, the start is deferred through _autoStart to checkMediaStatus.
            if (_mediaService == null) {
                _isMediaInitialized = false;
                _autoStart = true;
            } else {
                _autoStart = false;
                _isMediaInitialized = true;
                setPlayQueue(position);
                MediaService.playQueue(getContext());
            }
        }
    }

    /**
     * Rows still downloading are skipped, and each skipped row before the start moves the start
     * back by one. Example: rows 0 to 4, row 1 active, start 3 gives queue [r0, r2, r3, r4] with
     * start 2, which is still r3.
     */
    private void setPlayQueue(int startPosition) {
        int count = _adapter == null ? 0 : _adapter.getCount();
        if (count == 0) return;

        if (_playQueue == null) _playQueue = PlayQueue.getInstance();

        List queue = new ArrayList<>(count);

        // Downloads still in progress are left out, shifting the start position accordingly
        for (int i = 0; i < count; ++i) {
            if (!_activeDownloadPositions.contains(i)) queue.add(_adapter.getItem(i));
            else if (startPosition > 0 && startPosition >= queue.size()) --startPosition;
        }

        // If every row is still downloading, the existing queue is left as it was.
        if (queue.size() > 0) {
            _playQueue.setItems(startPosition, queue);
        }
    }

    private void updateTime() {
        // Skipped while dragging, so the thumb is not pulled back under the user's finger.
        if (!_isTrackingPosition) {
            if (_mediaService != null) {
                updateTime(_mediaService.getCurrentPosition());
            }
        }
    }

    /**
     * Converts the position into thousandths of the duration. The 1000L keeps the product in long
     * range, since large millisecond positions times 1000 overflow an int. Example: 90000 of
     * 360000 gives 250. A duration of zero or less leaves the bar as it is, but it is still stored
     * in _lastDuration.
     */
    private void updateTime(int position) {
        if (_mediaService != null && _seekBar != null) {
            int duration = _mediaService.getDuration();
            _lastDuration = duration;

            if (duration > 0) {
                _seekBar.setProgress((int)(1000L * position / duration));
                updateRemainingTime(position, duration);
            }
        }
    }

    private void updateRemainingTime(int position, int duration) {
        // Clamped so that a position past the end shows zero, not a negative time.
        int remaining = Math.max(duration - position, 0);
        _remainingTime.setText(Formats.formatTime(remaining));
    }

    /**
     * Finds the row whose file URI equals the service's stream URL. If it is playing, that row is
     * selected and shown as playing. If it is paused, the row is selected, the time is refreshed,
     * and a pending autostart resumes it. If it is stopped, a pending autostart starts the queue.
     * Does nothing unless the autoplay button, service and adapter are all present.
     */
    private void checkMediaStatus() {
        if (_autoplayButton != null && _mediaService != null && _adapter != null) {
            _autoplayButton.setSelected(_mediaService.isQueueAutoplay());

            String streamUrl = _mediaService.getOriginalStreamUrl();
            int n = _adapter.getCount();

            for (int i = 0; i < n; ++i) {
                Download download = _adapter.getItem(i);
                if (Uri.fromFile(new File(download.getFilePath())).toString().equals(streamUrl)) {
                    if (_mediaService.isPlaying()) {
                        _autoStart = false;
                        _isMediaInitialized = true;
                        selectItem(i, false);
                        showPlaying(_mediaService.isBuffering());
                    }

                    else {
                        _isMediaInitialized = _mediaService.isPaused();

                        showStopped(false);

                        if (_isMediaInitialized) {
                            selectItem(i, false);
                            updateTime();

                            if (_autoStart) {
                                _autoStart = false;
                                MediaService.resume(getContext());
                            }
                        }

                        else if (_autoStart) {
                            _autoStart = false;
                            selectItem(_selectedIndex, true);
                        }
                    }

                    return;
                }
            }

            // The service holds none of these downloads: a pending autostart starts the queue, and
            // otherwise the controls are reset.
            if (_autoStart) {
                _autoStart = false;
                selectItem(_selectedIndex, true);
            } else {
                _isMediaInitialized = false;
                showStopped(true);
            }
        }
    }

    private void showPlaying(boolean isBuffering) {
        // _playButton is null once the views are unbound, which makes this a no-op.
        if (_playButton != null) {
            _playButton.setSelected(true);

            // While buffering, the spinner shows and the timer is not started; the next PLAYING
            // broadcast starts it.
            if (isBuffering) {
                _progress.setVisibility(View.VISIBLE);
            } else {
                _handler.post(_playerUpdater);
                _progress.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showStopped(boolean reset) {
        // The timer always stops; reset also zeroes the bar and shows the full last duration.
        _handler.removeCallbacks(_playerUpdater);

        if (_playButton != null) {
            _playButton.setSelected(false);
            _progress.setVisibility(View.INVISIBLE);

            if (reset) {
                _seekBar.setProgress(0);
                _remainingTime.setText(Formats.formatTime(_lastDuration));
            }
        }
    }

    private void checkPlayPosition() {
        // Uses 0 when no download is selected.
        _seekOnPlay = _selectedDownload == null ? 0 : (int)_trackingManager.getPlayPosition(_selectedDownload.getEpisode());
    }

    private void registerReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());

        IntentFilter playerFilter = new IntentFilter();
        playerFilter.addAction("com.quavaren.media.BUFFERING");
        playerFilter.addAction("com.quavaren.media.PLAYING");
        playerFilter.addAction("com.quavaren.media.PAUSED");
        playerFilter.addAction("com.quavaren.media.STOPPED");

        broadcastManager.registerReceiver(_playerReceiver, playerFilter);

        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadService.ACTION_STARTED);
        downloadFilter.addAction(DownloadService.ACTION_PROGRESS);
        downloadFilter.addAction(DownloadService.ACTION_COMPLETE);
        downloadFilter.addAction(DownloadService.ACTION_CANCELED);
        downloadFilter.addAction("com.quavaren.DOWNLOAD_DELETED");
        // Because this filter lists data schemes, it only matches broadcasts whose data is an http
        // or https URI. That data is the link the handlers read with getDataString.
        downloadFilter.addDataScheme("http");
        downloadFilter.addDataScheme("https");
        broadcastManager.registerReceiver(_downloadReceiver, downloadFilter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.unregisterReceiver(_playerReceiver);
        broadcastManager.unregisterReceiver(_downloadReceiver);
    }

    private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Syncs the controls with whatever the service is already doing.
            _mediaService = ((MediaService.LocalBinder)service).getService();
            checkMediaStatus();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }
    };

    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder)service).getService();
            // Marks the rows that are still downloading once the service is reachable.
            initializeDownloadLists();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }
    };

    private final BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Without the service or the list, the controls are simply reset.
            if (_mediaService == null || _adapter == null) {
                _isMediaInitialized = false;
                showStopped(true);
                return;
            }

            // If nothing is selected, or the service is playing a different file, checkMediaStatus
            // works out which row, if any, it matches.
            if (_selectedDownload == null) {
                checkMediaStatus();
                return;
            }

            String streamUrl = _mediaService.getOriginalStreamUrl();
            String downloadUri = Uri.fromFile(new File(_selectedDownload.getFilePath())).toString();

            if (!downloadUri.equals(streamUrl)) {
                checkMediaStatus();
                return;
            }

            String action = intent.getAction();

            if ("com.quavaren.media.BUFFERING".equals(action)) {
                _isMediaInitialized = true;
                showPlaying(true);
            }

            else if ("com.quavaren.media.PLAYING".equals(action)) {
                _isMediaInitialized = true;
                showPlaying(false);

                // The saved position is applied on the first PLAYING after selection and then
                // cleared, so later resumes do not jump back to it.
                if (_seekOnPlay != 0) {
                    _mediaService.seekTo(_seekOnPlay);
                    _seekOnPlay = 0;
                }
            }

            else if ("com.quavaren.media.PAUSED".equals(action)) {
                showStopped(false);
            }

            else if ("com.quavaren.media.STOPPED".equals(action)) {
                AnalyticsUtil.logEvent(getContext(), "Download Player", "Play Finished");
                _isMediaInitialized = false;
                showStopped(true);
            }
        }
    };

    private final BroadcastReceiver _downloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case DownloadService.ACTION_STARTED:
                        // A full reload makes the new row appear and be marked as active.
                        loadDownloads();
                        break;

                    case DownloadService.ACTION_PROGRESS:
                        onDownloadProgress(intent.getDataString(), intent.getIntExtra(DownloadService.EXTRA_PROGRESS, -1));
                        break;

                    case DownloadService.ACTION_COMPLETE:
                        onDownloadComplete(intent.getDataString());
                        break;

                    case DownloadService.ACTION_CANCELED:
                        onDownloadCanceled(intent.getDataString());
                        break;

                    case "com.quavaren.DOWNLOAD_DELETED":
                        onDownloadDeleted(intent.getDataString());
                        break;
                }
            }
        }
    };

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment.
     */
    private final Handler _handler = new Handler();
    private final Runnable _playerUpdater = new Runnable() {
        @Override public void run() {
            // A pending copy is removed before reposting, so at most one tick is queued even when
            // showPlaying posts again. Ticks repeat every 1000 ms until showStopped or onStop
            // removes them.
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    /**
     * Lives in its row view's tag, so a recycled view reuses it and binding and listener setup
     * happen only once per view.
     */
    static class DownloadItemHolder {
        @BindView(R.id.downloadItemShowName) TextView showName;
        @BindView(R.id.downloadItemTitle) TextView title;
        @BindView(R.id.downloadItemDate) TextView date;
        @BindView(R.id.downloadItemDownloadDate) TextView downloadDate;
        @BindView(R.id.downloadItemRemoveButton) ImageButton removeButton;
        @BindView(R.id.downloadItemProgressContainer) View downloadProgressContainer;

        public final ProgressRingController downloadProgressController;

        public static DownloadItemHolder get(View v, View.OnClickListener removeListener, ProgressRingController.OnClickListener progressListener,
                                             @ColorInt int primary, @ColorInt int background) {
            Object tag = v.getTag();
            if (tag instanceof DownloadItemHolder) return (DownloadItemHolder)tag;
            return new DownloadItemHolder(v, removeListener, progressListener, primary, background);
        }

        private DownloadItemHolder(View v, View.OnClickListener removeListener, ProgressRingController.OnClickListener progressListener,
                                   @ColorInt int primary, @ColorInt int background) {
            ButterKnife.bind(this, v);
            removeButton.setOnClickListener(removeListener);
            // A focusable button inside a ListView row would take the row's item clicks.
            removeButton.setFocusable(false);
            downloadProgressController = new ProgressRingController(downloadProgressContainer, R.id.downloadItemProgress, R.id.downloadItemProgressLabel, true);
            // A maximum of 100 lets the download percent be passed through unchanged.
            downloadProgressController.setMax(100);
            downloadProgressController.setProgressColors(primary, background);
            downloadProgressController.setOnClickListener(progressListener);

            // Set last, so that get finds this holder the next time the view is reused.
            v.setTag(this);
        }
    }

    private class DownloadAdapter extends ArrayAdapter<Download> {

        public DownloadAdapter() {
            super(DownloadsFragment.this.getContext(), 0);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) convertView = _themeLayoutInflater.inflate(R.layout.download_list_item, parent, false);

            DownloadItemHolder holder = DownloadItemHolder.get(convertView, DownloadsFragment.this, DownloadsFragment.this, _foregroundColor, _backgroundColor);

            Download download = getItem(position);
            Episode episode = download.getEpisode();

            holder.showName.setText(episode.getShowName());
            holder.title.setText(download.getName());
            if (!_isPrayerMode) holder.date.setText(DATE_FORMAT.format(episode.getDate()));
            holder.downloadDate.setText(DOWNLOAD_DATE_FORMAT.format(download.getDate()));
            // onClick(View) reads this tag to find the row to delete.
            holder.removeButton.setTag(position);

            // A recycled view may still be registered for another download's progress
            if (holder.downloadProgressController.getTag() instanceof Download) {
                Download lastDownload = (Download)holder.downloadProgressController.getTag();
                _activeDownloadViews.remove(lastDownload.getMediaLink());
            }

            // Active rows show their ring, clamped at 0 against the -1 default. The ring is
            // registered so onDownloadProgress can update it directly.
            if (_activeDownloadPositions.contains(position)) {
                holder.downloadProgressController.show();
                holder.downloadProgressController.setProgress(Math.max(download.getPercent(), 0));
                holder.downloadProgressController.setTag(download);
                _activeDownloadViews.put(download.getMediaLink(), holder.downloadProgressController);
            } else {
                holder.downloadProgressController.hide();
                // A cleared tag keeps taps from canceling anything and keeps recycling from
                // unregistering another row's ring.
                holder.downloadProgressController.setTag(null);
            }

            return convertView;
        }
    }
}
