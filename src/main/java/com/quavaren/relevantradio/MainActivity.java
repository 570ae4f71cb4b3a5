/*
 * Runs the home screen and routes navigation. Menu clicks, deep links and back presses put a
 * fragment into the content container or take it out, and showContent keeps the container's
 * visibility matched to whether a fragment is there. Two loaders fetch banner panels and the show
 * schedule; the schedule reloads when the next show starts, and a handler turns both banners while
 * the screen is resumed. Player state comes from the media service's local broadcasts and from its
 * binding, and showPlayer turns it into the _isLive and _isPaused flags that both play buttons
 * read. Playing the live stream goes through the preroll manager, which either plays at once or
 * shows a video whose result returns in onActivityResult.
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
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.media.Song;
import com.quavaren.relevantradio.data.NewsStory;
import com.quavaren.relevantradio.data.Podcast;
import com.quavaren.relevantradio.data.RotatingPanel;
import com.quavaren.relevantradio.data.Show;
import com.quavaren.relevantradio.loader.VolleyLoaderV4;
import com.quavaren.relevantradio.manager.PushManager;
import com.quavaren.relevantradio.preroll.PrerollManager;
import com.quavaren.relevantradio.preroll.PrerollVideoActivity;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Collections;
import java.util.List;

/**
 * The home screen: banners, the show schedule, top stories, the live stream button and search,
 * with the main menu drawer (start) and the prayer menu drawer (end). A menu entry's screen is
 * shown in the content container over the home views. Deep links and push intents arrive here.
 */
public class MainActivity extends AppCompatActivity implements NewsProvider, VolleyProvider {

    /**
     * These action strings must equal the ones the media service broadcasts, because the
     * receiver's filter matches on them exactly.
     */
    private static final String ACTION_BUFFERING = "com.quavaren.media.BUFFERING";
    private static final String ACTION_PLAYING = "com.quavaren.media.PLAYING";
    private static final String ACTION_PAUSED = "com.quavaren.media.PAUSED";
    private static final String ACTION_STOPPED = "com.quavaren.media.STOPPED";
    private static final String ACTION_NEW_SONG = "com.quavaren.media.NEW_SONG";
    /**
     * The loader ids are distinct, so restarting LOADER_SHOWS leaves the banner loader and its
     * data alone.
     */
    private static final int LOADER_PANELS = 0;
    private static final int LOADER_SHOWS = 1;
    private static final int REQUEST_PREROLL = 1;
    /**
     * At most this many stories become pages of the top-stories pager.
     */
    private static final int TOP_STORY_COUNT = 5;
    /**
     * The delay between banner page turns, in milliseconds: 6000 is six seconds.
     */
    private static final long BANNER_INTERVAL = 6000L;

    @BindView(R.id.mainDrawer) DrawerLayout _drawerLayout;
    @BindView(R.id.mainToolbar) Toolbar _toolbar;
    @BindView(R.id.mainMenu) RelativeLayout _mainMenu;
    @BindView(R.id.prayerMenu) RelativeLayout _prayerMenu;
    @BindView(R.id.mainTopBanner) ViewPager _topBanner;
    @BindView(R.id.mainBottomBanner) ViewPager _bottomBanner;
    @BindView(R.id.mainShows) ViewPager _shows;
    @BindView(R.id.mainTopStories) ViewPager _topStories;
    @BindView(R.id.mainPageIndicator) CirclePageIndicator _pageIndicator;
    @BindView(R.id.mainPlayButton) ImageButton _playButton;
    @BindView(R.id.mainMenuPlayerDivider) View _playerDivider;
    @BindView(R.id.mainMenuPlayButton) ImageButton _menuPlayerButton;
    @BindView(R.id.mainMenuPlayerTitle) TextView _playerTitle;
    @BindView(R.id.searchbar) EditText _searchEditText;

