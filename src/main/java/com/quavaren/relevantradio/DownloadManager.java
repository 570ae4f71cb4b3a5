package com.quavaren.relevantradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.quavaren.relevantradio.data.Download;
import com.quavaren.relevantradio.data.Episode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 * The downloaded episodes of one space, audio or prayer. Each space keeps its files in its own
 * folder of the app's storage and its records, a Gson list, in its own SharedPreferences. A record
 * is made when its download starts, so running downloads are listed too; a record whose transfer
 * fails or is cancelled goes with it. Not thread-safe: use it on the main thread.
 */
public class DownloadManager {

    private static final String KEY_DOWNLOADS = "downloads";
    /** Dates are kept as epoch milliseconds, which Gson's default date text would lose. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    private final Context _context;
    private final String _space;
    private final SharedPreferences _preferences;
    /** Newest first; the same instances are handed out until a record is removed. */
    private final List<Download> _downloads;
    /** Media links whose transfer was started by this process and has not ended. */
    private final Set<String> _running = new HashSet<>();

    private final BroadcastReceiver _transferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String link = intent.getDataString();
            _running.remove(link);
            if (DownloadService.ACTION_CANCELED.equals(intent.getAction())) {
                Download download = findByLink(link);
                if (download != null) deleteDownload(download.getFilename());
            }
        }
    };

    public DownloadManager(Context context, boolean isPrayer) {
        _context = context.getApplicationContext();
        _space = isPrayer ? "prayer" : "audio";
        _preferences = _context.getSharedPreferences("downloads_" + _space, Context.MODE_PRIVATE);

        List<Download> downloads = GSON.fromJson(_preferences.getString(KEY_DOWNLOADS, "[]"),
                new TypeToken<List<Download>>() {}.getType());
        Collections.sort(downloads);
        _downloads = downloads;

        // Only this space's transfers end in a record here; other links find no record.
        IntentFilter filter = new IntentFilter(DownloadService.ACTION_COMPLETE);
        filter.addAction(DownloadService.ACTION_CANCELED);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        LocalBroadcastManager.getInstance(_context).registerReceiver(_transferReceiver, filter);

        // Drops what a previous process left half done.
        clean();
    }

    /** The record of the episode, finished or still downloading, else null. */
    public Download getDownload(Episode episode) {
        return findByLink(episode.getMediaLink());
    }

    /**
     * Records the episode and starts its download. Returns null if the media link cannot be
     * downloaded (not http or https). An episode that already has a record gets that record.
     */
    public Download newDownload(Episode episode) {
        String link = episode.getMediaLink();
        HttpUrl url = link == null ? null : HttpUrl.parse(link);
        if (url == null) return null;

        Download download = findByLink(link);
        if (download != null) return download;

        // The time keeps names unique; the last path segment keeps the file's extension.
        List<String> segments = url.pathSegments();
        String name = segments.get(segments.size() - 1).replaceAll("[^A-Za-z0-9._-]", "_");
        long now = System.currentTimeMillis();
        String filename = now + "_" + name;
        File file = new File(getDirectory(), filename);

        download = new Download(filename, file.getAbsolutePath(), now, link, episode);
        _downloads.add(0, download);
        save();
        _running.add(link);
        DownloadService.start(_context, link, file.getAbsolutePath());
        return download;
    }

    /** Newest first, running downloads included. */
    public List<Download> getDownloads() {
        return new ArrayList<>(_downloads);
    }

    /**
     * Removes the file and the record, then broadcasts DOWNLOAD_DELETED with the media link. Does
     * nothing if there is no such record.
     */
    public void deleteDownload(String filename) {
        for (Download download : _downloads) {
            if (download.getFilename().equals(filename)) {
                _downloads.remove(download);
                save();
                new File(download.getFilePath()).delete();
                new File(download.getFilePath() + DownloadService.PART_SUFFIX).delete();
                LocalBroadcastManager.getInstance(_context).sendBroadcast(
                        new Intent("com.quavaren.DOWNLOAD_DELETED", Uri.parse(download.getLink())));
                return;
            }
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isStorageAvailable() {
        File directory = getDirectory();
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * Drops records with neither a file nor a running transfer (each with a DOWNLOAD_DELETED
     * broadcast), then files of this space's folder that no record owns.
     */
    public void clean() {
        Set<String> kept = new HashSet<>();
        for (Download download : new ArrayList<>(_downloads)) {
            if (new File(download.getFilePath()).exists() || _running.contains(download.getLink())) {
                kept.add(download.getFilePath());
                kept.add(download.getFilePath() + DownloadService.PART_SUFFIX);
            } else {
                deleteDownload(download.getFilename());
            }
        }

        File[] files = getDirectory().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!kept.contains(file.getAbsolutePath())) file.delete();
        }
    }

    private Download findByLink(String link) {
        for (Download download : _downloads) {
            if (download.getLink().equals(link)) return download;
        }
        return null;
    }

    /** External app storage while it is mounted, else internal, as PrayerRequestFragment does. */
    private File getDirectory() {
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                _context.getExternalFilesDir(null) : null;
        return new File(base != null ? base : _context.getFilesDir(), "downloads/" + _space);
    }

    private void save() {
        _preferences.edit().putString(KEY_DOWNLOADS, GSON.toJson(_downloads)).apply();
    }
}
