/*
 * Checks how Song.createFromMetadata splits a stream title into artist and title. It splits at the
 * first delimiter only, artist first; with no delimiter the whole text becomes the title and the
 * artist is empty.
 */
package com.quavaren.media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Songs as MediaService makes them from a stream title.
 */
@RunWith(RobolectricTestRunner.class)
public class SongTest {

    @Test
    public void titleSplitsAtTheFirstDelimiterArtistFirst() {
        // With " - " the text splits into "Artist" and "Title - Live", and the later delimiter
        // stays in the title.
        Song song = Song.createFromMetadata("Artist - Title - Live", 7, "Live", " - ", true);

        assertEquals("Artist", song.getArtistName());
        assertEquals("Title - Live", song.getTitle());
    }

    @Test
    public void titleWithoutDelimiterIsAllTitle() {
        Song song = Song.createFromMetadata("Station Identification", 7, "Live", null, true);

        assertEquals("", song.getArtistName());
        assertEquals("Station Identification", song.getTitle());
    }
}
