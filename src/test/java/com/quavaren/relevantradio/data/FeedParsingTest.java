/*
 * Feeds each sample feed from the test resources' feeds folder through the request its data class
 * builds, and checks the parsed objects or the error. deliver() runs a real Volley RequestQueue
 * whose network answers any request with the given bytes, then idles the main looper until a
 * listener reports. load() reads a resource and requires a result with no error, and fail()
 * returns the error for an inline body. The plain Application in the config keeps the app's own
 * application class from being created for these tests.
 */
package com.quavaren.relevantradio.data;

import android.app.Application;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.quavaren.relevantradio.loader.RequestFactory;
import com.quavaren.relevantradio.preroll.Preroll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each feed format read through its data class's own request, as a Volley queue delivers it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedParsingTest {

    /**
     * Only tags the requests; the queue's network never contacts it and answers every request with
     * the sample body.
     */
    private static final String URL = "http://feeds.test/feed";

    @Test
    public void podcastListReadsItsFlagsWithTheirDefaults() {
        List<Podcast> podcasts = load("podcasts.json", new Podcast.PodcastListRequestFactory(true, URL));

        assertEquals(2, podcasts.size());
        Podcast first = podcasts.get(0);
        assertEquals("Morning Air", first.getName());
        assertEquals("http://feeds.test/morning-air.xml", first.getLink());
        assertEquals("morning-air", first.getPermalink());
        assertTrue(first.isPrayer());
        // The first show has downloadable and sharable set and daily unset, and the second show
        // has the opposite. Between them they cover each flag both set and left to its default.
        assertTrue(first.isDownloadable() && first.isSharable() && !first.isDaily());
        Podcast second = podcasts.get(1);
        assertTrue(!second.isDownloadable() && !second.isSharable() && second.isDaily());
    }

    @Test
    public void podcastListWithoutItemsIsAParseError() {
        // A well-formed list with an empty shows array must still fail, and the failure must be a
        // ParseError.
        VolleyError error = fail("{\"shows\":[]}", new Podcast.PodcastListRequestFactory(false, URL));

        assertTrue(error instanceof ParseError);
    }

    @Test
    public void episodesTakeTheHourTheEnclosureOrOnlyTheLink() {
        Podcast podcast = new Podcast("Morning Air", URL, "http://feeds.test/img.png", "morning-air", false);
        List<Episode> episodes = load("episodes.xml", new Episode.EpisodeListRequestFactory(podcast));

        assertEquals(2, episodes.size());
        Episode first = episodes.get(0);
        assertEquals("Monday Show - 1", first.getTitle());
        assertEquals("http://feeds.test/media/ep1.mp3", first.getMediaLink());
        assertEquals("http://feeds.test/ep1", first.getAlternateLink());
        assertEquals("<p>First <b>hour</b></p>", first.getDescription());
        assertEquals("Morning Air", first.getShowName());
        assertEquals("http://feeds.test/img.png", first.getImageLink());
        // 12:15 is past noon (18:15 GMT), not 00:15.
        assertEquals(1672769700000L, first.getDate().getTime());
        Episode second = episodes.get(1);
        assertEquals("Tuesday Show", second.getTitle());
        assertEquals("http://feeds.test/ep2.mp3", second.getMediaLink());
    }

    @Test
    public void newsTakesTheThumbnailElseTheEnclosureInEitherDateForm() {
        List<NewsStory> stories = load("news.xml", new NewsStory.NewsRequestFactory(URL));

        assertEquals(2, stories.size());
        assertEquals("Pilgrims gather", stories.get(0).getTitle());
        assertEquals("http://feeds.test/img/n1.jpg", stories.get(0).getImage());
        // The two stories carry their dates in different forms, and both must come out as these
        // exact epoch milliseconds.
        assertEquals(1623078000000L, stories.get(0).getDate().getTime());
        assertEquals("http://feeds.test/img/n2.jpg", stories.get(1).getImage());
        assertEquals(1623144600000L, stories.get(1).getDate().getTime());
    }

    @Test
    public void scheduleShowsFallOnTheirDayInCentralTimeAndInOrder() {
        List<Show> shows = load("schedule.xml", new Show.ShowRequestFactory(URL));

        assertEquals(2, shows.size());
        assertEquals("Morning Air", shows.get(0).getTitle());
        assertEquals("http://feeds.test/s1", shows.get(0).getLink());
        // The start time is read in America/Chicago, so the expected weekday and 6 o'clock hold
        // wherever the test machine is.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
        start.setTime(shows.get(0).getStartTime());
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(6, start.get(Calendar.HOUR_OF_DAY));
        // 3 hours is 3 * 3600 * 1000 = 10,800,000 ms between the show's start and its stop.
        assertEquals(3 * 3600 * 1000L,
                shows.get(0).getStopTime().getTime() - shows.get(0).getStartTime().getTime());
        assertEquals("Trending", shows.get(1).getTitle());
    }

    @Test
    public void panelsOpenOutsideForYOrNothingAndEscapeSpaces() {
        List<RotatingPanel> panels = load("panels.xml", new RotatingPanel.RotatingPanelRequestFactory(URL));

        assertEquals(3, panels.size());
        // The space in the feed's address becomes %20, and the same happens to the link of the
        // second panel.
        assertEquals("http://feeds.test/banners/give%20now.png", panels.get(0).getImage());
        assertTrue(panels.get(0).isOpenExternal());
        assertEquals("http://feeds.test/app%20page", panels.get(1).getLink());
        assertFalse(panels.get(1).isOpenExternal());
        assertTrue(panels.get(2).isOpenExternal());
        // The third panel's index equals its position in the list.
        assertEquals(2, panels.get(2).getIndex());
    }

    @Test
    public void videosReadPrefixedNamesInsideGroups() {
        List<Video> videos = load("videos.xml", new Video.VideoListRequestFactory(URL));

        assertEquals(1, videos.size());
        assertEquals("abc123", videos.get(0).getId());
        assertEquals("Live from the studio", videos.get(0).getTitle());
        assertEquals("http://feeds.test/vi/abc123.jpg", videos.get(0).getImage());
    }

    @Test
    public void prerollRedirectsOnlyForLowercaseYAndMissingTextIsNull() {
        // A lambda serves as the factory, taking the success and error listeners just as deliver()
        // passes them to newRequest.
        List<Preroll> prerolls = load("preroll.xml",
                (listener, error) -> new Preroll.PrerollXmlFeedRequest(URL, listener, error));

        assertEquals(2, prerolls.size());
        assertEquals("http://feeds.test/preroll/a.mp4", prerolls.get(0).getVideoLink());
        assertEquals("Give today", prerolls.get(0).getButtonText());
        assertTrue(prerolls.get(0).isRedirect());
        assertNull(prerolls.get(1).getButtonText());
        assertFalse(prerolls.get(1).isRedirect());
    }

    @Test
    public void morningOfferingTakesTheFirstEnclosureElseItsLinkElseNothing() {
        RequestFactory<String> offering = (listener, error) -> new MorningOfferingRequest(URL, listener, error);

        assertEquals("http://feeds.test/media/offering.mp3", load("morning.xml", offering));
        assertEquals("http://feeds.test/offering.mp3", load("morning-link.xml", offering));
        // A channel with no item still succeeds, and its result is the empty string rather than an
        // error.
        assertEquals("", deliver("<rss><channel></channel></rss>".getBytes(), offering).result);
    }

    @Test
    public void malformedXmlIsAParseError() {
        // The document's tags are left unclosed, so the XML cannot be parsed.
        assertTrue(fail("<rss><item>", new NewsStory.NewsRequestFactory(URL)) instanceof ParseError);
    }

    private static <T> T load(String file, RequestFactory<T> factory) {
        Delivery<T> delivery = deliver(read(file), factory);
        assertNull(delivery.error);
        return delivery.result;
    }

    private static <T> VolleyError fail(String body, RequestFactory<T> factory) {
        return deliver(body.getBytes(), factory).error;
    }

    /**
     * Written by a listener on the main thread while deliver() polls. done is set by either
     * listener, so a null result with done set still counts as an answer.
     */
    private static class Delivery<T> {
        T result;
        VolleyError error;
        boolean done;
    }

    /** Runs the request through a Volley queue whose network answers with the given body. */
    private static <T> Delivery<T> deliver(byte[] body, RequestFactory<T> factory) {
        final Delivery<T> delivery = new Delivery<>();
        // Uses no cache, a network whose answer is always the given body, and one network thread.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> new NetworkResponse(body), 1);
        queue.start();
        queue.add(factory.newRequest(response -> {
            delivery.result = response;
            delivery.done = true;
        }, error -> {
            delivery.error = error;
            delivery.done = true;
        }));
        // Volley delivers its responses by posting to the main looper, which under Robolectric
        // runs only when idled. The loop idles it every 5 ms until a listener has answered, or for
        // at most 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!delivery.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Stops the queue's threads so they do not outlive the test.
        queue.stop();
        // Fails with no answer if neither listener ran within the 10 s.
        assertTrue("no answer", delivery.done);
        return delivery;
    }

    private static byte[] read(String file) {
        try (InputStream in = FeedParsingTest.class.getResourceAsStream("/feeds/" + file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the resource in 4 KB chunks until read returns -1 at its end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