    /**
     * Bound to the creating thread's looper, the main thread here. The banner turns and schedule
     * reloads post to it, and onDestroy clears everything pending on it.
     */
    private final Handler _handler = new Handler();
    private RotatingPanelAdapter _topBannerAdapter;
    private RotatingPanelAdapter _bottomBannerAdapter;
    private ShowAdapter _showAdapter;
    private final StoryAdapter _storyAdapter = new StoryAdapter();
    private PrerollManager _prerollManager;
    /**
     * Saved by playVideoWithLinkPreroll and read in onActivityResult once the preroll video
     * returns.
     */
    private String _prerollLink;
    private boolean _prerollRedirect;
    /**
     * True only when bindService succeeded, so onStop unbinds only a connection it holds.
     */
    private boolean _isBound;
    /**
     * Set only in showPlayer; the click handlers read these flags to choose stop, pause, resume or
     * preroll.
     */
    private boolean _isLive;
    private boolean _isPaused;

    /**
     * Reposts itself after each run, so the banners turn every BANNER_INTERVAL from onResume until
     * onPause removes it.
     */
    private final Runnable _bannerRunnable = new Runnable() {
        @Override
        public void run() {
            turnPage(_topBanner);
            turnPage(_bottomBanner);
            _handler.postDelayed(this, BANNER_INTERVAL);
        }
    };

    /**
     * Both banners load the same panel list; each adapter was built with its own category string.
     */
    private final LoaderManager.LoaderCallbacks<List<RotatingPanel>> _panelCallbacks =
            new LoaderManager.LoaderCallbacks<List<RotatingPanel>>() {
        @Override
        public Loader<List<RotatingPanel>> onCreateLoader(int id, Bundle args) {
            return new VolleyLoaderV4<>(MainActivity.this, getRequestQueue(),
                    new RotatingPanel.RotatingPanelRequestFactory(getString(R.string.settings_rotating_panel_feed)));
        }

        @Override
        public void onLoadFinished(Loader<List<RotatingPanel>> loader, List<RotatingPanel> panels) {
            // Both adapters receive the same list instance.
            _topBannerAdapter.setItems(panels);
            _bottomBannerAdapter.setItems(panels);
        }

        @Override
        public void onLoaderReset(Loader<List<RotatingPanel>> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<List<Show>> _showCallbacks =
            new LoaderManager.LoaderCallbacks<List<Show>>() {
        @Override
        public Loader<List<Show>> onCreateLoader(int id, Bundle args) {
            return new VolleyLoaderV4<>(MainActivity.this, getRequestQueue(),
                    new Show.ShowRequestFactory(getString(R.string.settings_schedule_feed)));
        }

        @Override
        public void onLoadFinished(Loader<List<Show>> loader, List<Show> shows) {
            _showAdapter.setItems(shows);
            _shows.setCurrentItem(_showAdapter.getCurrentItem(), false);
            // Reloaded when the next show begins, so the pager moves on to it.
            _handler.removeCallbacks(_showReloadRunnable);
            // A negative delay schedules nothing, so the schedule is not reloaded again on its
            // own.
            long delay = _showAdapter.getNextDelay();
            if (delay >= 0) {
                _handler.postDelayed(_showReloadRunnable, delay);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Show>> loader) {
        }
    };

    /**
     * restartLoader drops the old result and fetches the schedule again. Its onLoadFinished then
     * schedules the following reload, so the chain continues while the feed yields a non-negative
     * delay.
     */
    private final Runnable _showReloadRunnable = () ->
            LoaderManager.getInstance(this).restartLoader(LOADER_SHOWS, null, _showCallbacks);

    private final PrerollManager.PrerollListener _prerollListener = new PrerollManager.PrerollListener() {
        @Override
        public void playNoPreroll() {
            playLiveStream();
        }

        @Override
        public void playVideoWithLinkPreroll(String url, String link, String text, boolean redirect) {
            // Both values wait here until the preroll activity returns its result.
            _prerollLink = link;
            _prerollRedirect = redirect;
            Intent intent = new Intent(MainActivity.this, PrerollVideoActivity.class).setData(Uri.parse(url));
            // The button text extra is added only when the preroll supplies text.
            if (!TextUtils.isEmpty(text)) {
                intent.putExtra("EXTRA_BUTTON_TEXT", text);
            }
            startActivityForResult(intent, REQUEST_PREROLL);
        }
    };

    /**
     * Registered from onStart to onStop, so no broadcasts are seen while stopped. The service
     * binding on the next start brings the player state up to date.
     */
    private final BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a NEW_SONG intent that carries no song, the stream name becomes the title.
            String name = intent.getStringExtra("com.quavaren.media.STREAM_NAME");
            if (ACTION_NEW_SONG.equals(intent.getAction())) {
                Song song = (Song) intent.getSerializableExtra("com.quavaren.media.SONG");
                _playerTitle.setText(song != null ? song.getTitle() : name);
                return;
            }
            // The title is set when a stream starts, so a song shown later stays until the next.
            if (ACTION_BUFFERING.equals(intent.getAction())) {
                _playerTitle.setText(name);
            }
            showPlayer(intent.getAction(), intent.getStringExtra("com.quavaren.media.STREAM_TYPE"));
        }
    };

    private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Shows what the service was already doing before this screen started.
            MediaService mediaService = ((MediaService.LocalBinder) service).getService();
            MediaService.StreamType type = mediaService.getStreamType();
            _playerTitle.setText(mediaService.getStreamName());
            // Paused is checked before playing, and the service's state is mapped onto the same
            // action strings that the broadcasts use. This lets showPlayer handle both sources
            // alike.
            showPlayer(mediaService.isPaused() ? ACTION_PAUSED : mediaService.isPlaying() ? ACTION_PLAYING : ACTION_STOPPED,
                    type == null ? null : type.name());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        setSupportActionBar(_toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar,
                R.string.main_drawer_open, R.string.main_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (drawerView == _mainMenu) {
                    getWeatherFragment().onOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerView == _mainMenu) {
                    getWeatherFragment().onClosed();
                }
            }
        };
        _drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // The end drawer opens from this button, while the start drawer is driven by the toggle.
        findViewById(R.id.mainPrayerMenuButton).setOnClickListener(v -> _drawerLayout.openDrawer(GravityCompat.END));

