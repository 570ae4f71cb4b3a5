/*
 * Models an image with a link and an open-externally flag, built from the "panel" items of an XML
 * feed and parcelable for passing between Android components. RotatingPanelRequestFactory stores a
 * feed address and makes a fresh RotatingPanelRequest for each listener pair. The request fetches
 * the feed with GET and lets GenericXmlItemHandler collect the image, url and redirect values of
 * each panel. createFromXmlHandler then turns each collected item into a RotatingPanel, keeping
 * feed order.
 */
package com.quavaren.relevantradio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.relevantradio.loader.RequestFactory;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RotatingPanel implements Parcelable {

    private static final ValueIdentifier XML_IMAGE = new ValueIdentifier("image");
    private static final ValueIdentifier XML_LINK = new ValueIdentifier("url");
    private static final ValueIdentifier XML_OPEN_EXTERNAL = new ValueIdentifier("redirect");
    private static final List<ValueIdentifier> EXPECTED_TAGS =
            Arrays.asList(XML_IMAGE,
                          XML_LINK,
                          XML_OPEN_EXTERNAL);

    private final String _image;
    private final String _link;
    private final boolean _openExternal;
    /**
     * Zero-based position of the panel in the feed, as assigned in createFromXmlHandler.
     */
    private final int _index;

    public RotatingPanel(final String image,
                         final String link,
                         final boolean openExternal,
                         final int index) {
        _image = image;
        _link = link;
        _openExternal = openExternal;
        _index = index;
    }

    public String getImage() {
        return _image;
    }

    public String getLink() {
        return _link;
    }

    public boolean isOpenExternal() {
        return _openExternal;
    }

    public int getIndex() {
        return _index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_image);
        dest.writeString(_link);
        // The flag travels as the int 1 or 0. createFromParcel must read the fields back in this
        // same order, and it treats only 1 as true.
        dest.writeInt(_openExternal ? 1 : 0);
        dest.writeInt(_index);
    }

    public static final Parcelable.Creator<RotatingPanel> CREATOR = new Parcelable.Creator<RotatingPanel>() {

        @Override
        public RotatingPanel createFromParcel(Parcel source) {
            return new RotatingPanel(source.readString(),
                    source.readString(),
                    source.readInt() == 1,
                    source.readInt());
        }

        @Override
        public RotatingPanel[] newArray(int size) {
            return new RotatingPanel[size];
        }
    };

    /**
     * Holds only the feed address, so each newRequest call returns a separate request bound to the
     * given listeners.
     */
    public static class RotatingPanelRequestFactory implements RequestFactory<List<RotatingPanel>> {

        private final String _feed;

        public RotatingPanelRequestFactory(final String feed) {
            _feed = feed;
        }

        @Override
        public Request<List<RotatingPanel>> newRequest(Response.Listener<List<RotatingPanel>> listener,
                                                       Response.ErrorListener errorListener) {
            return new RotatingPanelRequest(_feed, listener, errorListener);
        }
    }

    public static class RotatingPanelRequest extends XmlRequest<List<RotatingPanel>> {

        public RotatingPanelRequest(final String feed,
                                    Response.Listener<List<RotatingPanel>> listener,
                                    Response.ErrorListener errorListener) {

            super(Request.Method.GET,
                    feed,
                    new GenericXmlItemHandler("panel", EXPECTED_TAGS),
                    listener,
                    errorListener);

            setRetryPolicy(new QuavaRenRetryPolicy());

            // Bypasses Volley's built-in caching.
            setShouldCache(false);
        }

        @Override
        protected List<RotatingPanel> createFromXmlHandler(XmlItemHandler handler) {
            final int size = handler.size();
            final List<RotatingPanel> result = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                String openExternal = handler.getValueForIndex(i, XML_OPEN_EXTERNAL);

                // A missing value counts as opening externally
                if (openExternal == null) {
                    openExternal = "";
                }

                // Spaces in the image and link values are encoded as %20 before storing. The flag
                // is true for a missing or empty redirect value, or for "y" in any case, so "Y"
                // opens externally and "n" or "no" does not.
                result.add(new RotatingPanel(handler.getValueForIndex(i, XML_IMAGE).replace(" ", "%20"),
                        handler.getValueForIndex(i, XML_LINK).replace(" ", "%20"),
                        openExternal.length() == 0 || "y".equalsIgnoreCase(openExternal),
                        i));
            }

            return result;
        }
    }
}
