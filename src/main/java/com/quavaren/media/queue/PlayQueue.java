/*
 * Process-wide queue of QueueItems with a current position, created lazily through double-checked
 * locking; every read and move synchronizes on the instance. setItems replaces the list with a
 * copy and a start index. Before the first call the position is -1, so current returns null and
 * both hasNext and hasPrevious return false.
 */
package com.quavaren.media.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PlayQueue {
	private static volatile PlayQueue __instance;

	private List<QueueItem> _items;
	private int _position = -1;

	private PlayQueue() { }

	public static PlayQueue getInstance() {
		if (__instance == null) {
			synchronized (PlayQueue.class) {
				if (__instance == null) {
					__instance = new PlayQueue();
				}
			}
		}

		return __instance;
	}

	public void setItems(int start, @NonNull List<QueueItem> items) {
		// An empty list always throws here, since no start satisfies 0 <= start < 0.
		if (start < 0 || start >= items.size()) {
			throw new IllegalArgumentException("Invalid start position");
		}
		synchronized (this) {
			_items = new ArrayList<>(items);
			_position = start;
		}
	}

	public int getPosition() {
		synchronized (this) {
			return _position;
		}
	}

	public boolean hasNext() {
		synchronized (this) {
			return _items != null && _position < _items.size() - 1;
		}
	}

	public boolean hasPrevious() {
		synchronized (this) {
			return _items != null && _items.size() > 0 && _position > 0;
		}
	}

	public boolean moveToNext() {
		synchronized (this) {
			if (_items != null && _position < _items.size() - 1) {
				_position++;
				return true;
			}

			return false;
		}
	}

	public boolean moveToPrevious() {
		synchronized (this) {
			if (_items != null && _items.size() > 0 && _position > 0) {
				_position--;
				return true;
			}

			return false;
		}
	}

	@Nullable
	public QueueItem current() {
		synchronized (this) {
			if (_items != null && _position >= 0 && _position < _items.size()) {
				return _items.get(_position);
			}

			return null;
		}
	}
}
