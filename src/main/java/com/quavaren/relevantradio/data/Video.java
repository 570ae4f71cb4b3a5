/*
 * Models an entry of an XML video feed by its id, title and thumbnail address.
 * VideoListRequestFactory keeps a feed address and makes a VideoListRequest per listener pair. The
 * request fetches the feed with GET and has GenericXmlItemHandler collect the four values of each
 * "entry" item. createFromXmlHandler builds one Video per entry, in feed order, leaving out and
 * logging any entry whose published date does not parse.
 */
package com.quavaren.relevantradio.data;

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

public class Video {

    private static final ValueIdentifier XML_ID = new ValueIdentifier("yt:videoId");
    private static final ValueIdentifier XML_TITLE = new ValueIdentifier("title");
    /**
     * Pairs the media:thumbnail tag with its url attribute, where the thumbnail address is read
     * from.
     */
    private static final ValueIdentifier XML_IMAGE = new ValueIdentifier("media:thumbnail", "url");
    private static final ValueIdentifier XML_DATE = new ValueIdentifier("published");
    private static final List<ValueIdentifier> EXPECTED_VALUES =
            Arrays.asList(XML_ID,
                          XML_TITLE,
                          XML_IMAGE,
                          XML_DATE);

    /**
     * The XXX pattern accepts an offset such as +00:00, or the letter Z. Not thread-safe, so it
     * parses under its own lock.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);

    private final String _id;
    private final String _title;
    private final String _image;

    public Video (final String id, final String title, final String image, final Date published) {
        _id = id;
        _title = title;
        _image = image;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getImage() {
        return _image;
    }

    /**
     * Holds only the feed address, so each newRequest returns a new request bound to the given
     * listeners.
     */
    public static class VideoListRequestFactory implements RequestFactory<List<Video>> {

        private final String _feed;

        public VideoListRequestFactory(final String feed) {
            _feed = feed;
        }

        @Override
        public Request<List<Video>> newRequest(Response.Listener<List<Video>> listener,
                                               Response.ErrorListener errorListener) {
            return new VideoListRequest(_feed, listener, errorListener);
        }
    }

    public static class VideoListRequest extends XmlRequest<List<Video>> {

        private static final String TAG = VideoListRequest.class.getSimpleName();

        public VideoListRequest(final String feed,
                                final Response.Listener<List<Video>> listener,
                                final Response.ErrorListener errorListener) {

            super(Request.Method.GET,
                    feed, new GenericXmlItemHandler("entry", EXPECTED_VALUES),
                    listener,
                    errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<Video> createFromXmlHandler(XmlItemHandler handler) {
            // The result has at most size entries, one per entry whose date parsed.
            final int size = handler.size();
            final List<Video> rval = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                try {
                    // The whole constructor call sits inside the lock because the date is parsed
                    // while its arguments are evaluated. A ParseException drops only this entry.
                    synchronized (DATE_FORMAT) {
                        rval.add(new Video(handler.getValueForIndex(i, XML_ID),
                                handler.getValueForIndex(i, XML_TITLE),
                                handler.getValueForIndex(i, XML_IMAGE),
                                DATE_FORMAT.parse(handler.getValueForIndex(i, XML_DATE))));
                    }
                }
                catch (ParseException e) {
                    Log.w(TAG, "Error parsing video date: " + e.getMessage(), e);
                }
            }

            return rval;
        }
    }
}
