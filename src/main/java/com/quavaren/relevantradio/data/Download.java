/*
 * Holds a downloaded episode's local file path, source link, timestamp and a progress value. It
 * acts as a queue item whose name and image come from its episode. Sorting puts newer downloads
 * first.
 */
package com.quavaren.relevantradio.data;

import android.net.Uri;

import com.quavaren.media.queue.QueueItem;

import java.io.File;
import java.util.Date;

public class Download extends QueueItem implements Comparable<Download> {
	
	/**
	 * Transient, so serialization that honors transient keeps neither progress nor the cached
	 * Date. Progress starts at -1.
	 */
	private transient int _percent = -1;
	private transient Date _dateAsDate;

	private final String _filename;
	private final String _filePath;
	private final long _date;
	private final String _link;
	private final Episode _episode;
	
	public Download(final String filename, final String filePath, final long date, final String link, final Episode episode) {
		_filename = filename;
		_filePath = filePath;
		_date = date;
		_link = link;
		_episode = episode;
	}
	
	public String getFilename() {
		return _filename;
	}
	
	public String getFilePath() {
		return _filePath;
	}
	
	/**
	 * Builds the Date once from the epoch-millisecond field and reuses it on later calls.
	 */
	public Date getDate() {
		if (_dateAsDate == null) {
			_dateAsDate = new Date(_date);
		}
		
		return _dateAsDate;
	}
	
	public String getLink() {
		return _link;
	}
	
	public Episode getEpisode() {
		return _episode;
	}
	
	public int getPercent() {
		return _percent;
	}
	
	public void setPercent(final int percent) {
		_percent = percent;
	}

	@Override
	public String getMediaLink() {
		return _link;
	}

	@Override
	public String getFileUri() {
		return Uri.fromFile(new File(_filePath)).toString();
	}

	@Override
	public String getName() {
		return _episode.getName();
	}

	@Override
	public String getImageLink() {
		return _episode.getImageLink();
	}

	@Override
	public int compareTo(final Download other) {
		// Sorts by date, newest first. With this at 200 and other at 100, the result is -1, so
		// this one sorts first.
		return other._date == _date ? 0 : _date > other._date ? -1 : 1;
	}

}
