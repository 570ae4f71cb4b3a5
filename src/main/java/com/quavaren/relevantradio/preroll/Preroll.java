/*
 * Models one preroll entry from an XML feed: a video link, a web link, button text and a redirect
 * flag, all fixed at construction. The nested request is a Volley GET whose handler collects the
 * expected values from each "item" element. createFromXmlHandler then walks the items by index and
 * builds one immutable Preroll per item, in feed order. The constructor is private, so within this
 * code instances come only from that request.
 */
package com.quavaren.relevantradio.preroll;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preroll {

    private final static ValueIdentifier XML_WEB_LINK = new ValueIdentifier("web");
    private final static ValueIdentifier XML_BUTTON_TEXT = new ValueIdentifier("text");
    private final static ValueIdentifier XML_VIDEO_LINK = new ValueIdentifier("video");
    private final static ValueIdentifier XML_REDIRECT = new ValueIdentifier("redirect");
    /**
     * Passed to the item handler as the values it reads from each item, and each one is read back
     * by index in createFromXmlHandler.
     */
    private final static List<ValueIdentifier> EXPECTED_VALUES = Arrays.asList(
            XML_WEB_LINK, XML_BUTTON_TEXT, XML_VIDEO_LINK, XML_REDIRECT);

    private final String _webLink, _buttonText, _videoLink;
    /**
     * Set only when the item's redirect value is exactly the lowercase string "y".
     */
    private final boolean _isRedirect;

    private Preroll(String webLink, String buttonText, String videoLink, boolean isRedirect) {
        _webLink = webLink;
        _buttonText = buttonText;
        _videoLink = videoLink;
        _isRedirect = isRedirect;
    }

    public String getWebLink() {
        return _webLink;
    }

    public String getButtonText() {
        return _buttonText;
    }

    public String getVideoLink() {
        return _videoLink;
    }

    public boolean isRedirect() {
        return _isRedirect;
    }

    /**
     * Volley GET request that parses the feed into one Preroll per item, retried under
     * QuavaRenRetryPolicy.
     */
    public static class PrerollXmlFeedRequest extends XmlRequest<List<Preroll>> {

        public PrerollXmlFeedRequest(String url,
                                     Response.Listener<List<Preroll>> listener,
                                     Response.ErrorListener errorListener) {
            super(Request.Method.GET, url, new GenericXmlItemHandler("item", EXPECTED_VALUES),
                    listener, errorListener);
            // Replaces Volley's default retry policy with the app's own for this feed.
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<Preroll> createFromXmlHandler(XmlItemHandler handler) {
            final int size = handler.size();
            final List<Preroll> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                String webLink = handler.getValueForIndex(i, XML_WEB_LINK);
                String buttonText = handler.getValueForIndex(i, XML_BUTTON_TEXT);
                String videoLink = handler.getValueForIndex(i, XML_VIDEO_LINK);
                // Calling equals on the literal means a null value gives false rather than
                // throwing, and "Y" or "yes" also give false.
                boolean isRedirect = "y".equals(handler.getValueForIndex(i, XML_REDIRECT));
                list.add(new Preroll(webLink, buttonText, videoLink, isRedirect));
            }
            return list;
        }
    }
}
