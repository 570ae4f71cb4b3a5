/*
 * Passes the key event of each ACTION_MEDIA_BUTTON broadcast to the MediaService last given to
 * setMediaService. The service is held weakly, so the receiver never keeps a finished service
 * alive.
 */
package com.quavaren.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/**
 * Hands media button presses to the running MediaService. Presses while no service runs are
 * ignored.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    /**
     * Empty at start, so presses that come before any registration are dropped.
     */
    private static WeakReference<MediaService> __mediaService = new WeakReference<>(null);

    public static void setMediaService(MediaService service) {
        __mediaService = new WeakReference<>(service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MediaService service = __mediaService.get();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && service != null) {
            service.handleMediaKey((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }
    }
}
