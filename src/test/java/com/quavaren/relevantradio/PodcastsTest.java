/*
 * Tests the podcast screens. One path runs from the main menu's podcast list into a podcast's
 * episodes and plays one through MediaService and the shared PlayQueue. The other builds a daily
 * podcast from a hand-written Parcel and checks that its list holds only today's episode. open
 * builds PodcastActivity from an intent, waits up to five seconds for episodes and asserts their
 * exact count.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.media.MediaService;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.relevantradio.data.Episode;
import com.quavaren.relevantradio.data.Podcast;
import com.quavaren.stubs.ContentServer;
import com.talvetix.relevantradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void showsOpenAPodcastWhoseTappedEpisodePlaysFirstInTheQueue() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainMenuPodcasts).performClick();
        RecyclerView shows = main.findViewById(R.id.podcastList);
        // The wait uses the child count, not the adapter count, so that laid-out rows exist to
        // click.
        assertTrue(Host.idleUntil(() -> shows.getChildCount() == 3, 5000));
        shows.getChildAt(0).performClick();
        // The intent started by the tap builds the podcast screen, which must list two episodes.
        PodcastActivity podcast = open(shadowOf(main).getNextStartedActivity(), 2);
        assertEquals("Morning Air", podcast._title.getText().toString());

        podcast._episodeList.performItemClick(null, 1, 1);
        MediaService service = Host.service(MediaService.class);
        // The queue is checked only once the service is both playing and no longer buffering.
        assertTrue(Host.idleUntil(() -> service.isPlaying() && !service.isBuffering(), 5000));
        // The queue is the whole list, at the tapped episode.
        PlayQueue queue = PlayQueue.getInstance();
        assertEquals(1, queue.getPosition());
        assertEquals(podcast._episodeList.getItemAtPosition(1), queue.current());
        // The stream URL is the second episode's file, so the tapped row plays rather than the
        // first one.
        assertEquals(ContentServer.BASE + "/media/morning-air-2.mp3", service.getOriginalStreamUrl());
        String remaining = podcast._remainingTime.getText().toString();
        // After 1.5 s of idling, the remaining-time text must have changed, which shows that it
        // updates during playback.
        Host.idle(1500);
        assertNotEquals(remaining, podcast._remainingTime.getText().toString());

        podcast._playButton.performClick();
        // While playing, the play button pauses.
        assertTrue(Host.idleUntil(service::isPaused, 2000));
    }

    @Test
    public void aDailyPodcastShowsOnlyTodaysEpisode() {
        Parcel parcel = Parcel.obtain();
        // The strings must be written in the order CREATOR reads them back. Any other order would
        // put the values into the wrong fields.
        parcel.writeString("Daily Reflection");
        parcel.writeString(ContentServer.BASE + "/feeds/shows/daily-order.xml");
        parcel.writeString(null);
        parcel.writeString("daily");
        // Prayer no, downloadable, daily, sharable: as Podcast writes its flags.
        for (int flag : new int[] {0, 1, 1, 1}) {
            parcel.writeInt(flag);
        }
        // Rewinding to 0 is needed before reading; otherwise createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        Podcast daily = Podcast.CREATOR.createFromParcel(parcel);

        PodcastActivity podcast = open(PodcastActivity.createIntent(RuntimeEnvironment.getApplication(), daily), 1);
        // Since open required exactly one row, a title for today shows that the feed's other
        // entries were left out.
        assertEquals("Today's Reflection", ((Episode) podcast._episodeList.getItemAtPosition(0)).getTitle());
    }

    /** Opens the podcast screen and waits for its episode list, which must have that many rows. */
    private static PodcastActivity open(Intent intent, int episodes) {
        PodcastActivity podcast = Robolectric.buildActivity(PodcastActivity.class, intent).setup().get();
        assertTrue(Host.idleUntil(() -> podcast._episodeList.getCount() > 0, 5000));
        assertEquals(episodes, podcast._episodeList.getCount());
        return podcast;
    }
}
