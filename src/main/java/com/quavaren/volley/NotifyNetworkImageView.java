/*
 * Extends Volley's NetworkImageView with a single listener that hears about every bitmap set on
 * the view.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that tells its listener when a bitmap is set.
 */
public class NotifyNetworkImageView extends NetworkImageView {

    public interface NotifyNetworkImageViewListener {
        void onBitmapLoaded(NotifyNetworkImageView view, Bitmap bitmap);
    }

    private NotifyNetworkImageViewListener _listener;

    public NotifyNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotifyNetworkImageViewListener(NotifyNetworkImageViewListener listener) {
        _listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The listener runs after the view already holds the bitmap, and gets the same bitmap that
        // was passed in, null included.
        super.setImageBitmap(bm);
        if (_listener != null) {
            _listener.onBitmapLoaded(this, bm);
        }
    }
}
