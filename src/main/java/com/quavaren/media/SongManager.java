/*
 * Keeps named playlists of PlaylistItem in memory and in the private SharedPreferences file
 * "playlist", with one JSON array string per name. The single instance loads, sorts and caches
 * every stored list when it is first created, and deletes entries that fail to parse.
 * addToPlaylist puts an item at the front, trims the list, writes it back and sends a local
 * broadcast naming the changed playlist.
 */
package com.quavaren.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SongManager {
    private static final String TAG = "SongManager";
    
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile SongManager instance = null;
    private final LocalBroadcastManager _broadcastManager;
    private final SharedPreferences _playlistPreferences;
    private final HashMap<String, ArrayList<PlaylistItem>> _playlists;

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static SongManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SongManager.class) {
                if (instance == null) {
                    instance = new SongManager(context);
                }
            }
        }
        return instance;
    }
    
    private SongManager(Context context) {
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _playlistPreferences = context.getSharedPreferences("playlist", Context.MODE_PRIVATE);
        ArrayList<String> deletes = new ArrayList<>();

        Map<String, ?> data = _playlistPreferences.getAll();
        _playlists = new HashMap<>(data.size());
        for (String key : data.keySet()) {
            // Each stored value is expected to be a JSON array string.
            String playlistData = (String) data.get(key);
            try {
                JSONArray jsonPlaylist = new JSONArray(playlistData);
                ArrayList<PlaylistItem> playlist = new ArrayList<>(jsonPlaylist.length());
                for (int i = 0; i < jsonPlaylist.length(); ++i) {
                    // Items for which fromJson returns null are dropped without failing the whole
                    // list.
                    PlaylistItem playlistItem = PlaylistItem.fromJson(jsonPlaylist.getJSONObject(i));
                    if (playlistItem != null) {
                        playlist.add(playlistItem);
                    }
                }
                // Loaded lists follow PlaylistItem's natural order, while addToPlaylist later
                // inserts at the front without sorting again.
                Collections.sort(playlist);
                _playlists.put(key, playlist);
            } catch (JSONException e) {
                // Entry can't be parsed; remove it below.
                deletes.add(key);
            }
        }

        // Remove entries that couldn't be parsed.
        if (deletes.size() > 0) {
            SharedPreferences.Editor editor = _playlistPreferences.edit();
            for (String key : deletes) {
                editor.remove(key);
            }
            // apply writes in the background, and the removals are not awaited.
            editor.apply();
        }
    }

    public void addToPlaylist(String name, PlaylistItem item) {
        ArrayList<PlaylistItem> playlist = _playlists.get(name);
        if (playlist == null) {
            // A capacity of 26 leaves room for the 25 kept items plus the one added before
            // trimming.
            playlist = new ArrayList<>(26);
            _playlists.put(name, playlist);
        }

        // Duplicates are checked only against the first item: adding A to [A, B] changes nothing,
        // while adding B gives [B, A, B].
        if (playlist.size() == 0 || !item.equals(playlist.get(0))) {
            playlist.add(0, item);

            // Never hold more than 25 items.
            while (playlist.size() > 25) {
                // Example: 26 items after insertion means index 25, the oldest, is removed,
                // leaving 25.
                playlist.remove(25);
            }

            // Saved before the broadcast because apply updates the in-memory preferences at once,
            // so receivers that read them see the new list.
            savePlaylist(name, playlist);
            Log.d(TAG, "About to broadcast: " + Uri.fromParts("quavaren-playlist", name, null));
            // The data URI "quavaren-playlist:<name>" tells receivers which playlist changed.
            _broadcastManager.sendBroadcast(
                    new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED",
                            Uri.fromParts("quavaren-playlist", name, null)));
        }
    }
    
    public void addToPlaylist(int position, PlaylistItem item) {
        // The position becomes the playlist name as its decimal string, so position 3 and name "3"
        // share one list.
        addToPlaylist(String.valueOf(position), item);
    }
    
    private void savePlaylist(String name, ArrayList<PlaylistItem> playlist) {
        JSONArray jsonPlaylist = new JSONArray();
        for (PlaylistItem item : playlist) {
            try {
                // An item that fails to serialize is left out of the stored copy but stays in the
                // in-memory list until the next load.
                jsonPlaylist.put(item.toJsonWithType());
            } catch (JSONException e) {
                // Skip items that can't be serialized
            }
        }
        // Replaces the whole stored value for this name.
        _playlistPreferences.edit().putString(name, jsonPlaylist.toString()).apply();
    }
}
