/*
 * Shows one podcast's episode list with a player bar and per-row download controls, and drives
 * playback and downloads through two bound services. A loader fetches the episodes through Volley
 * into EpisodeAdapter. onLoadFinished then indexes each row position to its saved Download, and
 * each download's media link back to its row, before reselecting the last index and syncing with
 * the media service. Player state arrives as local broadcasts in _playerReceiver and download
 * state in _downloadReceiver, and both update the shared maps and the selected-episode fields
 * (_selectedIndex, _selectedEpisode, _download). Services are bound and receivers registered in
 * onStart and released in onStop, so the service fields are null outside that window and the code
 * that uses them checks for null first.
 */
package com.quavaren.relevantradio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.SparseArrayCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.compat.HtmlCompat;
import com.quavaren.media.MediaService;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.relevantradio.blur.BlurAsyncTask;
import com.quavaren.relevantradio.blur.BlurCompleteListener;
import com.quavaren.relevantradio.data.Download;
import com.quavaren.relevantradio.data.Episode;
import com.quavaren.relevantradio.data.Podcast;
import com.quavaren.relevantradio.loader.LoaderCacheProvider;
import com.quavaren.relevantradio.loader.VolleyLoader;
import com.quavaren.relevantradio.manager.TextSizeManager;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.NotifyNetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;
import com.talvetix.util.Formats;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class PodcastActivity extends SpanishBaseActivity implements SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener, View.OnClickListener, ProgressRingController.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, NotifyNetworkImageView.NotifyNetworkImageViewListener,
        BlurCompleteListener, LoaderManager.LoaderCallbacks<List<Episode>> {

    private static final String TAG = PodcastActivity.class.getSimpleName();

    /**
     * Episode rows show long, US-English dates whatever the device locale is.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
    /**
     * Maximum description lines per text size step from TextSizeManager: step 1 shows 3 lines,
     * step 2 shows 5 and step 3 shows 8, while any other step reads back as 0 from
     * SparseIntArray.get.
     */
    private static final SparseIntArray MAX_LINES = new SparseIntArray(3);

    static {
        MAX_LINES.put(1, 3);
        MAX_LINES.put(2, 5);
        MAX_LINES.put(3, 8);
    }

    /**
     * Intent extra carrying the Parcelable Podcast; onCreate throws if it is absent.
     */
    private static final String EXTRA_PODCAST = "com.quavaren.relevantradio.PODCAST";
    /**
     * Bundle key under which the selected row index survives the activity being recreated.
     */
    private static final String EXTRA_SELECTED = "com.quavaren.relevantradio.SELECTED_INDEX";

    @BindView(R.id.podcastBackground) NotifyNetworkImageView _background;
    @BindView(R.id.podcastToolbar) Toolbar _toolbar;
    @BindView(R.id.podcastTitle) TextView _title;
    @BindView(R.id.podcastEpisodeRefresh) SwipeRefreshLayout _refresh;
    @BindView(R.id.podcastEpisodeList) ListView _episodeList;
    @BindView(R.id.podcastDownloadContainer) View _downloadButtonContainer;
    @BindView(R.id.podcastEpisodeTitle) TextView _episodeTitle;
    @BindView(R.id.podcastSeekBar) SeekBar _seekBar;
    @BindView(R.id.podcastRemainingTime) TextView _remainingTime;
    @BindView(R.id.podcastProgress) View _progress;
    @BindView(R.id.podcastAutoplayButton) TextView _autoplayButton;
    @BindView(R.id.podcastDownloadButton) TextView _downloadButton;
    @BindView(R.id.podcastPlayButton) ImageButton _playButton;
    @BindView(R.id.podcastDownloadProgressContainer) View _downloadProgressContainer;

    /**
     * Foreground and remainder colours for both the player's progress ring and the per-row rings.
     */
    @BindColor(R.color.podcastTextColor) int _foregroundColor;
    @BindColor(R.color.pageIndicatorNormal) int _backgroundColor;

    private Podcast _podcast;
    /**
     * Set when play was requested before the media service had connected; checkMediaStatus
     * consumes it once and then starts or resumes the selected episode.
     */
    private boolean _autoStart;
    /**
     * True while the service holds a playing, buffering or paused stream of the selected episode.
     * Seeks and skips are ignored while it is false, and the play button then builds a new queue
     * instead of resuming.
     */
    private boolean _isMediaInitialized;
    /**
     * True while the user drags the seek bar, so updateTime leaves the bar alone and the seek is
     * applied only when the bar is released.
     */
    private boolean _isTrackingPosition;
    /**
     * Last duration read from the service; showStopped uses it as the full remaining time when the
     * player is reset.
     */
    private int _lastDuration = 0;
    /**
     * Saved position to jump to when the next PLAYING broadcast for the selected episode arrives;
     * 0 means there is none.
     */
    private int _seekOnPlay = 0;

    /**
     * Links that the download service reports as in progress; initializeDownloadLists replaces the
     * whole set.
     */
    private HashSet<String> _activeDownloads = new HashSet<>(0);
    /**
     * Row positions with a running download, which getView reads to show a progress ring instead
     * of the download button.
     */
    private TreeSet<Integer> _activeDownloadPositions = new TreeSet<>();
    /**
     * Reverse index from a download's media link to its row, so that broadcasts carrying only a
     * link can find the row.
     */
    private HashMap<String, Integer> _positionsByMediaLink = new HashMap<>();
    /**
     * Progress rings currently on screen, keyed by media link; getView adds and drops entries as
     * rows are recycled.
     */
    private HashMap<String, ProgressRingController> _activeDownloadViews = new HashMap<>();
    /**
     * Saved Download per row position, cleared and rebuilt on every load.
     */
    private SparseArrayCompat<Download> _downloadsByPosition = new SparseArrayCompat<>();
    /**
     * Download of the selected episode, or null; it drives the player bar's download button and
     * progress ring.
     */
    private Download _download;
    private Episode _selectedEpisode;
    private int _selectedIndex;

    private DownloadManager _downloadManager;
    private MediaService _mediaService;
    private DownloadService _downloadService;
    private ProgressRingController _downloadProgressController;
    private TrackingManager _trackingManager;
    private PlayQueue _playQueue;
    private EpisodeAdapter _adapter;
    private TextSizeManager textSizeManager;

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    /**
     * Per-feed cache key; onRefresh clears this entry before restarting the loader.
     */
    private String _cacheName;
    private Episode.EpisodeListRequestFactory _requestFactory;

    public static Intent createIntent(Context context, Podcast podcast) {
        return new Intent(context, PodcastActivity.class).putExtra(EXTRA_PODCAST, podcast);
    }

    private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once the media service connects, the player bar is synced with whatever the service
            // already holds.
            _mediaService = ((MediaService.LocalBinder) service).getService();
            checkMediaStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            _mediaService = null;
        }
    };

    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Active downloads and their percents come from this service, so the row state is only
            // filled in once it is bound.
            _downloadService = ((DownloadService.LocalBinder) service).getService();
            initializeDownloadLists();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }
    };

    private final BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to player broadcasts only when the service's stream belongs to the selected
            // episode; anything else just triggers a resync.
            if (_mediaService == null || _adapter == null) {
                // No service or episode list, so show the player as stopped
                _isMediaInitialized = false;
                showStopped(true);
                return;
            }

            if (_selectedEpisode == null) {
                checkMediaStatus();
                return;
            }

            // Compared below against both the file URI of this episode's download and the
            // episode's remote media link, since either one may be playing.
            final String url = _mediaService.getOriginalStreamUrl();
            Download download = _downloadManager.getDownload(_selectedEpisode);

            if ((download == null || !Uri.fromFile(new File(download.getFilePath())).toString().equals(url)) &&
                    !_selectedEpisode.getMediaLink().equals(url)) {
                // Service is playing something other than this programme.
                // Just update the UI to the service state.
                checkMediaStatus();
                return;
            }

            final String action = intent.getAction();

            // BUFFERING shows the spinner; PLAYING hides it and starts the once-a-second time
            // updater through showPlaying.
            if ("com.quavaren.media.BUFFERING".equals(action)) {
                _isMediaInitialized = true;
                showPlaying(true);
            } else if ("com.quavaren.media.PLAYING".equals(action)) {
                _isMediaInitialized = true;
                showPlaying(false);

                // If a saved position is pending, seek there.
                if (_seekOnPlay != 0) {
                    _mediaService.seekTo(_seekOnPlay);
                    _seekOnPlay = 0;
                }

            } else if ("com.quavaren.media.PAUSED".equals(action)) {
                // PAUSED keeps _isMediaInitialized set, so the play button resumes rather than
                // starting again.
                showStopped(false);
            } else if ("com.quavaren.media.STOPPED".equals(action)) {
                // STOPPED resets the bar to zero and marks the media uninitialized, so the next
                // play rebuilds the queue.
                _isMediaInitialized = false;
                showStopped(true);
                AnalyticsUtil.logEvent(PodcastActivity.this, "Audio Player", "Play Finished");
            }
        }
    };

    private final BroadcastReceiver _downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data string handed to each handler is the download's link; the filter in
            // registerReceivers admits only http and https data.
            final String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case DownloadService.ACTION_STARTED:
                    onDownloadStarted(intent.getDataString());
                    break;
                case DownloadService.ACTION_PROGRESS:
                    // Falls back to -1 if the progress extra is missing;
                    // updatePlayerDownloadProgress and getView clamp negative percents to 0 when
                    // they show a ring.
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
    };

    private final Handler _handler = new Handler();
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            // Removing its own pending copy first collapses repeated posts from showPlaying into a
            // single loop.
            _handler.removeCallbacks(this);

            updateTime();

            // Reposts itself every 1000 ms until showStopped or onStop removes it.
            _handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate start");
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the status bar; on KitKat and later the toolbar margin set
        // below pushes the toolbar back under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_podcast);

        ButterKnife.bind(this);

        textSizeManager = new TextSizeManager(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Set the top margin of the toolbar so that it's not under the status bar
            //  This won't work until the layout has been drawn, so add a listener.
            _toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the margin is applied only on the first layout pass.
                    _toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Measure the height of the status bar and apply it to the top margin.
                    int statusBarHeight = getStatusBarHeight();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) _toolbar.getLayoutParams();
                    lp.topMargin = statusBarHeight;
                    _toolbar.setLayoutParams(lp);
                }
            });
        }

        // Add a click area to the toolbar that goes back
        addClickAreaToToolbar();

        setSupportActionBar(_toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The podcast name is shown in _title, so the toolbar's own title is turned off.
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The background image request and the loader below both use this queue and image loader,
        // so Volley is set up first.
        initializeVolley();

        _podcast = getIntent().getParcelableExtra(EXTRA_PODCAST);
        // Nothing else can be built without the podcast: the download manager, the loader's
        // request factory and the cache name all come from it.
        if (_podcast == null) throw new IllegalArgumentException("Missing Data");

        // Use the correct manager for the podcast. Prayer and audio have separate download spaces
        _downloadManager = _podcast.isPrayer() ? ((RelevantRadioApplication) getApplication()).getPrayerDownloadManager() :
                ((RelevantRadioApplication) getApplication()).getAudioDownloadManager();
        _trackingManager = new TrackingManager(this);

        // The restored index is only applied in onLoadFinished once the rows exist; selectItem
        // falls back to row 0 if the new list is shorter.
        _selectedIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt(EXTRA_SELECTED);

        _title.setText(_podcast.getName());

        // The listener is set before the URL so that onBitmapLoaded sees the first bitmap and
        // starts the blur.
        _background.setNotifyNetworkImageViewListener(this);
        _background.setImageUrl(_podcast.getImage(), _imageLoader);

        // The bar counts in thousandths of the duration; for example, progress 250 of a 3,600,000
        // duration is position 900,000.
        _seekBar.setMax(1000);
        _seekBar.setOnSeekBarChangeListener(this);

        _downloadProgressController = new ProgressRingController(_downloadProgressContainer, R.id.podcastDownloadProgress, R.id.podcastDownloadProgressLabel, true);
        // Download progress is shown in percent.
        _downloadProgressController.setMax(100);
        _downloadProgressController.setProgressColors(_foregroundColor, _backgroundColor);
        _downloadProgressController.setOnClickListener(this);

        // Hides the player's download control for podcasts that cannot be downloaded;
        // EpisodeItemHolder hides the row buttons in the same case.
        if (!_podcast.isDownloadable()) {
            _downloadButtonContainer.setVisibility(View.GONE);
        }

        int currentSize = textSizeManager.getCurrentSize();
        float[] textSizes = getTextSizes(currentSize);
        // Text sizes and the line limit come from the stored text size step; doTextSize later
        // moves on to the next step.
        _adapter = new EpisodeAdapter(textSizes[0], textSizes[1], textSizes[2], MAX_LINES.get(currentSize));

        _episodeList.setAdapter(_adapter);
        _episodeList.setOnItemClickListener(this);
        _episodeList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View topChild = _episodeList != null && _episodeList.getChildCount() != 0 ?
                        _episodeList.getChildAt(0) : null;
                // Pull-to-refresh is enabled only at the very top of the list: the first visible
                // row is 0 and its top edge has not scrolled above the list.
                _refresh.setEnabled(firstVisibleItem == 0 && (topChild == null || topChild.getTop() >= 0));
            }
        });

        _requestFactory = new Episode.EpisodeListRequestFactory(_podcast);
        _cacheName = Episode.class.getName() + ":" + _podcast.getLink();

        // Loader id 0; onCreateLoader builds it and onLoadFinished fills the list.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        _refresh.setColorSchemeResources(R.color.colorAccent);
        _refresh.setProgressBackgroundColorSchemeResource(R.color.colorPrimaryDark);
        _refresh.setOnRefreshListener(this);
        // The spinner shows and pulling is disabled until onLoadFinished re-enables pulling and
        // clears the spinner.
        _refresh.setEnabled(false);
        _refresh.setRefreshing(true);
        Log.w(TAG, "onCreate end");
    }

    @Override
    protected void onStart() {
        Log.w(TAG, "onStart start");
        super.onStart();

        Intent intent = new Intent(this, MediaService.class);
        MediaService.safeStart(this);
        // BIND_AUTO_CREATE creates each service if needed; the connection callbacks arrive later,
        // and the service fields stay null until then.
        bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

        bindService(new Intent(this, DownloadService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers live from here until onStop, so broadcasts are only handled while the activity
        // is started.
        registerReceivers();
        Log.w(TAG, "onStart end");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resyncs in case the service changed state while the activity was hidden; it returns
        // early if the service has not connected yet.
        checkMediaStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_SELECTED, _selectedIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStart bound both, whether or not their connections have come yet.
        unbindService(_downloadServiceConnection);
        // Cleared here because onServiceDisconnected is not called for a normal unbind.
        _downloadService = null;

        unbindService(_mediaServiceConnection);
        _mediaService = null;

        // Stops the time updater so it does not keep firing while the activity is stopped.
        _handler.removeCallbacks(_playerUpdater);

        unregisterReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        _downloadManager.clean();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.text_size, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuId = item.getItemId();
        if (menuId == R.id.text_size) {
            // Each tap moves to the next text size step and re-renders the rows.
            doTextSize();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While dragging, only the labels move; for example, progress 500 of a 600,000 duration
        // shows 300,000 remaining. The long cast keeps progress times duration within range.
        if (fromUser && _isTrackingPosition && _mediaService != null) {
            // Just update the times, once released we'll seek there.
            final long duration = _mediaService.getDuration();
            updateRemainingTime((int) (((long) progress) * duration / 1000), (int) duration);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        _isTrackingPosition = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        _isTrackingPosition = false;
        // Nothing is sought if no stream is prepared; the bar then stays where it was dropped
        // until the next update.
        if (_mediaService != null && _isMediaInitialized) {
            final long duration = _mediaService.getDuration();
            // Thousandths back to a position, computed as a long because progress times a long
            // duration can exceed the int range.
            long newPosition = ((long) seekBar.getProgress()) * duration / 1000;
            _mediaService.seekTo((int) newPosition);
            // Redraws at once from the service instead of waiting for the next tick.
            updateTime();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a row selects that episode and plays it.
        selectItem(position, true);
    }

    @Override
    public void onClick(View v) {
        // getView tags the row buttons differently: the download button holds its row position as
        // an Integer and the share button holds the Episode.
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            // A selected download button means the episode is already saved, so the tap offers to
            // delete it instead of starting a download.
            if (v.isSelected()) {
                Download download = _downloadsByPosition.get((Integer) tag);
                if (download != null) {
                    deleteDownload(download);
                }

            } else {
                startDownload((Integer) tag);
            }
        } else if (tag instanceof Episode) {
            shareEpisode((Episode) tag);
        }
    }

    @Override
    public void onClick(ProgressRingController controller) {
        // getView tags row rings with their Download; this class gives the player bar's ring no
        // Download tag, so a tap on it cancels the selected episode's download.
        if (controller.getTag() instanceof Download) {
            cancelDownload((Download) controller.getTag());
        } else if (_download != null) {
            cancelDownload(_download);
        }
    }

    @Override
    public void onRefresh() {
        // Refresh the episode list; the app's cache entry is dropped first so the feed is read again.
        ((LoaderCacheProvider) getApplication()).cacheClean(_cacheName);
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onBitmapLoaded(NotifyNetworkImageView view, Bitmap bitmap) {
        Log.w(TAG, "onBitmapLoaded start " + (bitmap != null ? "not null" : "null"));
        // The loaded bitmap is blurred off the main thread, and the result arrives in
        // onBlurComplete.
        if (bitmap != null) {
            BlurAsyncTask blurTask = new BlurAsyncTask(this, bitmap, this);
            blurTask.withRadius(25);
            blurTask.withScale(4);
            blurTask.withFilterColor(ContextCompat.getColor(this, R.color.podcastBlurOverlay));
            blurTask.execute();
        }
    }

    @Override
    public void onBlurComplete(Drawable drawable) {
        Log.w(TAG, "onBlurComplete start " + (drawable != null ? "not null" : "null"));
        if (_background != null) {
            // The blurred drawable replaces the image the view loaded, and the view is only made
            // visible at this point.
            _background.setImageDrawable(drawable);
            _background.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<List<Episode>> onCreateLoader(int id, Bundle args) {
        // The cache name ties this loader to the cache entry that onRefresh clears.
        return new VolleyLoader<>(this, _requestQueue, _requestFactory, _cacheName, 21600000L);
    }

    @Override
    public void onLoadFinished(Loader<List<Episode>> loader, List<Episode> data) {
        Log.w(TAG, "onLoadFinished start");
        // Both maps are rebuilt from scratch because row positions can change between loads.
        _positionsByMediaLink.clear();
        _downloadsByPosition.clear();
        _adapter.clear();

        Integer index = 0;
        if (data != null) {
            // Daily podcasts show a single row: the episode dated today in the device's calendar,
            // or else the feed's first entry. index stays 0 in this branch, so that row's download
            // is keyed at position 0.
            if (_podcast.isDaily()) {
                Calendar today = Calendar.getInstance();
                int year = today.get(Calendar.YEAR);
                int day = today.get(Calendar.DAY_OF_YEAR);

                Calendar cal = Calendar.getInstance();
                boolean found = false;
                for (Episode episode : data) {
                    cal.setTime(episode.getDate());
                    // Matches on both year and day of year, so an episode from the same day of an
                    // earlier year does not count.
                    if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.DAY_OF_YEAR) == day) {
                        Download download = _downloadManager.getDownload(episode);
                        if (download != null) {
                            _positionsByMediaLink.put(download.getMediaLink(), index);
                            _downloadsByPosition.put(index, download);
                        }
                        _adapter.add(episode);
                        found = true;
                        Log.d(TAG, "Found Item");
                        break;
                    }
                }
                // An empty feed leaves the list empty; selectItem then returns without selecting
                // anything.
                if (!found && data.size() > 0) {
                    Log.d(TAG, "Did Not Find Item");
                    Episode episode = data.get(0);
                    Download download = _downloadManager.getDownload(episode);
                    if (download != null) {
                        _positionsByMediaLink.put(download.getMediaLink(), index);
                        _downloadsByPosition.put(index, download);
                    }
                    _adapter.add(episode);
                }
            } else {
                final int count = data.size();
                // Each row's saved download is indexed both ways before the whole list is added in
                // one call.
                for (index = 0; index < count; ++index) {
                    Episode episode = data.get(index);
                    Download download = _downloadManager.getDownload(episode);
                    if (download != null) {
                        _positionsByMediaLink.put(download.getMediaLink(), index);
                        _downloadsByPosition.put(index, download);
                    }
                }
                _adapter.addAll(data);
            }
        }
        // Marks which of the new rows have running downloads, provided the download service is
        // already bound.
        initializeDownloadLists();

        _refresh.setEnabled(true);
        _refresh.setRefreshing(false);

        // Choose the same episode as before
        selectItem(_selectedIndex, false);
        // Matches the service's current stream against the new rows so the player bar reflects it.
        checkMediaStatus();
        Log.w(TAG, "onLoadFinished end");
    }

    @Override
    public void onLoaderReset(Loader<List<Episode>> loader) {}

    @OnClick(R.id.podcastAutoplayButton)
    public void onAutoplayClick() {
        // The selected state mirrors the service's autoplay setting; the button is flipped at once
        // instead of waiting for the next checkMediaStatus.
        if (_autoplayButton.isSelected()) {
            AnalyticsUtil.logEvent(this, "Audio Player", "Set Autoplay OFF");
            MediaService.queueAutoplayOff(this);
            updateAutoplayButton(false);
        } else {
            AnalyticsUtil.logEvent(this, "Audio Player", "Set Autoplay ON");
            MediaService.queueAutoplayOn(this);
            updateAutoplayButton(true);
        }
    }

    @OnClick(R.id.podcastDownloadButton)
    public void onDownloadClick() {
        // Selected means the selected episode is already downloaded (see updateDownloadButton), so
        // the tap offers removal.
        if (_downloadButton.isSelected()) {
            deleteDownload();
        } else {
            startDownload();
        }
    }

    @OnClick(R.id.podcastPlayButton)
    public void onPlayClick() {
        // There are three cases: if playing, pause; if nothing is prepared, build a new queue from
        // the selected row; otherwise resume the paused stream.
        if (_mediaService != null && _adapter != null) {
            if (_playButton.isSelected()) {
                MediaService.pause(this);
                AnalyticsUtil.logEvent(this, "Audio Player", "Pause");
            } else if (!_isMediaInitialized) {
                selectItem(_selectedIndex, true);
                AnalyticsUtil.logEvent(this, "Audio Player", "Play");
            } else {
                MediaService.resume(this);
                AnalyticsUtil.logEvent(this, "Audio Player", "Play");
            }
        }
    }

    @OnClick(R.id.podcastSkipBackButton)
    public void onSkipBackClick() {
        if (_mediaService != null && _isMediaInitialized) {
            AnalyticsUtil.logEvent(this, "Audio Player", "Jump Back");
            // Jumps back 10,000 with a floor of 0; for example, at 4,000 the target is max(-6,000,
            // 0) = 0.
            int newPosition = Math.max(_mediaService.getCurrentPosition() - 10000, 0);
            _mediaService.seekTo(newPosition);
            updateTime(newPosition);
        }
    }

    @OnClick(R.id.podcastSkipForwardButton)
    public void onSkipForwardClick() {
        if (_mediaService != null && _isMediaInitialized) {
            AnalyticsUtil.logEvent(this, "Audio Player", "Jump Forward");
            int duration = _mediaService.getDuration();
            // Jumps forward 10,000 but stops 500 short of the end; for example, at 595,000 of
            // 600,000 the target is min(605,000, 599,500) = 599,500.
            int newPosition = Math.min(_mediaService.getCurrentPosition() + 10000, duration - 500);
            _mediaService.seekTo(newPosition);
            updateTime(newPosition);
        }
    }

    private void doTextSize() {
        // getNextSize advances the stored step, and the adapter then re-renders every row with the
        // new sizes.
        int currentSize = textSizeManager.getNextSize();
        float[] textSizes = getTextSizes(currentSize);
        if (_adapter != null) {
            _adapter.setSizes(textSizes[0], textSizes[1], textSizes[2], MAX_LINES.get(currentSize));
        }

    }

    /**
     * Returns pixel sizes for the header, description and date in that order; any step other than
     * 2 or 3 gets the normal sizes.
     */
    private float[] getTextSizes(int index) {
        float[] textSizes = new float[3];
        Resources res = getResources();
        switch (index) {
            case 1:
            default:
                textSizes[0] = res.getDimension(R.dimen.podcast_header_normal);
                textSizes[1] = res.getDimension(R.dimen.podcast_description_normal);
                textSizes[2] = res.getDimension(R.dimen.podcast_date_normal);
                break;
            case 2:
                textSizes[0] = res.getDimension(R.dimen.podcast_header_large);
                textSizes[1] = res.getDimension(R.dimen.podcast_description_large);
                textSizes[2] = res.getDimension(R.dimen.podcast_date_large);
                break;
            case 3:
                textSizes[0] = res.getDimension(R.dimen.podcast_header_extra_large);
                textSizes[1] = res.getDimension(R.dimen.podcast_description_extra_large);
                textSizes[2] = res.getDimension(R.dimen.podcast_date_extra_large);
                break;
        }
        return textSizes;
    }

    private void shareEpisode(Episode episode) {
        if (_podcast != null) {
            Log.d("linkPodcast", episode.getAlternateLink());
        }

        // Prayer podcasts use their own share text; both formats take the app name, the episode
        // title and the alternate link.
        String shareString = getString(
                _podcast != null && _podcast.isPrayer() ?
                        R.string.podcast_prayer_share_format : R.string.podcast_audio_share_format,
                getString(R.string.app_name), episode.getTitle(), episode.getAlternateLink());
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from (this);
        builder.setType ("text/plain");
        builder.setText(shareString);
        // Opens the system chooser with the text as plain text.
        builder.startChooser ();
    }

    private void startDownload() {
        // Player-bar download: after the early return it always shows exactly one alert, for no
        // network, no storage, a failure to create the download, or that it will start.
        if (_selectedEpisode == null) return;

        DialogFragment fragment;
        if (!_downloadManager.isNetworkConnected()) {
            fragment = AlertDialogFragment.newInstance(R.string.download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            fragment = AlertDialogFragment.newInstance(R.string.download_storage_unavailable, false);
        } else {
            // The result also becomes the selected episode's download, which onDownloadStarted and
            // onDownloadProgress compare against; null means the manager could not create one.
            _download = _downloadManager.newDownload(_selectedEpisode);
            fragment = _download == null ?
                    AlertDialogFragment.newInstance(R.string.download_could_not_start_download, false) :
                    AlertDialogFragment.newInstance(R.string.download_will_start, false);
        }
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        fragment.show(getSupportFragmentManager(), "alert");
    }

    private void startDownload(Integer index) {
        // Row download: the same checks apply, but on success the new download is indexed under
        // its row so that getView and the progress broadcasts can find it.
        DialogFragment fragment;
        if (!_downloadManager.isNetworkConnected()) {
            fragment = AlertDialogFragment.newInstance(R.string.download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            fragment = AlertDialogFragment.newInstance(R.string.download_storage_unavailable, false);
        } else {
            Episode episode = _adapter.getItem(index);
            Download download = episode != null ? _downloadManager.newDownload(episode) : null;
            if (download == null) {
                fragment = AlertDialogFragment.newInstance(R.string.download_could_not_start_download, false);
            } else {
                AnalyticsUtil.logEvent(this, "Audio Player", "Start Download");
                _positionsByMediaLink.put(download.getMediaLink(), index);
                _downloadsByPosition.put(index, download);
                fragment = AlertDialogFragment.newInstance(R.string.download_will_start, false);
            }
        }
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        fragment.show(getSupportFragmentManager(), "alert");
    }

    private void deleteDownload() {
        if (_download != null) deleteDownload(_download);
    }

    private void deleteDownload(final Download download) {
        // Nothing changes until the user confirms; only the stored file is deleted here, and the
        // maps and buttons are left as they are.
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                download.getName(), getString(R.string.download_delete_confirmation), true);
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                AnalyticsUtil.logEvent(PodcastActivity.this, "Audio Player", "Remove Download");
                _downloadManager.deleteDownload(download.getFilename());
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {}
        });
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        fragment.show(getSupportFragmentManager(), "alert");
    }

    private void cancelDownload(final Download download) {
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                download.getName(), getString(R.string.download_cancel_confirmation), true);
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                AnalyticsUtil.logEvent(PodcastActivity.this, "Audio Player", "Cancel Download");
                // The service may be unbound by now; the stored file is deleted either way.
                if (_downloadService != null) {
                    _downloadService.cancelDownload(download.getLink());
                }
                _downloadManager.deleteDownload(download.getFilename());
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {}
        });
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        fragment.show(getSupportFragmentManager(), "alert");
    }

    private void onDownloadStarted(String link) {
        // _download may be null if the download was started from a row, so it is looked up again
        // for the selected episode.
        if (_download == null && _selectedEpisode != null) {
            _download = _downloadManager.getDownload(_selectedEpisode);
        }
        // If the started download belongs to the selected episode, it is marked active and the
        // player bar switches to its ring.
        if (_download != null && _download.getLink().equals(link)) {
            _activeDownloads.add(_download.getLink());
            updatePlayerDownloadProgress(_download, true);
        }
        // A download not yet indexed is matched by media link against rows that have no download
        // yet, and only the first match is indexed.
        if (!_positionsByMediaLink.containsKey(link) && _adapter != null) {
            int count = _adapter.getCount();
            for (int i = 0; i < count; ++i) {
                if (_downloadsByPosition.get(i) == null) {
                    Episode episode = _adapter.getItem(i);
                    Download download = episode != null ? _downloadManager.getDownload(episode) : null;
                    if (download != null && download.getMediaLink().equals(link)) {
                        _downloadsByPosition.put(i, download);
                        _positionsByMediaLink.put(link, i);
                        break;
                    }
                }
            }
        }
        // Re-reads the service's active list so the row's ring appears.
        initializeDownloadLists();
    }

    private void onDownloadProgress(String link, int progress) {
        // Only the selected episode's download moves the player bar's ring.
        if (_download != null && _download.getLink().equals(link)) {
            _download.setPercent(progress);
            _downloadProgressController.setProgress(progress);
        }

        Integer position = _positionsByMediaLink.get(link);
        if (position != null) {
            // The row's Download keeps the percent too, so getView draws the right value after
            // scrolling.
            _downloadsByPosition.get(position).setPercent(progress);
            // Check to see if the view is visible.
            ProgressRingController controller = _activeDownloadViews.get(link);
            if (controller != null) {
                controller.setProgress(progress);
            }
        }
    }

    private void onDownloadComplete(String link) {
        // Any episode's download, selected or not, is done, so its file plays from now on.
        _activeDownloads.remove(link);
        if (_download == null && _selectedEpisode != null) {
            _download = _downloadManager.getDownload(_selectedEpisode);
        }
        // The player bar drops its ring and shows the remove button, since a download is passed
        // in.
        if (_download != null && _download.getLink().equals(link)) {
            updatePlayerDownloadProgress(_download, false);
        }

        Integer position = _positionsByMediaLink.get(link);
        if (position != null) {
            // The row keeps its Download but leaves the active set, so getView draws a selected
            // download button instead of the ring.
            _activeDownloadPositions.remove(position);
            _activeDownloadViews.remove(link);
            if (_adapter != null) _adapter.notifyDataSetChanged();
        }
    }

    private void onDownloadCanceled(String link) {
        // Unlike completion, cancellation forgets the download entirely and deletes its file.
        _activeDownloads.remove(link);
        if (_download != null && _download.getLink().equals(link)) {
            _download = null;
            updatePlayerDownloadProgress(null, false);
        }

        Integer position = _positionsByMediaLink.remove(link);
        if (position != null) {
            Download download = _downloadsByPosition.get(position);
            _downloadsByPosition.remove(position);
            _activeDownloadPositions.remove(position);
            _activeDownloadViews.remove(link);
            if (download != null) _downloadManager.deleteDownload(download.getFilename());
            if (_adapter != null) _adapter.notifyDataSetChanged();
        }
    }

    private void onDownloadDeleted(String link) {
        if (_download != null && _download.getLink().equals(link)) {
            // Without a bound service the stream cannot be checked, so the player state is reset.
            if (_mediaService == null) {
                _isMediaInitialized = false;
                _download = null;
            } else if (_isMediaInitialized && _mediaService.isPlaying() &&
                    Uri.fromFile(new File(_download.getFilePath())).toString().equals(_mediaService.getOriginalStreamUrl())) {
                // The deleted file is playing: save the position and restart playback of the episode.
                _trackingManager.setPlayPosition(link, _mediaService.getCurrentPosition());
                selectItem(_selectedIndex, true);
            } else {
                // This file was not playing, so the next play builds a new queue.
                _isMediaInitialized = false;
            }
            updatePlayerDownloadProgress(null, false);
        }

        // The row loses its download, and refreshing the lists redraws its button as not
        // downloaded.
        Integer position = _positionsByMediaLink.remove(link);
        if (position != null) {
            _downloadsByPosition.remove(position);
            initializeDownloadLists();
        }
    }

    private void selectItem(int index, boolean play) {
        // Makes a row the selected episode and refreshes the player bar. With play set, it also
        // builds the queue and asks the service to play, or, before the service connects, defers
        // this through _autoStart.
        int count = _adapter == null ? 0 : _adapter.getCount();
        if (count == 0) return;

        // Out-of-range indexes fall back to row 0; for example, a saved index 7 with a five-row
        // list picks row 0.
        if (index >= count || index < 0) index = 0;
        _selectedIndex = index;
        _selectedEpisode = _adapter.getItem(index);
        _download = _selectedEpisode != null ? _downloadManager.getDownload(_selectedEpisode) : null;

        if (_download != null) {
            // A running download shows the ring, and a finished one shows the remove button.
            if (_activeDownloads.contains(_download.getLink())) {
                updatePlayerDownloadProgress(_download, true);
            } else {
                updateDownloadButton(true);
            }
        } else {
            updateDownloadButton(false);
        }

        // Loads any saved position into _seekOnPlay so the PLAYING broadcast seeks there.
        checkPlayPosition();

        _episodeTitle.setText(_selectedEpisode.getTitle());
        // Time and bar restart from zero until the service reports the new stream.
        _remainingTime.setText(R.string.podcast_default_time);
        _seekBar.setProgress(0);

        if (play) {
            if (_mediaService != null) {
                _autoStart = false;
                _isMediaInitialized = true;

                setPlayQueue(index);
                MediaService.playQueue(this);
            } else {
                // checkMediaStatus, run when the service connects, picks this flag up and plays
                // the selected row.
                _autoStart = true;
                _isMediaInitialized = false;
            }
        }
    }

    private void setPlayQueue(int index) {
        // Queues every row and starts at index. A finished download plays from its file, while
        // rows with no download or a download still running stream the episode.
        int count = _adapter == null ? 0 : _adapter.getCount();
        if (count == 0) return;

        if (_playQueue == null) _playQueue = PlayQueue.getInstance();
        List<QueueItem> items = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            Episode episode = _adapter.getItem(i);
            Download download = episode != null ? _downloadManager.getDownload(episode) : null;
            items.add(download == null || _activeDownloads.contains(download.getLink()) ? episode : download);
        }
        _playQueue.setItems(index, items);
    }

    private void updateAutoplayButton(boolean autoplay) {
        _autoplayButton.setSelected(autoplay);
    }

    private void updateDownloadButton(boolean isDownloaded) {
        if (isDownloaded) {
            _downloadButton.setSelected(true);
            _downloadButton.setText(R.string.podcast_remove);
        } else {
            _downloadButton.setSelected(false);
            _downloadButton.setText(R.string.podcast_download);
        }
    }

    private void updatePlayerDownloadProgress(Download download, boolean show) {
        // Showing swaps the player's download button for the ring at the download's percent, with
        // negatives shown as 0; hiding restores the button, selected only when a download is
        // passed.
        if (show) {
            _downloadButton.setVisibility(View.INVISIBLE);
            _downloadProgressController.show();
            _downloadProgressController.setProgress(Math.max(0, download.getPercent()));
        } else {
            _downloadButton.setVisibility(View.VISIBLE);
            updateDownloadButton(download != null);
            _downloadProgressController.hide();
        }
    }

    private void updateTime() {
        // Skipped while the user drags the bar, so the drag is not overwritten.
        if (!_isTrackingPosition && _mediaService != null) {
            updateTime(_mediaService.getCurrentPosition());
        }
    }

    private void updateTime(int position) {
        if (_mediaService != null && _seekBar != null) {
            int duration = _mediaService.getDuration();
            _lastDuration = duration;
            if (duration > 0) {
                // Position in thousandths; for example, 900,000 of 3,600,000 gives 1000 * 900,000
                // / 3,600,000 = 250. Nothing is drawn while the duration is 0 or less, but that
                // value still becomes _lastDuration.
                long progress = 1000 * ((long) position) / duration;
                _seekBar.setProgress((int) progress);
                updateRemainingTime(position, duration);
            }
        }
    }

    private void updateRemainingTime(int position, int duration) {
        // Clamped at 0 so the label does not show negative time.
        _remainingTime.setText(Formats.formatTime(Math.max(duration - position, 0)));
    }

    private void checkMediaStatus() {
        // Syncs the player bar with the service: if the service's stream is one of the rows, that
        // row is selected and shown as playing, buffering or paused. Otherwise a deferred play is
        // started, or the bar is reset.
        if (_autoplayButton == null) return;

        if (_mediaService == null || _adapter == null) return;

        updateAutoplayButton(_mediaService.isQueueAutoplay());

        final String url = _mediaService.getOriginalStreamUrl();

        int count = _adapter.getCount();
        for (int i = 0; i < count; ++i) {
            Episode episode = _adapter.getItem(i);
            if (episode == null) continue;

            Download download = _downloadManager.getDownload(episode);
            // The first row whose download file URI or media link equals the service's stream
            // counts as the one the service holds; later rows are not checked.
            if ((download != null && Uri.fromFile(new File(download.getFilePath())).toString().equals(url)) ||
                    episode.getMediaLink().equals(url)) {

                if (_mediaService.isPlaying()) {
                    _autoStart = false;
                    _isMediaInitialized = true;
                    // Selecting without play, so the running stream is left alone.
                    selectItem(i, false);

                    showPlaying(_mediaService.isBuffering());
                } else {
                    // When not playing, a paused stream still counts as prepared and any other
                    // state does not.
                    _isMediaInitialized = _mediaService.isPaused();
                    showStopped(false);
                    if (_isMediaInitialized) {
                        // This is a select without launching a play.
                        selectItem(i, false);
                        updateTime();

                        // A deferred play request resumes the paused stream instead of restarting
                        // it.
                        if (_autoStart) {
                            _autoStart = false;
                            MediaService.resume(PodcastActivity.this);
                        }
                    } else {
                        if (_autoStart) {
                            _autoStart = false;
                            // A deferred play request starts the selected row, which may differ
                            // from the matched one.
                            selectItem(_selectedIndex, true);
                        }
                    }
                }
                return;
            }
        }

        // Media Service is not playing any episode of this list
        if (_autoStart) {
            _autoStart = false;
            // Starts the selected row once, now that the service is connected.
            selectItem(_selectedIndex, true);
        } else {
            _isMediaInitialized = false;
            showStopped(true);
        }
    }

    private void showPlaying(boolean isBuffering) {
        // Buffering shows the spinner and leaves the time updater as it is; playing starts the
        // updater and hides the spinner.
        if (_playButton != null) {
            _playButton.setSelected(true);

            if (isBuffering) {
                _progress.setVisibility(View.VISIBLE);
            } else {
                _handler.post(_playerUpdater);
                _progress.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showStopped(boolean reset) {
        // The updater is removed even if the views are not available.
        _handler.removeCallbacks(_playerUpdater);

        if (_playButton != null) {
            _playButton.setSelected(false);
            _progress.setVisibility(View.INVISIBLE);

            if (reset) {
                _seekBar.setProgress(0);
                // After a reset the label shows the full length of the last stream read, or 0 if
                // no duration has been read yet.
                _remainingTime.setText(Formats.formatTime(_lastDuration));
            }
        }
    }

    private void checkPlayPosition() {
        // Reads the tracked position for the selected episode as an int; it is 0 when nothing is
        // selected.
        _seekOnPlay = _selectedEpisode == null ? 0 : (int) _trackingManager.getPlayPosition(_selectedEpisode);
    }

    private void initializeDownloadLists() {
        // Needs both the rows and the bound download service; until both exist it does nothing,
        // and the later call from the connection or from onLoadFinished fills the lists in.
        if (_adapter == null || _downloadService == null) return;

        List<String> activeDownloads = _downloadService.getActiveDownloads();
        // The set is replaced rather than merged, so downloads no longer in the service's list
        // drop out.
        _activeDownloads = new HashSet<>(activeDownloads);
        _activeDownloadPositions.clear();
        Integer index;
        for (String link : activeDownloads) {
            index = _positionsByMediaLink.get(link);
            if (index != null) {
                _activeDownloadPositions.add(index);
                Download download = _downloadsByPosition.get(index);
                // Rows with a running download get the service's current percent, so a ring drawn
                // later starts at the right value.
                if (download != null) download.setPercent(_downloadService.getPercentForDownload(link));
            }
        }
        _adapter.notifyDataSetChanged();
    }

    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        IntentFilter playerFilter = new IntentFilter();
        playerFilter.addAction("com.quavaren.media.BUFFERING");
        playerFilter.addAction("com.quavaren.media.PLAYING");
        playerFilter.addAction("com.quavaren.media.PAUSED");
        playerFilter.addAction("com.quavaren.media.STOPPED");
        lbm.registerReceiver(_playerReceiver, playerFilter);

        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadService.ACTION_STARTED);
        downloadFilter.addAction(DownloadService.ACTION_PROGRESS);
        downloadFilter.addAction(DownloadService.ACTION_COMPLETE);
        downloadFilter.addAction(DownloadService.ACTION_CANCELED);
        downloadFilter.addAction("com.quavaren.DOWNLOAD_DELETED");
        // These schemes restrict the download filter to intents whose data is an http or https
        // URI; the player filter has no data entries, so it only matches intents without data.
        downloadFilter.addDataScheme("http");
        downloadFilter.addDataScheme("https");
        lbm.registerReceiver(_downloadReceiver, downloadFilter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(_playerReceiver);
        lbm.unregisterReceiver(_downloadReceiver);
    }

    private void initializeVolley() {
        // Both come from the application and are fetched only once per activity.
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }
        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }

    private void addClickAreaToToolbar() {
        // Adds an otherwise empty view, centred and as tall as the toolbar, that goes back when
        // tapped and uses the theme's selectable background for touch feedback.
        final TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true);

        final View clickView = new View(this);
        clickView.setBackgroundResource(value.resourceId);
        clickView.setOnClickListener(v -> onBackPressed());

        final int width = getResources().getDimensionPixelSize(R.dimen.toolbar_click_width);
        final Toolbar.LayoutParams lp = new Toolbar.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        _toolbar.addView(clickView, lp);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar height by name, and returns 0 if the platform has no
        // such resource.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Row view holder kept in the row view's tag, so a recycled row reuses its bound views and its
     * progress ring.
     */
    static class EpisodeItemHolder {
        @BindView(R.id.episodeTitle) TextView title;
        @BindView(R.id.episodeDescription) TextView description;
        @BindView(R.id.episodeDate) TextView date;
        @BindView(R.id.episodeShareButton) ImageButton shareButton;
        @BindView(R.id.episodeDownloadButton) ImageButton downloadButton;
        @BindView(R.id.episodeDownloadProgressContainer) View downloadProgressContainer;

        final ProgressRingController downloadProgressController;

        public static EpisodeItemHolder get(View view, View.OnClickListener onClickListener,
                                     ProgressRingController.OnClickListener downloadClickListener,
                                     int foregroundColor, int remainderColor,
                                     boolean isDownloadable, boolean isSharable) {
            Object tag = view.getTag();
            // Reuses the holder already stored in the view's tag; otherwise the constructor binds
            // a new one and stores it.
            return tag instanceof EpisodeItemHolder ? (EpisodeItemHolder) tag :
                    new EpisodeItemHolder(view, onClickListener, downloadClickListener,
                            foregroundColor, remainderColor, isDownloadable, isSharable);
        }

        private EpisodeItemHolder(View convertView, View.OnClickListener onClickListener,
                                  ProgressRingController.OnClickListener downloadClickListener,
                                  int foregroundColor, int remainderColor,
                                  boolean isDownloadable, boolean isSharable) {

            ButterKnife.bind(this, convertView);

            if (isSharable) {
                shareButton.setOnClickListener(onClickListener);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }
            // The buttons are made unfocusable so the ListView still delivers row taps to
            // onItemClick.
            shareButton.setFocusable(false);

            if (isDownloadable) {

                downloadButton.setOnClickListener(onClickListener);
            } else {
                downloadButton.setVisibility(View.INVISIBLE);
            }
            downloadButton.setFocusable(false);

            // Each row has its own ring; getView tags it with the row's Download and
            // onClick(ProgressRingController) reads that tag.
            downloadProgressController = new ProgressRingController(downloadProgressContainer,
                    R.id.episodeDownloadProgress, R.id.episodeDownloadProgressLabel, true);
            downloadProgressController.setMax(100);
            downloadProgressController.setProgressColors(foregroundColor, remainderColor);
            downloadProgressController.setOnClickListener(downloadClickListener);

            // Storing the holder in the tag is what lets get reuse it for this view.
            convertView.setTag(this);
        }
    }

    /**
     * Builds rows from the activity's shared download maps and fields; setSizes changes the text
     * sizes and line limit and re-renders every row.
     */
    private class EpisodeAdapter extends ArrayAdapter<Episode> {

        private final LayoutInflater _layoutInflater;
        private float headerSize;
        private float descriptionSize;
        private float dateSize;
        private int maxLines;


        EpisodeAdapter(float headerSize, float descriptionSize, float dateSize, int maxLines) {
            // Resource id 0 because getView inflates its own layout.
            super(PodcastActivity.this, 0);
            _layoutInflater = LayoutInflater.from(PodcastActivity.this);
            this.headerSize = headerSize;
            this.descriptionSize = descriptionSize;
            this.dateSize = dateSize;
            this.maxLines = maxLines;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _layoutInflater.inflate(R.layout.episode_list_item, parent, false);
            }

            // The activity handles both button clicks and ring clicks for every row.
            EpisodeItemHolder holder = EpisodeItemHolder.get(convertView, PodcastActivity.this,
                    PodcastActivity.this, _foregroundColor, _backgroundColor,
                    _podcast.isDownloadable(), _podcast.isSharable());
            Episode episode = getItem(position);
            // A null episode leaves the recycled row as it was.
            if (episode == null) return convertView;

            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);
            holder.title.setText(episode.getTitle());

            // Remove any images embedded in the description.
            Spannable description = RichTextUtils.removeAll(HtmlCompat.fromHtml(episode.getDescription()), ImageSpan.class);
            holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize);
            holder.description.setMaxLines(maxLines);
            holder.description.setText(description);

            // Prayer podcasts show no date.
            if (!_podcast.isPrayer()) {
                holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSize);
                holder.date.setText(DATE_FORMAT.format(episode.getDate()));
            }

            // The share button carries the Episode that onClick shares.
            holder.shareButton.setTag(episode);
            if (_podcast.isDownloadable()) {
                // The download button carries its row position, which onClick uses to start or
                // delete that row's download.
                holder.downloadButton.setTag(position);

                // Make sure we don't have an old link
                if (holder.downloadProgressController.getTag() instanceof Download) {
                    Download oldDownload = (Download) holder.downloadProgressController.getTag();
                    // A recycled ring may still be registered under another row's download;
                    // dropping it stops progress updates from drawing on the wrong row.
                    _activeDownloadViews.remove(oldDownload.getMediaLink());
                }

                Download download = _downloadsByPosition.get(position);
                holder.downloadButton.setSelected(download != null);
                // A ring is shown only for a row that is in the active set and has a Download.
                if (_activeDownloadPositions.contains(position) && download != null) {
                    holder.downloadButton.setVisibility(View.INVISIBLE);
                    holder.downloadProgressController.show();
                    holder.downloadProgressController.setProgress(Math.max(download.getPercent(), 0));
                    holder.downloadProgressController.setTag(download);

                    // Track the view by media link for progress updates
                    _activeDownloadViews.put(download.getMediaLink(), holder.downloadProgressController);
                } else {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.downloadProgressController.hide();
                    holder.downloadProgressController.setTag(null);
                }
            }

            return convertView;
        }

        void setSizes(float headerSize, float descriptionSize, float dateSize, int maxLines) {
            this.headerSize = headerSize;
            this.descriptionSize = descriptionSize;
            this.dateSize = dateSize;
            this.maxLines = maxLines;
            // Every row is redrawn with the new sizes.
            notifyDataSetChanged();
        }
    }
}
