/*
 * Tests the main screen's content: the top and bottom banners, the show pager and the top stories
 * filled from the served feeds, plus the search bar and the stories screen's pull-to-refresh.
 * Before each test, launch starts Host, builds MainActivity on a 360×800 dp screen and waits up to
 * ten seconds until the top banner, shows and top stories adapters all have rows. Two tests
 * register an extra context on the content server to serve a custom or failing feed, and remove it
 * in finally. Opened links are checked by assertOpened, which reads the next intent the activity
 * started.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.stubs.ContentServer;
import com.sun.net.httpserver.HttpServer;
import com.talvetix.relevantradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainScreenTest {

    private MainActivity _activity;

    @Before
    public void launch() throws Exception {
        Host.start();
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting on all three adapters means each test starts only after those feeds have loaded.
        // If ten seconds pass first, assertTrue fails the setup.
        assertTrue(Host.idleUntil(() -> _activity._topBanner.getAdapter().getCount() > 0
                && _activity._shows.getAdapter().getCount() > 0 && _activity._topStories.getAdapter().getCount() > 0, 10000));
    }

    @Test
    public void mainScreenFillsFromTheStandInFeeds() {
        assertEquals(3, _activity._bottomBanner.getAdapter().getCount());
        Host.tap(_activity._topBanner.getChildAt(0));
        assertOpened(ContentServer.BASE + "/pages/give.html");

        // Today's four shows take six hours each of Central time; the pager opens on the one on air.
        String[] shows = {"Morning Air", "The Patrick Madrid Show", "Trending with Timmerie", "Go Ask Your Father"};
        // The Central hour, 0 to 23, divided by 6 gives an index from 0 to 3. For example, 14:00
        // gives 14 / 6 = 2, the third show.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago")).get(Calendar.HOUR_OF_DAY);
        assertEquals(shows[hour / 6], shownShow());
        Host.tap(_activity.findViewById(R.id.mainShowNext));
        assertEquals(1, _activity._shows.getCurrentItem());

        assertEquals("Pilgrims fill the cathedral for the jubilee",
                ((TextView) _activity._topStories.getChildAt(0).findViewById(R.id.mainStoryTitle)).getText().toString());
        Host.tap(_activity._topStories.getChildAt(0));
        assertOpened(ContentServer.BASE + "/pages/story-1.html");
    }

    @Test
    public void showPagerMovesOnWhenTheShowOnAirEnds() throws Exception {
        // The show on air ends five seconds from now (milliseconds of the Central day).
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
        // Adding ZONE_OFFSET and DST_OFFSET to UTC millis gives Central wall-clock millis, and %
        // 86400000 keeps only today's part. For example, 15:00 UTC in summer is 54000000 −
        // 18000000 = 36000000 ms, which is 10:00, so end = 36005000.
        long end = (now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) % 86400000L + 5000;
        // The indexed arguments are reused so that each show starts where the previous one ends,
        // and every show lasts one hour. The ${weekday:0} placeholder holds no % sign, so
        // String.format passes it through for ContentServer.fill.
        String schedule = String.format(Locale.US, "<schedule><day value=\"${weekday:0}\">"
                + "<show id=\"1\" name=\"Ending\" startms=\"%1$d\" endms=\"%2$d\"/>"
                + "<show id=\"2\" name=\"Next\" startms=\"%2$d\" endms=\"%3$d\"/>"
                + "<show id=\"3\" name=\"Later\" startms=\"%3$d\" endms=\"%4$d\"/></day></schedule>",
                end - 3600000, end, end + 3600000, end + 7200000);
        HttpServer server = ContentServer.start();
        // The context is registered before the activity below is built, so that activity's
        // schedule request gets this XML.
        server.createContext("/feeds/schedule.xml", exchange -> ContentServer.send(exchange, 200, "application/xml",
                ContentServer.fill(schedule).getBytes(StandardCharsets.UTF_8)));
        try {
            // A new activity is built because the one from launch loaded its schedule before this
            // one was served.
            _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(Host.idleUntil(() -> "Ending".equals(shownShow()), 10000));
            // The 20-second wait covers the five seconds left in Ending, so seeing Next proves
            // that the pager moved on without a tap.
            assertTrue(Host.idleUntil(() -> "Next".equals(shownShow()), 20000));
            Host.tap(_activity.findViewById(R.id.mainShowNext));
            assertEquals("Later", shownShow());
        } finally {
            // Removing the context in finally keeps this schedule away from any test that runs
            // afterwards.
            server.removeContext("/feeds/schedule.xml");
        }
    }

    @Test
    public void searchOpensTheSearchPageOnlyWithWords() {
        Host.tap(_activity.findViewById(R.id.searchbar_button));
        // With the field empty, the button starts nothing.
        assertNull(shadowOf(_activity).getNextStartedActivity());
        _activity._searchEditText.setText(" holy rosary ");
        Host.tap(_activity.findViewById(R.id.searchbar_button));
        // The expected link shows the query trimmed, with its inner space encoded as %20.
        assertOpened(ContentServer.BASE + "/pages/search.html?q=holy%20rosary");
    }

    @Test
    public void storiesListTheFeedAndRefreshEndsAfterAFeedFailure() throws Exception {
        Host.tap(_activity.findViewById(R.id.mainMenuStories));
        ListView list = _activity.findViewById(R.id.newsList);
        assertEquals(3, list.getAdapter().getCount());
        // Position 1 is the second row, so its story page is expected.
        list.performItemClick(null, 1, 1);
        assertOpened(ContentServer.BASE + "/pages/story-2.html");

        HttpServer server = ContentServer.start();
        // A 500 with an empty body makes the next news load fail.
        server.createContext("/feeds/news.xml", exchange -> ContentServer.send(exchange, 500, "text/plain", new byte[0]));
        try {
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
            // Setting the spinner and calling onRefresh directly stands in for the pull gesture.
            // The cast throws if the screen in mainContent does not implement OnRefreshListener.
            refresh.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) currentScreen()).onRefresh();
            // The spinner stopping while the list keeps its three rows shows that a failed refresh
            // ends the refresh state and leaves the loaded items in place.
            assertTrue(Host.idleUntil(() -> !refresh.isRefreshing(), 10000));
            assertEquals(3, list.getAdapter().getCount());
        } finally {
            server.removeContext("/feeds/news.xml");
        }
    }

    private Fragment currentScreen() {
        return _activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /** The name on the show page on screen (the only resumed one). */
    private String shownShow() {
        // The fragment manager can hold several show pages at once, and only the resumed one is on
        // screen. A null result means no page has resumed yet.
        for (Fragment page : _activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof ShowFragment && page.isResumed()) {
                return ((TextView) page.requireView().findViewById(R.id.showPageName)).getText().toString();
            }
        }
        return null;
    }

    private void assertOpened(String link) {
        // getNextStartedActivity removes the intent it returns, so each call checks the link
        // opened after the previous check.
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(link, intent.getDataString());
    }
}
