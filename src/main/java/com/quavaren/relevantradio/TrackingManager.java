package com.quavaren.relevantradio;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavaren.relevantradio.data.Episode;

/**
 * Remembers where playback of each episode stopped, keyed by its media link.
 */
public class TrackingManager {
	private final SharedPreferences _positions;

	public TrackingManager(Context context) {
		_positions = context.getSharedPreferences("play_positions", Context.MODE_PRIVATE);
	}

	public void setPlayPosition(String mediaLink, long position) {
		_positions.edit().putLong(mediaLink, position).apply();
	}

	/**
	 * The saved position in ms, 0 when none was saved.
	 */
	public long getPlayPosition(Episode episode) {
		return _positions.getLong(episode.getMediaLink(), 0);
	}
}
