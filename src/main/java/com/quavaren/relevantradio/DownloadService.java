package com.quavaren.relevantradio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads episode files over HTTP, each on its own thread, so transfers outlive the screens.
 * DownloadManager starts it with the media link as data and the target path as an extra. A file is
 * written as path + PART_SUFFIX and renamed to path once complete, so a file at path is always whole.
 * Each transfer is reported through local broadcasts carrying the media link as data: STARTED,
 * PROGRESS (percent in EXTRA_PROGRESS), then COMPLETE, or CANCELED when it is cancelled or fails.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    public static final String EXTRA_PATH = "com.quavaren.DOWNLOAD_PATH";
    public static final String EXTRA_PROGRESS = "com.quavaren.DOWNLOAD_PROGRESS";
    public static final String ACTION_STARTED = "com.quavaren.DOWNLOAD_STARTED";
    public static final String ACTION_PROGRESS = "com.quavaren.DOWNLOAD_PROGRESS";
    public static final String ACTION_COMPLETE = "com.quavaren.DOWNLOAD_COMPLETE";
    public static final String ACTION_CANCELED = "com.quavaren.DOWNLOAD_CANCELED";
    public static final String PART_SUFFIX = ".part";

    private final IBinder _binder = new LocalBinder();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient _client = new OkHttpClient();
    /** Running transfers by media link, in start order. Guarded by this. */
    private final Map<String, Transfer> _transfers = new LinkedHashMap<>();
    private int _lastStartId;

    private static class Transfer {
        final Call call;
        volatile int percent;

        Transfer(Call call) {
            this.call = call;
        }
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /** Starts downloading link into path, unless that link is already downloading. */
    static void start(Context context, String link, String path) {
        context.startService(new Intent(context, DownloadService.class).setData(Uri.parse(link)).putExtra(EXTRA_PATH, path));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        _lastStartId = startId;
        if (intent != null && intent.getData() != null) {
            startTransfer(intent.getDataString(), intent.getStringExtra(EXTRA_PATH));
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    public synchronized List<String> getActiveDownloads() {
        return new ArrayList<>(_transfers.keySet());
    }

    /** 0..100; 0 while the size is unknown or the link is not downloading. */
    public synchronized int getPercentForDownload(String link) {
        Transfer transfer = _transfers.get(link);
        return transfer == null ? 0 : transfer.percent;
    }

    /** Stops the transfer, removes its partial file and broadcasts CANCELED. */
    public void cancelDownload(String link) {
        Transfer transfer;
        synchronized (this) {
            transfer = _transfers.remove(link);
        }
        if (transfer == null) return;

        // The transfer's thread sees it is no longer listed, removes the partial file and stays quiet.
        transfer.call.cancel();
        broadcast(ACTION_CANCELED, link, null);
        stopIfIdle();
    }

    private synchronized void startTransfer(final String link, final String path) {
        if (_transfers.containsKey(link)) return;

        final Transfer transfer = new Transfer(_client.newCall(new Request.Builder().url(link).build()));
        _transfers.put(link, transfer);
        broadcast(ACTION_STARTED, link, null);
        new Thread(() -> download(link, path, transfer), TAG).start();
    }

    private void download(String link, String path, Transfer transfer) {
        final File part = new File(path + PART_SUFFIX);
        boolean ok = false;

        try (Response response = transfer.call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());

            long length = body.contentLength();
            long done = 0;
            part.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = length > 0 ? (int) Math.min(100, done * 100 / length) : 0;
                    if (percent != transfer.percent) {
                        transfer.percent = percent;
                        broadcast(ACTION_PROGRESS, link, percent);
                    }
                }
            }
            ok = true;
        } catch (IOException e) {
            Log.w(TAG, "Download failed: " + link, e);
        }

        synchronized (this) {
            if (_transfers.get(link) != transfer) {
                // Cancelled: cancelDownload has already told everyone.
                part.delete();
                return;
            }
            _transfers.remove(link);
            // The rename fails if the record was deleted meanwhile (DownloadManager removes the part file).
            ok = ok && part.renameTo(new File(path));
        }
        if (!ok) part.delete();
        broadcast(ok ? ACTION_COMPLETE : ACTION_CANCELED, link, null);
        stopIfIdle();
    }

    private void stopIfIdle() {
        // Runs on the main thread. stopSelf(startId) keeps the service if a newer start has come.
        _handler.post(() -> {
            synchronized (DownloadService.this) {
                if (_transfers.isEmpty()) stopSelf(_lastStartId);
            }
        });
    }

    private void broadcast(String action, String link, Integer percent) {
        Intent intent = new Intent(action, Uri.parse(link));
        if (percent != null) intent.putExtra(EXTRA_PROGRESS, (int) percent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
