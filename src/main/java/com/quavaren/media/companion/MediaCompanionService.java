package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.MediaService;

/**
 * A service that MediaService binds for its whole life and tells when it is bound and destroyed.
 */
public abstract class MediaCompanionService extends Service {
    private final MediaCompanionBinder _binder = new MediaCompanionBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public abstract void onBoundToMediaService(MediaService service);

    public abstract void onMediaServiceDestroyed(MediaService service);

    public class MediaCompanionBinder extends Binder {
        public MediaCompanionService getCompanionService() {
            return MediaCompanionService.this;
        }
    }
}
