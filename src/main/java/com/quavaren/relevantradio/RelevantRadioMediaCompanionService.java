/*
 * Saves the playback position of the bound media stream every 2 seconds while it plays. Once a
 * service is bound, a local broadcast receiver starts the update loop on PLAYING. It stops the
 * loop on BUFFERING, PAUSED and STOPPED, and a completed STOPPED stores position 0. The receiver,
 * the loop and updatePosition all share _mediaService, which is null before binding and after the
 * service is destroyed.
 */
package com.quavaren.relevantradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.MediaService;
import com.quavaren.media.companion.MediaCompanionService;

public class RelevantRadioMediaCompanionService extends MediaCompanionService {

	private final Handler _handler = new Handler();
	private MediaService _mediaService;
	private TrackingManager _trackingManager;
	private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			switch (action) {
				case "com.quavaren.media.BUFFERING":
				case "com.quavaren.media.PAUSED":
					cancelUpdate();
					break;
				case "com.quavaren.media.STOPPED":
					cancelUpdate();
					// A completed stream has its saved position set back to 0.
					if (intent.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false) && _mediaService != null) {
						_trackingManager.setPlayPosition(_mediaService.getOriginalRemoteStreamUrl(), 0);
					}
					break;
				case "com.quavaren.media.PLAYING":
					updatePosition();
					break;
			}

		}
	};
	private Runnable _updatePositionRunnable = new Runnable() {
		@Override
		public void run() {
			// PLAYING broadcasts can post extra copies of this runnable; clearing them all here
			// leaves only the one updatePosition posts next.
			_handler.removeCallbacks(this);
			updatePosition();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		_trackingManager = new TrackingManager(this);
	}

	@Override
	public void onBoundToMediaService(MediaService service) {
		_mediaService = service;
		registerBroadcastReceiver();
		// Already playing at bind time, so the loop is started here instead of waiting for a
		// PLAYING broadcast.
		if (_mediaService.isPlaying()) {
			scheduleUpdate();
		}
	}

	@Override
	public void onMediaServiceDestroyed(MediaService service) {
		unregisterBroadcastReceiver();
		_mediaService = null;
		cancelUpdate();
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quavaren.media.BUFFERING");
		filter.addAction("com.quavaren.media.PLAYING");
		filter.addAction("com.quavaren.media.PAUSED");
		filter.addAction("com.quavaren.media.STOPPED");
		LocalBroadcastManager.getInstance(this).registerReceiver(_broadcastReceiver, filter);
	}

	private void unregisterBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_broadcastReceiver);
	}

	private void scheduleUpdate() {
		_handler.postDelayed(_updatePositionRunnable, 2000);
	}

	private void cancelUpdate() {
		_handler.removeCallbacks(_updatePositionRunnable);
	}

	private void updatePosition() {
		// Returning here without scheduleUpdate ends the loop until the next PLAYING broadcast or
		// bind.
		if (_mediaService == null || !_mediaService.isPlaying() || _mediaService.isBuffering()) {
			return;
		}
		String url = _mediaService.getOriginalRemoteStreamUrl();
		int position = _mediaService.getCurrentPosition();
		// positions in the first 15 seconds are not saved; within the last 15 seconds the position is reset
		if (position >= 15000) {
			int duration = _mediaService.getDuration();
			// Example: position 20000 of duration 30000 gives 35000 > 30000, so 0 is saved; with
			// duration 0 no end is known and 20000 is saved.
			if (duration != 0 && position + 15000 > duration) {
				_trackingManager.setPlayPosition(url, 0);
			} else {
				_trackingManager.setPlayPosition(url, position);
			}
		}
		scheduleUpdate();
	}
}
