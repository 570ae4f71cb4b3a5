/*
 * Fetches an RSS feed and reduces it to one media URL taken from the first item. It prefers the
 * enclosure url and falls back to the item's link.
 */
package com.quavaren.relevantradio.data;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.Arrays;
import java.util.List;

public class MorningOfferingRequest extends XmlRequest<String> {
	
	private static final ValueIdentifier XML_MEDIA_LINK = new ValueIdentifier("enclosure", "url");
	private static final ValueIdentifier XML_LINK = new ValueIdentifier("link");
	
	private static final List<ValueIdentifier> EXPECTED_VALUES = Arrays.asList(XML_MEDIA_LINK, XML_LINK);

	public MorningOfferingRequest(final String feedUrl, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
		super(Request.Method.GET, feedUrl, new GenericXmlItemHandler("item", EXPECTED_VALUES), listener, errorListener);
	    // Uses a custom retry policy and skips the cache, so each request reads the feed afresh.
	    setRetryPolicy(new QuavaRenRetryPolicy());
	    setShouldCache(false);
	}

	@Override
	protected String createFromXmlHandler(XmlItemHandler handler) {
		if (handler.size() > 0) {
			final String enclosure = handler.getValueForIndex(0, XML_MEDIA_LINK);
			return !TextUtils.isEmpty(enclosure) ? enclosure : handler.getValueForIndex(0, XML_LINK);
		} else {
			// A feed with no items yields an empty string, not null.
			return "";
		}
	}

}
