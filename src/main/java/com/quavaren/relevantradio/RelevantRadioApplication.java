/*
 * Creates and holds objects shared by the whole process: the Volley request queue and image
 * loader, a loader cache, an audio and a prayer DownloadManager, and in-memory lists of news
 * stories and videos. Each getter creates its object the first time it is called and returns the
 * same object after that. Memory callbacks from the system empty or drop the loader cache and the
 * news list. Setting the news list also sends a local broadcast so that screens can reload it.
 */
package com.quavaren.relevantradio;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.appevents.AppEventsLogger;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.relevantradio.data.NewsStory;
import com.quavaren.relevantradio.data.Video;
import com.quavaren.relevantradio.loader.LoaderCacheHelper;
import com.quavaren.relevantradio.loader.LoaderCacheProvider;
import com.quavaren.relevantradio.manager.PushManager;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;

import java.util.List;

public class RelevantRadioApplication extends MultiDexApplication implements VolleyProvider, MediaCompanionApplication, LoaderCacheProvider {
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    /**
     * Stays null until the first cachePut and is set back to null on low memory; while it is null,
     * cacheGet reports a miss and cacheClean does nothing.
     */
    private LoaderCacheHelper _cacheHelper;
    private DownloadManager _audioDownloadManager;
    private DownloadManager _prayerDownloadManager;
    private List<NewsStory> _newsStories;
    private List<Video> _videos;

    @Override
    public void onCreate() {
        super.onCreate();
        // Activates Facebook app events and sets up push handling once, at process start.
        AppEventsLogger.activateApp(this);
        PushManager.initialize(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The two RUNNING levels empty the cache but keep the helper, COMPLETE drops the helper
        // and the news list through onLowMemory, and any other level changes nothing.
        switch (level){
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                if (_cacheHelper != null) {
                    _cacheHelper.clear();
                }
                break;
            case TRIM_MEMORY_COMPLETE:
                onLowMemory();
                break;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        _cacheHelper = null;
        // getNewsStories returns null until someone sets the list again; the video list is kept.
        _newsStories = null;
    }

    @Override
    public RequestQueue getRequestQueue() {
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
        }

        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            // Calls getRequestQueue, so asking for the image loader first also creates the queue.
            _imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }

        return _imageLoader;
    }

    @Override
    public Intent getMediaCompanionIntent() {
        return new Intent(this, RelevantRadioMediaCompanionService.class);
    }

    @Override
    public <T> T cacheGet(String key, long maxAge) {
        // A missing helper returns null, the same result as a cache miss.
        if (_cacheHelper == null) {
            return null;
        }

        return _cacheHelper.cacheGet(key, maxAge);
    }

    @Override
    public void cachePut(String key, Object data) {
        if (_cacheHelper == null) {
            _cacheHelper = new LoaderCacheHelper();
        }

        _cacheHelper.cachePut(key, data);
    }

    @Override
    public void cacheClean(String key) {
        if (_cacheHelper == null) {
            return;
        }
        _cacheHelper.cacheClean(key);
    }

    public DownloadManager getAudioDownloadManager() {
        if (_audioDownloadManager == null) {
            // The two managers differ only in the boolean passed here.
            _audioDownloadManager = new DownloadManager(this, false);
        }

        return _audioDownloadManager;
    }

    public DownloadManager getPrayerDownloadManager() {
        if (_prayerDownloadManager == null) {
            _prayerDownloadManager = new DownloadManager(this, true);
        }

        return _prayerDownloadManager;
    }

    public List<NewsStory> getNewsStories() {
        return _newsStories;
    }

    public void setNewsStories(List<NewsStory> newsStories) {
        _newsStories = newsStories;

        // Sent on every set, even a null one, and receivers call getNewsStories to read the new
        // list.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.relevantradio.NEWS_UPDATED"));
    }

    public List<Video> getVideos() {
        return _videos;
    }

    public void setVideos(List<Video> videos) {
        // Unlike setNewsStories, this sends no broadcast.
        _videos = videos;
    }
}
