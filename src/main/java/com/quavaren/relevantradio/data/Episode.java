/*
 * Models one podcast episode and builds lists of them from an RSS feed. EpisodeListRequestFactory
 * hands out EpisodeListRequest objects. Each request fetches the podcast's feed URL, collects item
 * values through a GenericXmlItemHandler, and turns each item into an Episode that carries the
 * podcast's image and name. The media link and alternate link stand in for each other when one is
 * empty, and a date that fails to parse becomes the epoch.
 */
package com.quavaren.relevantradio.data;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.relevantradio.loader.RequestFactory;
import com.quavaren.volley.XmlRequest;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Episode extends QueueItem {
	
	private static final ValueIdentifier XML_TITLE = new ValueIdentifier("title");
	private static final ValueIdentifier XML_DATE = new ValueIdentifier("pubDate");
	private static final ValueIdentifier XML_DESCRIPTION = new ValueIdentifier("description");
	private static final ValueIdentifier XML_MEDIA_LINK = new ValueIdentifier("enclosure", "url");
	private static final ValueIdentifier XML_ALTERNATE_LINK = new ValueIdentifier("link");
	private static final ValueIdentifier XML_HOUR = new ValueIdentifier("hour");

	/**
	 * The tag list given to the handler for each item element.
	 */
	private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_TITLE,
			XML_DATE, XML_DESCRIPTION, XML_MEDIA_LINK, XML_ALTERNATE_LINK, XML_HOUR);
	
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance parses under its own lock, one
	 * thread at a time. Locale.US keeps English day and month names parseable on any device locale.
	 */
	private static final SimpleDateFormat DATE_FORMAT_IN = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		
	private final String _title;
	private final String _description;
	private final String _mediaLink;
	private final String _imageLink;
	private final Date _date;
	private final String _showName;
	private final String _alternateLink;
	
	public String getAlternateLink() {
		return _alternateLink;
	}
	
	public Episode(final String title, final String description, final String mediaLink,
			final String alternateLink, final String imageLink, final Date date, final String showName) {
		_title = title;
		_description = description;
		// Each link falls back to the other when empty. An item with only a link still gets a
		// media link, and one with only an enclosure still gets an alternate link.
		_mediaLink = TextUtils.isEmpty(mediaLink) ? alternateLink : mediaLink;
		_imageLink = imageLink;
		_date = date;
		_showName = showName;
		_alternateLink = !TextUtils.isEmpty(alternateLink) ? alternateLink : mediaLink; 
	}
	
	public String getTitle() {
		return _title;
	}
	
	public String getDescription() {
		return _description;
	}
	
	@Override
	public String getMediaLink() {
		return _mediaLink;
	}
	
	@Override
	public String getImageLink() {
		return _imageLink;
	}
	
	public Date getDate() {
		return _date;
	}
	
	public String getShowName() {
		return _showName;
	}
	
	@Override
	public String getName() {
		return _title;
	}

	@Override
	public String getFileUri() {
		// An episode has no local file. Download supplies a file URI for stored copies.
		return null;
	}
	
	public static class EpisodeListRequestFactory implements RequestFactory<List<Episode>> {
		
		private final Podcast _podcast;
		
		public EpisodeListRequestFactory(Podcast podcast) {
			_podcast = podcast;
		}

		@Override
		public Request<List<Episode>> newRequest(Response.Listener<List<Episode>> listener,
				Response.ErrorListener errorListener) {
			return new EpisodeListRequest(_podcast, listener, errorListener);
		}
	}
	
	public static class EpisodeListRequest extends XmlRequest<List<Episode>> {
		
		private final Podcast _podcast;
		
		public EpisodeListRequest(final Podcast podcast, final Response.Listener<List<Episode>> listener,
				final Response.ErrorListener errorListener) {
			super(Request.Method.GET, podcast.getLink(), new GenericXmlItemHandler("item", EXPECTED_TAGS), listener, errorListener);
			_podcast = podcast;
			// Caching is off, so each request reads the feed afresh.
			setShouldCache(false);
		}

		@Override
		protected List<Episode> createFromXmlHandler(XmlItemHandler handler) {
			final int count = handler.size();
			
			final List<Episode> episodes = new ArrayList<Episode>(count);
			
			for (int i = 0; i < count; ++i) {
				Date date;
				
				try {
					synchronized (DATE_FORMAT_IN) {
						date = DATE_FORMAT_IN.parse(handler.getValueForIndex(i, XML_DATE));
					}
				} catch (ParseException e) {
					// A date that fails to parse becomes the epoch, so the episode is kept rather
					// than dropped.
					date = new Date(0);
				}
				
				final String hour = handler.getValueForIndex(i, XML_HOUR);
				// A non-empty hour value is appended to the title: "Morning Show" with hour "2"
				// becomes "Morning Show - 2".
				final String title = !TextUtils.isEmpty(hour) ? handler.getValueForIndex(i, XML_TITLE) + " - " + hour : handler.getValueForIndex(i, XML_TITLE);
			
				// Image and show name come from the podcast, not from the feed item.
				final Episode episode = new Episode(title, handler.getValueForIndex(i, XML_DESCRIPTION),
						handler.getValueForIndex(i, XML_MEDIA_LINK), handler.getValueForIndex(i, XML_ALTERNATE_LINK),
						_podcast.getImage(), date, _podcast.getName() );
				episodes.add(episode);
			}
			
			return episodes;
		}
		
	}

}