        // Runs only on first creation, because after recreation the fragment manager restores
        // these fragments and adding them again would make duplicates. commitNow lets
        // getWeatherFragment find the weather fragment straight away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mainMenuWeather, new WeatherFragment())
                    .add(R.id.prayerMenuFeastDay, new FeastDayFragment())
                    .commitNow();
        }

        // All three adapters share the activity's fragment manager.
        _topBannerAdapter = new RotatingPanelAdapter(getSupportFragmentManager(), getString(R.string.main_top_banner_category));
        _topBanner.setAdapter(_topBannerAdapter);
        _bottomBannerAdapter = new RotatingPanelAdapter(getSupportFragmentManager(), getString(R.string.main_bottom_banner_category));
        _bottomBanner.setAdapter(_bottomBannerAdapter);
        _showAdapter = new ShowAdapter(getSupportFragmentManager());
        _shows.setAdapter(_showAdapter);
        _topStories.setAdapter(_storyAdapter);
        // The circle indicator follows the top-stories pager's page count and position.
        _pageIndicator.setViewPager(_topStories);
        // After recreation initLoader reuses an existing loader and delivers its data again
        // instead of fetching anew.
        LoaderManager.getInstance(this).initLoader(LOADER_PANELS, null, _panelCallbacks);
        LoaderManager.getInstance(this).initLoader(LOADER_SHOWS, null, _showCallbacks);

        // The stories cached on the application are shown first, and a fetch runs only when there
        // are none; setStories treats null as an empty list.
        _storyAdapter.setStories(getNewsStories());
        if (getNewsStories() == null) {
            refreshNewsStories();
        }
        _prerollManager = new PrerollManager(this, getRequestQueue(), getString(R.string.settings_preroll_feed));
        // After recreation a restored screen fragment may already be in the container, so its
        // visibility is set here.
        showContent();

        PushManager.onActivityCreated(this);
        // Only on first creation; a recreated activity keeps the same intent, and handling it
        // again would reopen the deep link.
        if (savedInstanceState == null && getIntent().getData() != null) {
            DeepLinkManager.handleUri(this, getIntent().getData());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the newest intent.
        setIntent(intent);
        PushManager.onNewIntent(this, intent);
        if (intent.getData() != null) {
            DeepLinkManager.handleUri(this, intent.getData());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ACTION_BUFFERING);
        filter.addAction(ACTION_PLAYING);
        filter.addAction(ACTION_PAUSED);
        filter.addAction(ACTION_STOPPED);
        filter.addAction(ACTION_NEW_SONG);
        LocalBroadcastManager.getInstance(this).registerReceiver(_playerReceiver, filter);
        // Without BIND_AUTO_CREATE: connected only while something has started the service.
        _isBound = bindService(new Intent(this, MediaService.class), _mediaServiceConnection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The alarm's wake lock is held until its screen is up.
        if (AlarmReceiver.AlarmWakeLock.isAcquired()) {
            AlarmReceiver.AlarmWakeLock.release();
        }
        // A menu still open after a recreation or a pause fills its weather panel as an opening does.
        if (_drawerLayout.isDrawerOpen(_mainMenu)) {
            getWeatherFragment().onOpened();
        }
        _handler.postDelayed(_bannerRunnable, BANNER_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banners stop turning while the screen is not in the foreground.
        _handler.removeCallbacks(_bannerRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the registration made in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_playerReceiver);
        if (_isBound) {
            unbindService(_mediaServiceConnection);
            _isBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending post on this handler, including the banner runnable
        // and the schedule reload.
        _handler.removeCallbacksAndMessages(null);
        _prerollManager.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the preroll request is handled here.
        if (requestCode != REQUEST_PREROLL) {
            return;
        }
        // The preroll's button was pressed: open its link, then play the stream as after any preroll.
        if (resultCode == RESULT_FIRST_USER && !TextUtils.isEmpty(_prerollLink)) {
            if (_prerollRedirect) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_prerollLink)));
            } else {
                openWebPage(_prerollLink);
            }
        }
        // The stream plays whatever the result, including when the preroll was backed out of.
        playLiveStream();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then leaves a shown screen for home, and only then
        // finishes the activity.
        if (_drawerLayout.isDrawerOpen(GravityCompat.START) || _drawerLayout.isDrawerOpen(GravityCompat.END)) {
            _drawerLayout.closeDrawers();
        } else if (getSupportFragmentManager().findFragmentById(R.id.mainContent) != null) {
            showScreen(null, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public RequestQueue getRequestQueue() {
        // The application object has to implement VolleyProvider; the cast throws otherwise.
        return ((VolleyProvider) getApplication()).getRequestQueue();
    }

    @Override
    public ImageLoader getImageLoader() {
        return ((VolleyProvider) getApplication()).getImageLoader();
    }

    @Override
    public List<NewsStory> getNewsStories() {
        // The news list lives on the application, so other activities and later instances of this
        // one share it.
        return ((RelevantRadioApplication) getApplication()).getNewsStories();
    }

    @Override
    public void refreshNewsStories() {
        // On error the old list is set again, so that listeners (NewsFragment's spinner) hear back.
        getRequestQueue().add(new NewsStory.NewsRequestFactory(getString(R.string.settings_news_feed)).newRequest(
                this::setNewsStories, error -> setNewsStories(getNewsStories())));
    }

    @OnClick(R.id.mainPlayButton)
    void onPlayClick() {
        // While the live stream is on, this button stops it. In any other state, including a
        // playing podcast, it starts the preroll path to the live stream.
        if (_isLive) {
            MediaService.stop(this);
        } else {
            _prerollManager.doPreroll(_prerollListener);
        }
    }

    @OnClick(R.id.mainMenuPlayButton)
    void onMenuPlayClick() {
        // Stop applies to the live stream, and pause or resume to other media, following the flags
        // set by showPlayer.
        if (_isLive) {
            MediaService.stop(this);
        } else if (_isPaused) {
            MediaService.resume(this);
        } else {
            MediaService.pause(this);
        }
    }

    @OnClick({R.id.mainMenuHome, R.id.mainMenuGive, R.id.mainMenuPodcasts, R.id.mainMenuDownloads,
            R.id.mainMenuStories, R.id.mainMenuResources, R.id.mainMenuEvents, R.id.mainMenuVideos,
            R.id.mainMenuListen, R.id.mainMenuStations, R.id.mainMenuConnect, R.id.mainMenuAlarm,
            R.id.mainMenuAdvertise, R.id.mainMenuSettings, R.id.mainMenuAmbassadors})
    void onMainMenuItemClick(TextView view) {
        // The drawers close before navigating. Each case either shows a fragment with the clicked
        // item's text as its title or opens a web page in WebActivity; the web page cases leave
        // the current screen as it is.
        _drawerLayout.closeDrawers();
        switch (view.getId()) {
            case R.id.mainMenuHome:
                showScreen(null, null);
                break;
            case R.id.mainMenuGive:
                showScreen(new GiveFragment(), view.getText());
                break;
            case R.id.mainMenuPodcasts:
                showPodcastList(false);
                break;
            case R.id.mainMenuDownloads:
                showScreen(new DownloadsFragment(), view.getText());
                break;
            case R.id.mainMenuStories:
                showScreen(new NewsFragment(), view.getText());
                break;
            case R.id.mainMenuResources:
                showScreen(new FaithFragment(), view.getText());
                break;
            case R.id.mainMenuEvents:
                openWebPage(getString(R.string.settings_events_link));
                break;
            case R.id.mainMenuVideos:
                showScreen(new VideoListFragment(), view.getText());
                break;
            case R.id.mainMenuListen:
                showScreen(new ListenFragment(), view.getText());
                break;
            case R.id.mainMenuStations:
                openWebPage(getString(R.string.settings_listen_stations_link));
                break;
            case R.id.mainMenuConnect:
                showScreen(new ContactFragment(), view.getText());
                break;
            case R.id.mainMenuAlarm:
                showScreen(new AlarmFragment(), view.getText());
                break;
            case R.id.mainMenuAdvertise:
                showScreen(new AdvertiseFragment(), view.getText());
                break;
            case R.id.mainMenuSettings:
                showScreen(new SettingsFragment(), view.getText());
                break;
            case R.id.mainMenuAmbassadors:
                showScreen(new AmbassadorsFragment(), view.getText());
                break;
        }
    }

    @OnClick({R.id.prayerMenuHome, R.id.prayerMenuBasic, R.id.prayerMenuBeforeMass, R.id.prayerMenuAfterMass,
            R.id.prayerMenuDevotions, R.id.prayerMenuLatin, R.id.prayerMenuConfessionHelper, R.id.prayerMenuAudio,
            R.id.prayerMenuDownloads, R.id.prayerMenuMassNear, R.id.prayerMenuMassToday, R.id.prayerMenuReadings,
            R.id.prayerMenuRequest, R.id.prayerMenuCarols})
    void onPrayerMenuItemClick(TextView view) {
        _drawerLayout.closeDrawers();
        // The prayer list cases pass a title resource and an asset file name to
        // PrayerListFragment; the rest mirror the main menu's cases.
        switch (view.getId()) {
            case R.id.prayerMenuHome:
                showScreen(null, null);
                break;
            case R.id.prayerMenuBasic:
                showPrayers(R.string.menu_prayer_basic, "basic_prayers.json");
                break;
            case R.id.prayerMenuBeforeMass:
                showPrayers(R.string.menu_prayer_before_mass, "prayers_before_mass.json");
                break;
            case R.id.prayerMenuAfterMass:
                showPrayers(R.string.menu_prayer_after_mass, "prayers_after_mass.json");
                break;
            case R.id.prayerMenuDevotions:
                showPrayers(R.string.menu_prayer_devotions, "devotions.json");
                break;
            case R.id.prayerMenuLatin:
                showPrayers(R.string.menu_prayer_latin, "latin_prayers.json");
                break;
            case R.id.prayerMenuConfessionHelper:
                showPrayers(R.string.menu_prayer_confession_helper, "confession_helper.json");
                break;
            case R.id.prayerMenuCarols:
                showPrayers(R.string.menu_prayer_carols, "carols.json");
                break;
            case R.id.prayerMenuAudio:
                showPodcastList(true);
                break;
            case R.id.prayerMenuDownloads:
                showScreen(DownloadsFragment.newPrayerModeInstance(), view.getText());
                break;
            case R.id.prayerMenuMassNear:
                openWebPage(getString(R.string.settings_mass_near_link));
                break;
            case R.id.prayerMenuMassToday:
                showScreen(new MassAdorationFragment(), view.getText());
                break;
            case R.id.prayerMenuReadings:
                openWebPage(getString(R.string.settings_readings_link));
                break;
            case R.id.prayerMenuRequest:
                showScreen(new PrayerRequestFragment(), view.getText());
                break;
        }
    }

    @OnClick(R.id.mainShowCurrent)
    void onCurrentShowClick() {
        // Moves the schedule pager to the show the adapter reports as current.
        _shows.setCurrentItem(_showAdapter.getCurrentItem());
    }

    @OnClick(R.id.mainShowNext)
    void onNextShowClick() {
        // Goes one page past the current show; ViewPager clamps an index beyond the last page to
        // the last page.
        _shows.setCurrentItem(_showAdapter.getCurrentItem() + 1);
    }

    @OnClick(R.id.mainMoreNewsButton)
    void onMoreNewsClick() {
        showScreen(new NewsFragment(), getText(R.string.menu_main_stories));
    }

    @OnClick(R.id.searchbar_button)
    void onSearchResults() {
        // Surrounding spaces are trimmed, and a blank query does nothing. Uri.encode escapes the
        // query before it goes into the link format, so "rosary prayer" becomes "rosary%20prayer".
        String query = _searchEditText.getText().toString().trim();
        if (!query.isEmpty()) {
            openWebPage(getString(R.string.settings_search_link_format, Uri.encode(query)));
        }
    }

    /**
     * Opens the podcast of the given feed whose permalink matches; without a match, or when the
     * feed fails, the list screen of that feed opens instead.
     */
    void showPodcastWithPermalink(boolean isPrayer, final String permalink) {
        // Both the success and the error handler fall back to the list screen of the same feed, so
        // a tap always leads somewhere.
        getRequestQueue().add(new Podcast.PodcastListRequest(isPrayer,
                getString(isPrayer ? R.string.settings_audio_prayer_feed : R.string.settings_podcast_feed),
                podcasts -> {
                    for (Podcast podcast : podcasts) {
                        if (permalink.equals(podcast.getPermalink())) {
                            startActivity(PodcastActivity.createIntent(this, podcast));
                            return;
                        }
                    }
                    showPodcastList(isPrayer);
                }, error -> showPodcastList(isPrayer)));
    }

    private void showPodcastList(boolean isPrayer) {
        // The title comes from the menu string that matches the feed: prayer audio or shows.
        showScreen(PodcastListFragment.newInstance(isPrayer), getText(isPrayer ? R.string.menu_prayer_audio : R.string.menu_main_shows));
    }

    private WeatherFragment getWeatherFragment() {
        // Looked up by container id, so it finds the fragment restored after recreation as well as
        // the one added in onCreate.
        return (WeatherFragment) getSupportFragmentManager().findFragmentById(R.id.mainMenuWeather);
    }

    /**
     * The list is stored on the application before the pager is refreshed, so getNewsStories
     * returns it from then on.
     */
    private void setNewsStories(List<NewsStory> stories) {
        ((RelevantRadioApplication) getApplication()).setNewsStories(stories);
        _storyAdapter.setStories(stories);
    }

    private void playLiveStream() {
        // The stream is named after the app, and that name appears as the mini-player's title.
        MediaService.playStream(this, Uri.parse(getString(R.string.settings_stream_link)), getString(R.string.app_name));
    }

    private void openWebPage(String link) {
        // The explicit WebActivity class makes the link open in the app's own web screen rather
        // than any viewer.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link), this, WebActivity.class));
    }

    private void showPrayers(int title, String assetName) {
        showScreen(PrayerListFragment.newInstance(title, assetName), getText(title));
    }

    /**
     * Shows the fragment in the content container over the home views; null goes back home.
     */
    private void showScreen(Fragment fragment, CharSequence title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The current fragment is captured before the transaction so that the home case knows what
        // to remove.
        Fragment current = fragmentManager.findFragmentById(R.id.mainContent);
        if (fragment != null) {
            // A synchronous commit lets showContent see the result right away, and allowing state
            // loss keeps it from throwing when called after state is saved, such as from a network
            // callback or a deep link.
            fragmentManager.beginTransaction().replace(R.id.mainContent, fragment).commitNowAllowingStateLoss();
        } else if (current != null) {
            fragmentManager.beginTransaction().remove(current).commitNowAllowingStateLoss();
        }
        // Home restores the app name as the title; a screen uses the title passed in.
        setTitle(fragment != null ? title : getText(R.string.app_name));
        showContent();
    }

    private void showContent() {
        // The container is shown only when it holds a fragment, so the home views beneath stay
        // visible otherwise.
        boolean hasScreen = getSupportFragmentManager().findFragmentById(R.id.mainContent) != null;
        findViewById(R.id.mainContent).setVisibility(hasScreen ? View.VISIBLE : View.GONE);
    }

    /**
     * Play button: stop while the live stream is on, else play. Mini-player: shown while anything
     * is loaded; stop for the live stream, pause or resume for a podcast.
     */
    private void showPlayer(String action, String streamType) {
        // For example, PAUSED with LIVE_STREAM gives isLoaded true, _isLive true and _isPaused
        // true, so both buttons show stop. PAUSED with another type gives the play icon in the
        // mini-player.
        boolean isLoaded = !ACTION_STOPPED.equals(action);
        _isLive = isLoaded && MediaService.StreamType.LIVE_STREAM.name().equals(streamType);
        _isPaused = ACTION_PAUSED.equals(action);
        _playButton.setImageResource(_isLive ? R.drawable.ic_stop : R.drawable.ic_play);
        _menuPlayerButton.setImageResource(_isLive ? R.drawable.ic_stop :
                _isPaused ? R.drawable.ic_play : R.drawable.ic_mediaservice_action_pause);
        int visibility = isLoaded ? View.VISIBLE : View.GONE;
        _playerDivider.setVisibility(visibility);
        _menuPlayerButton.setVisibility(visibility);
        _playerTitle.setVisibility(visibility);
    }

    private static void turnPage(ViewPager pager) {
        // Wraps to the first page after the last: with 3 pages and the current at 2, the next is
        // (2 + 1) % 3 = 0. An empty adapter leaves the pager as it is.
        int count = pager.getAdapter().getCount();
        if (count > 0) {
            pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
        }
    }

    /**
     * Pages of the first top stories: image and title; a tap opens the story.
     */
    private class StoryAdapter extends PagerAdapter implements View.OnClickListener {
        /**
         * Never null, so getCount works before any stories arrive.
         */
        private List<NewsStory> _stories = Collections.emptyList();

        void setStories(List<NewsStory> stories) {
            // Keeps at most TOP_STORY_COUNT stories as a view of the given list: 8 stories yield
            // indexes 0 to 4, and 3 stories yield all 3.
            _stories = stories == null ? Collections.<NewsStory>emptyList() :
                    stories.subList(0, Math.min(stories.size(), TOP_STORY_COUNT));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return _stories.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            NewsStory story = _stories.get(position);
            View view = getLayoutInflater().inflate(R.layout.main_story_page, container, false);
            ((NetworkImageView) view.findViewById(R.id.mainStoryImage)).setImageUrl(story.getImage(), getImageLoader());
            ((TextView) view.findViewById(R.id.mainStoryTitle)).setText(story.getTitle());
            // The story is stored on the page view so the shared click handler can tell which
            // story was tapped.
            view.setTag(story);
            view.setOnClickListener(this);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so new stories replace
            // the pages already shown.
            return POSITION_NONE;
        }

        @Override
        public void onClick(View view) {
            // Opens the tapped page's story link in WebActivity.
            openWebPage(((NewsStory) view.getTag()).getLink());
        }
    }
}
