/*
 * Describes one podcast or prayer show and loads a list of them from a JSON feed.
 * PodcastListRequestFactory keeps the feed URL and whether the list holds prayers, and creates a
 * PodcastListRequest. That request reads the "items" array and builds one Podcast per entry. The
 * prayer flag comes from the factory, not from the JSON. Podcast is Parcelable so it can pass
 * between Android components, and its four booleans are carried as ints.
 */
package com.quavaren.relevantradio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.relevantradio.loader.RequestFactory;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Podcast implements Parcelable {
	
	public static final Parcelable.Creator<Podcast> CREATOR = new Parcelable.Creator<Podcast>() {
		@Override
		public Podcast createFromParcel(Parcel source) {
			// Reads in writeToParcel's order: name, link, image and permalink, then the prayer,
			// downloadable, daily and sharable flags. Each flag is true only when it reads as 1.
			return new Podcast(source.readString(), source.readString(),
					source.readString(), source.readString(), source.readInt() == 1,
					source.readInt() == 1, source.readInt() == 1, source.readInt() == 1);
		}

		@Override
		public Podcast[] newArray(int size) {
			return new Podcast[size];
		}
	};
	
	private final String _name;
	private final String _link;
	private final String _image;
	private final String _permalink;
	private final boolean _isPrayer;
	private final boolean _isDownloadable;
	private final boolean _isDaily;
	private final boolean _isSharable;
	
	/**
	 * Defaults for entries without flags: downloadable and sharable, but not daily.
	 */
	public Podcast(final String name, final String link, final String image, final String permalink, final boolean isPrayer) {
		this(name, link, image, permalink, isPrayer, true, false, true);
	}
	
	private Podcast(final String name, final String link, final String image, final String permalink, final boolean isPrayer,
			final boolean isDownloadable, final boolean isDaily, final boolean isSharable) {
		_name = name;
		_link = link;
		_image = image;
		_permalink = permalink;
		_isPrayer = isPrayer;
		_isDownloadable = isDownloadable;
		_isDaily = isDaily;
		_isSharable = isSharable;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getLink() {
		return _link;
	}
	
	public String getImage() {
		return _image;
	}
	
	public String getPermalink() {
		return _permalink;
	}
	
	public boolean isPrayer() {
		return _isPrayer;
	}
	
	public boolean isDownloadable() {
		return _isDownloadable;
	}
	
	public boolean isDaily() {
		return _isDaily;
	}

	public boolean isSharable() {
		return _isSharable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_name);
		dest.writeString(_link);
		dest.writeString(_image);
		dest.writeString(_permalink);
		dest.writeInt(_isPrayer ? 1 : 0);
		dest.writeInt(_isDownloadable ? 1 : 0);
		dest.writeInt(_isDaily ? 1 : 0);
		dest.writeInt(_isSharable ? 1 : 0);
	}
	
	public static class PodcastListRequestFactory implements RequestFactory<List<Podcast>> {
		
		private final String _feed;
		private final boolean _isPrayer;
		
		public PodcastListRequestFactory(final boolean isPrayer, final String feed) {
			_feed = feed;
			_isPrayer = isPrayer;
		}

		@Override
		public Request<List<Podcast>> newRequest(Response.Listener<List<Podcast>> listener, Response.ErrorListener errorListener) {
			return new PodcastListRequest(_isPrayer, _feed, listener, errorListener);
		}
		
	}
	
	public static class PodcastListRequest extends JsonObjectRequest<List<Podcast>> {
		
		private final boolean _isPrayer;

		public PodcastListRequest(final boolean isPrayer, final String feed, final Response.Listener<List<Podcast>> listener,
				final Response.ErrorListener errorListener) {
			super(Request.Method.GET, feed, null, listener, errorListener);
			_isPrayer = isPrayer;
		    // Sets a custom retry policy and leaves caching unchanged, unlike the XML requests in
		    // this package.
		    setRetryPolicy(new QuavaRenRetryPolicy());
		}

		@Override
		protected List<Podcast> createFromJsonObject(final JSONObject response) throws JSONException {
	        // getJSONArray throws JSONException if "items" is absent or is not an array.
	        final JSONArray podcastArray = response.getJSONArray("items");
	        
	        final int count = podcastArray.length();
	        
	        final List<Podcast> list = new ArrayList<Podcast>(count);
	        
	        for (int i = 0; i < count; ++i) {
	        	final JSONObject podcastObject = podcastArray.getJSONObject(i);
	        	// A missing "download" or "sharable" key counts as true, and a missing "daily" key
	        	// as false. An entry whose only flag is "daily": true is downloadable, daily and
	        	// sharable.
	        	final boolean isDownloadable = !podcastObject.has("download") ? true : podcastObject.getBoolean("download");
	        	final boolean isDaily = podcastObject.has("daily") && podcastObject.getBoolean("daily");
				final boolean isSharable = !podcastObject.has("sharable") || podcastObject.getBoolean("sharable");
	        	// getString throws JSONException when name, link, image or permalink is missing.
	        	// Because createFromJsonObject declares that exception, one bad entry fails the
	        	// whole list rather than being skipped.
	        	list.add(new Podcast(podcastObject.getString("name"),
	        			podcastObject.getString("link"), podcastObject.getString("image"),
	        			podcastObject.getString("permalink"), _isPrayer, isDownloadable, isDaily, isSharable));
	        }
	        
	        return list;
		}
		
	}
}
