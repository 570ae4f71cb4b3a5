package com.quavaren.media;

import android.net.Uri;
import android.os.Bundle;

/**
 * Lets the app answer the media session's play-from requests. Each method returns true when it
 * handled the request; these defaults handle none.
 */
public class MediaSessionDelegate {

    public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
        return false;
    }

    public boolean onPlayFromSearch(String query, Bundle extras) {
        return false;
    }

    public boolean onPlayFromUri(Uri uri, Bundle extras) {
        return false;
    }
}
