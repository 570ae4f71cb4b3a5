package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a SongManager playlist. Items sort newest first and are stored as the JSON of
 * toJsonWithType, which fromJson reads back.
 */
public abstract class PlaylistItem implements Comparable<PlaylistItem> {
    private static final String TYPE_KEY = "type";

    public abstract Date getPlayedAt();

    abstract JSONObject toJson() throws JSONException;

    /**
     * 1 is a Song and 3 a TritonAd.
     */
    abstract int getPlaylistItemType();

    JSONObject toJsonWithType() throws JSONException {
        return toJson().put(TYPE_KEY, getPlaylistItemType());
    }

    /**
     * Returns null for an unknown type.
     */
    public static PlaylistItem fromJson(JSONObject json) throws JSONException {
        switch (json.optInt(TYPE_KEY)) {
            case 1:
                return new Song(json);
            case 3:
                return new TritonAd(json);
            default:
                return null;
        }
    }

    @Override
    public int compareTo(PlaylistItem other) {
        return other.getPlayedAt().compareTo(getPlayedAt());
    }
}
