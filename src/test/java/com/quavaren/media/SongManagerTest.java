/*
 * Checks that SongManager keeps each stream's history as a JSON array in the "playlist" shared
 * preferences, keyed by the stream id as a string. Items are stored newest first, and a repeat of
 * the same song does not add a second entry. A fresh instance must keep adding to what was saved.
 * The singleton is reset by reflection before each test and between steps, as after a restart, and
 * the stored JSON is parsed back through PlaylistItem.fromJson for comparison.
 */
package com.quavaren.media;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The per-stream history SongManager keeps in the "playlist" preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SongManagerTest {

    private Context _context;

    @Before
    public void setUp() throws Exception {
        _context = RuntimeEnvironment.getApplication();
        forgetInstance();
    }

    @Test
    public void historyIsKeptNewestFirstWithoutRepeatsAndReadBack() throws Exception {
        Song first = new Song("Artist", "One", null, 7, "Live");
        Song second = new Song("Artist", "Two", null, 7, "Live");
        SongManager songManager = SongManager.getInstance(_context);
        songManager.addToPlaylist(7, first);
        // Same artist and title as the first song, now with art; the expected list below holds
        // only one "One", so this add makes no new entry.
        songManager.addToPlaylist(7, new Song("Artist", "One", "http://art/1.png", 7, "Live"));
        songManager.addToPlaylist(7, second);

        // A new manager, as after a restart, loads the saved history and adds to it.
        forgetInstance();
        Bundle cuePoint = new Bundle();
        cuePoint.putString("cue_title", "Break");
        TritonAd ad = new TritonAd(cuePoint, new Date(), "Live", 7);
        SongManager.getInstance(_context).addToPlaylist(7, ad);

        // Newest first: the ad added after the reset, then Two, then the first One; stream 7 is
        // saved under key "7".
        assertEquals(Arrays.asList(ad, second, first), savedPlaylist("7"));

        // An ad on a stream with no name is read back too.
        TritonAd unnamed = new TritonAd(cuePoint, new Date(), null, 8);
        SongManager.getInstance(_context).addToPlaylist(8, unnamed);
        assertEquals(Arrays.asList(unnamed), savedPlaylist("8"));
    }

    private List<PlaylistItem> savedPlaylist(String key) throws Exception {
        // An absent key reads as an empty array, so a stream never saved gives an empty list.
        JSONArray json = new JSONArray(_context.getSharedPreferences("playlist", Context.MODE_PRIVATE)
                .getString(key, "[]"));
        List<PlaylistItem> items = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            items.add(PlaylistItem.fromJson(json.getJSONObject(i)));
        }
        return items;
    }

    /** SongManager is a process-wide singleton; each test starts with a fresh one. */
    private static void forgetInstance() throws Exception {
        // Clears the private static field named instance, so the next getInstance builds a new
        // manager that has to load its state from preferences.
        Field instance = SongManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
