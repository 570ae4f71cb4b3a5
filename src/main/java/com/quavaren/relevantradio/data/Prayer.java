/*
 * Holds one prayer's name, text and optional translation, plus two drawable names derived from the
 * given image and thumbnail file names, and passes it between Android components as a Parcel. The
 * constructor normalizes both names with fixImageName. The two resource-id getters then look those
 * names up among the app's drawable resources and cache the ids.
 */
package com.quavaren.relevantradio.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class Prayer implements Parcelable {

    private final String _name;
    private String _image;
    private String _thumb;
    private final String _text;
    private final String _translated;

    /**
     * Cached resource ids. 0 means not yet found, since getIdentifier returns 0 for a missing
     * resource, so a failed lookup is retried on every call.
     */
    private transient int _imageResource;
    private transient int _thumbResource;

    /**
     * True once the matching name has been normalized. The constructor sets both, so the getters
     * then return the stored names as they are.
     */
    private transient boolean _fixedImage;
    private transient boolean _fixedThumb;

    public Prayer(final String name, final String image, final String thumb,
                  final String text, final String translated) {
        _name = name;
        _image = fixImageName(image);
        _fixedImage = true;
        _thumb = fixImageName(thumb);
        _fixedThumb = true;
        _text = text;
        _translated = translated;
    }

    public String getName() {
        return _name;
    }

    public String getImageName() {
        if (!_fixedImage) {
            //noinspection ConstantConditions
            _image = fixImageName(_image);
            _fixedImage = true;
        }

        return _image;
    }

    public String getThumbnailName() {
        if (!_fixedThumb) {
            //noinspection ConstantConditions
            _thumb = fixImageName(_thumb);
            _fixedThumb = true;
        }

        return _thumb;
    }

    public String getText() {
        return _text;
    }

    public String getTranslation() {
        return _translated;
    }

    public boolean hasTranslation() {
        return _translated != null;
    }

    public int getImageResourceId(final Context context) {
        if (_imageResource == 0) {
            _imageResource = context.getResources().getIdentifier(getImageName(),
                                      "drawable",
                                      context.getPackageName());
        }

        return _imageResource;
    }

    public int getThumbnailResourceId(final Context context) {
        if (_thumbResource == 0) {
            _thumbResource = context.getResources().getIdentifier(getThumbnailName(),
                                      "drawable",
                                      context.getPackageName());
        }

        return _thumbResource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        // The names written here are already normalized. On unparcelling, the constructor runs
        // fixImageName again, which leaves them unchanged because they start with "p_".
        dest.writeString(_image);
        dest.writeString(_thumb);
        dest.writeString(_text);
        dest.writeString(_translated);
    }

    public static final Creator<Prayer> CREATOR = new Creator<Prayer>() {

        @Override
        public Prayer createFromParcel(Parcel source) {
            return new Prayer(source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString());
        }

        @Override
        public Prayer[] newArray(int size) {
            return new Prayer[size];
        }
    };

    /**
     * Names already starting with "p_" come back unchanged. Others get the prefix, lose their last
     * four characters and have hyphens turned into underscores, so "morning-offering.jpg" becomes
     * "p_morning_offering". Input must be non-null and at least four characters long.
     */
    private static String fixImageName(final String name) {

        String rval = name;

        if (!rval.startsWith("p_")) {
            rval = "p_" + rval.substring(0, rval.length() - 4).replace('-', '_');
        }

        return rval;
    }
}
