/*
 * Runs the blur off the main thread and passes the result to a listener on the main thread,
 * wrapped as a translucent and optionally tinted drawable. The with* setters return the task so
 * calls can be chained. They must be called before execute, because doInBackground reads the
 * fields.
 */
package com.quavaren.relevantradio.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

public class BlurAsyncTask extends AsyncTask<Void, Void, Drawable> {
	
	private final Context _context;
	private final Bitmap _bitmap;
	private final BlurCompleteListener _listener;
	
	/**
	 * -1 means no tint. Any other value is drawn over the blurred image with SRC_ATOP.
	 */
	private int _filterColor = -1;
	/**
	 * Drawable alpha runs from 0 to 255, so 100 is about 39% opaque.
	 */
	private int _alpha = 100;
	private int _radius = 12;
	private int _scale = 2;

	public BlurAsyncTask(final Context context, final Bitmap bitmap, final BlurCompleteListener listener) {
		_context = context;
		_bitmap = bitmap;
		_listener = listener;
	}
	
	public BlurAsyncTask withRadius(final int radius) {
		_radius = radius;
		return this;
	}
	
	public BlurAsyncTask withScale(final int scale) {
		_scale = scale;
		return this;
	}
	
	public BlurAsyncTask withFilterColor(final int filterColor) {
		_filterColor = filterColor;
		return this;
	}

	@Override
	protected Drawable doInBackground(Void... params) {
		Log.w("PodcastActivity", "BlurAsyncTask doInBackground start");
		Bitmap newBitmap = Blur.apply(_context, _bitmap, _radius, _scale);
	    
	    Drawable blurred = new BitmapDrawable(_context.getResources(), newBitmap);
	    blurred.setAlpha(_alpha);
	    if (_filterColor != -1) {
	    	blurred.setColorFilter(_filterColor, PorterDuff.Mode.SRC_ATOP);
	    }
	    Log.w("PodcastActivity", "BlurAsyncTask doInBackground end");
		return blurred;
	}
	
	@Override
	protected void onPostExecute(Drawable result) {
		// A null listener is allowed, and the result is then dropped.
		if (_listener != null) {
			_listener.onBlurComplete(result);
		}
	}
}
