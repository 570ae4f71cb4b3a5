/*
 * Represents one news item parsed from an RSS feed, and can pass between Android components as a
 * Parcelable. NewsRequestFactory creates a NewsRequest for a feed URL. Each request reads the item
 * values, parses the pubDate with one of two layouts, and builds one NewsStory per item. Items
 * whose date fits neither layout are logged and left out of the list. The image comes from the
 * thumbnail value, or from the enclosure when the thumbnail is empty.
 */
package com.quavaren.relevantradio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.relevantradio.loader.RequestFactory;
import com.quavaren.volley.QuavaRenRetryPolicy;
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

public class NewsStory implements Parcelable {
	
	/**
	 * Reads fields in the exact order writeToParcel writes them: title, link, description, date as
	 * epoch milliseconds, then image. Changing one side without the other scrambles the fields.
	 */
	public static final Parcelable.Creator<NewsStory> CREATOR = new Parcelable.Creator<NewsStory>() {

		@Override
		public NewsStory createFromParcel(Parcel source) {
			return new NewsStory(source.readString(), source.readString(),
					source.readString(), new Date(source.readLong()), source.readString());
		}

		@Override
		public NewsStory[] newArray(int size) {
			return new NewsStory[size];
		}
	};
	
	/**
	 * Values read from each item. The thumbnail and enclosure entries both feed the image.
	 */
	private static final ValueIdentifier XML_TITLE = new ValueIdentifier("title");
	private static final ValueIdentifier XML_LINK = new ValueIdentifier("link");
	private static final ValueIdentifier XML_DESCRIPTION = new ValueIdentifier("description");
	private static final ValueIdentifier XML_DATE = new ValueIdentifier("pubDate");
	private static final ValueIdentifier XML_IMAGE = new ValueIdentifier("media:thumbnail", "url");
	private static final ValueIdentifier XML_ENCLOSURE = new ValueIdentifier("enclosure", "url");
	
	private static final List<ValueIdentifier> EXPECTED_VALUES = Arrays.asList(XML_TITLE, XML_LINK, XML_DESCRIPTION, XML_DATE, XML_IMAGE, XML_ENCLOSURE);
	
	/**
	 * Two accepted pubDate layouts: with and without a comma after the weekday. Z expects a
	 * numeric offset such as -0500. Both shared instances are not thread-safe, so each parses under
	 * its own lock.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("E, d MMM yyyy H:mm:ss Z", Locale.US);
	private static final SimpleDateFormat DATE_FORMAT_NO_COMMA = new SimpleDateFormat("EEE d MMM yyyy H:mm:ss Z", Locale.US);
	
	private final String _title;
	private final String _link;
	private final String _description;
	private final Date _date;
	private final String _image;
	
	/**
	 * Used by the parcel creator. The image was resolved before writing, so no enclosure fallback
	 * is needed.
	 */
	private NewsStory(final String title, final String link, final String description, final Date date, final String image) {
		this(title, link, description, date, image, null);
	}
	
	private NewsStory(final String title, final String link, final String description, final Date date, final String image, final String enclosure) {
		_title = title;
		_link = link;
		_description = description;
		_date = date;
		// A null or empty thumbnail falls back to the enclosure URL, which may itself be null.
		_image = (image == null || image.isEmpty()) ? enclosure : image;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public String getLink() {
		return _link;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public Date getDate() {
		return _date;
	}
	
	public String getImage() {
		return _image;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_title);
		dest.writeString(_link);
		dest.writeString(_description);
		// Both constructors are private, and their only callers pass a non-null Date, so getTime
		// has a value here.
		dest.writeLong(_date.getTime());
		dest.writeString(_image);
	}
	
	public static class NewsRequestFactory implements RequestFactory<List<NewsStory>> {
		
		private final String _feed;
		
		public NewsRequestFactory(final String feed) {
			_feed = feed;
		}

		@Override
		public Request<List<NewsStory>> newRequest(final Response.Listener<List<NewsStory>> listener,
				final Response.ErrorListener errorListener) {
			return new NewsRequest(_feed, listener, errorListener);
		}
	}
	
	public static class NewsRequest extends XmlRequest<List<NewsStory>> {
		
		private static final String TAG = NewsRequest.class.getSimpleName();
		
		/**
		 * Package-private, so outside code gets requests through NewsRequestFactory.
		 */
		NewsRequest(final String feedUrl, final Response.Listener<List<NewsStory>> listener,
				final Response.ErrorListener errorListener) {
			super(Request.Method.GET, feedUrl, new GenericXmlItemHandler("item", EXPECTED_VALUES), listener, errorListener);
		    setRetryPolicy(new QuavaRenRetryPolicy());
		    setShouldCache(false);
		}

		@Override
		protected List<NewsStory> createFromXmlHandler(final XmlItemHandler itemHandler) {
			final int count = itemHandler.size();
		
			final List<NewsStory> stories = new ArrayList<NewsStory>(count);
			
			// Each item is tried first with the comma layout, then with the no-comma layout. An
			// item is added at most once, because the second attempt runs only if the first threw
			// before add.
			for (int i = 0; i < count; ++i) {
				try {
					synchronized (DATE_FORMAT) {
						final NewsStory story = new NewsStory(itemHandler.getValueForIndex(i, XML_TITLE),
								itemHandler.getValueForIndex(i, XML_LINK), itemHandler.getValueForIndex(i, XML_DESCRIPTION),
								DATE_FORMAT.parse(itemHandler.getValueForIndex(i, XML_DATE)),
								itemHandler.getValueForIndex(i, XML_IMAGE), itemHandler.getValueForIndex(i, XML_ENCLOSURE));
						stories.add(story);
					}
				} catch (Exception e) {
					// Retry with the alternate date format
					try {
						synchronized (DATE_FORMAT_NO_COMMA) {
							final NewsStory story = new NewsStory(itemHandler.getValueForIndex(i, XML_TITLE),
									itemHandler.getValueForIndex(i, XML_LINK), itemHandler.getValueForIndex(i, XML_DESCRIPTION),
									DATE_FORMAT_NO_COMMA.parse(itemHandler.getValueForIndex(i, XML_DATE)),
									itemHandler.getValueForIndex(i, XML_IMAGE), itemHandler.getValueForIndex(i, XML_ENCLOSURE));
								stories.add(story);
						}
					} catch (ParseException e1) {
						// Both layouts failed. The item is logged with its raw date and skipped,
						// so the list can be shorter than the item count.
						Log.w(TAG, "Error parsing news story date: " + itemHandler.getValueForIndex(i, XML_DATE) + " - " + e1.getMessage(), e1);
					}
				}
			}
			
			return stories;
		}
	}
}
