/*
 * A Song is built in one of two ways: from stream metadata text through createFromMetadata,
 * stamped with the current time, or from its stored JSON. toJson writes that JSON and the JSON
 * constructor reads it back with the same keys. The image and info links are the only mutable
 * fields and can be filled in after creation. Because equals and hashCode ignore them, a song
 * keeps its identity as links arrive.
 */
package com.quavaren.media;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song heard on a stream, with the time it was heard. Two songs are equal when artist, title
 * and stream match, whenever they played.
 */
public class Song extends PlaylistItem implements Serializable {
    private final String _artistName;
    private final String _title;
    private final int _streamId;
    private final String _streamName;
    private final Date _playedAt;
    private String _imageLink;
    private String _infoLink;

    public Song(String artistName, String title, String imageLink, int streamId, String streamName) {
        // A song made here has no info link and is stamped with the current time.
        this(artistName, title, imageLink, null, streamId, streamName, new Date());
    }

    Song(JSONObject json) throws JSONException {
        // Artist, title and playedAt are required: getString and getLong throw JSONException when
        // they are absent. A missing image, info or stream name reads as null, and a missing
        // stream id reads as 0.
        this(json.getString("artist"), json.getString("title"), json.optString("image", null),
                json.optString("info", null), json.optInt("streamId"), json.optString("streamName", null),
                new Date(json.getLong("playedAt")));
    }

    private Song(String artistName, String title, String imageLink, String infoLink, int streamId,
            String streamName, Date playedAt) {
        _artistName = artistName;
        _title = title;
        _imageLink = imageLink;
        _infoLink = infoLink;
        _streamId = streamId;
        _streamName = streamName;
        _playedAt = playedAt;
    }

    /**
     * Splits stream metadata at the first delimiter (" - " when null). Text without the delimiter
     * is all title, with an empty artist.
     */
    public static Song createFromMetadata(String text, int streamId, String streamName, String delimiter,
            boolean artistFirst) {
        if (delimiter == null) {
            delimiter = " - ";
        }
        // Example with the default delimiter: in "Artist - Title" the index is 6, so first is
        // "Artist" and second is "Title". With artistFirst false the two swap, giving artist
        // "Title" and title "Artist".
        int index = text.indexOf(delimiter);
        if (index < 0) {
            return new Song("", text.trim(), null, streamId, streamName);
        }
        String first = text.substring(0, index).trim();
        // Only the first delimiter splits, so "A - B - C" gives "A" and "B - C".
        String second = text.substring(index + delimiter.length()).trim();
        return artistFirst ? new Song(first, second, null, streamId, streamName)
                : new Song(second, first, null, streamId, streamName);
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    public String getStreamName() {
        return _streamName;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
    }

    public String getByLine() {
        return _artistName + " - " + _title;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // org.json's put with a null value drops the key, so null links or stream name are left
        // out. optString(…, null) then reads them back as null.
        return new JSONObject()
                .put("artist", _artistName)
                .put("title", _title)
                .put("image", _imageLink)
                .put("info", _infoLink)
                .put("streamId", _streamId)
                .put("streamName", _streamName)
                .put("playedAt", _playedAt.getTime());
    }

    @Override
    int getPlaylistItemType() {
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Song)) {
            return false;
        }
        Song song = (Song) o;
        // The stream name is compared null-safely because the JSON constructor can leave it null.
        // playedAt and the links take no part.
        return _streamId == song._streamId && _artistName.equals(song._artistName) && _title.equals(song._title)
                && Objects.equals(_streamName, song._streamName);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, so equal songs hash alike in sets and maps.
        return Objects.hash(_artistName, _title, _streamId, _streamName);
    }
}
