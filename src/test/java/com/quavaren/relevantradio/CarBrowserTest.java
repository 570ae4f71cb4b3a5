/*
 * Connects a MediaBrowserCompat client to the car browser service that Host provides, and checks
 * what it lists and what the session plays. Before each test the client must connect and share
 * MediaService's session token. Playback state is read through a controller built on that token,
 * and play requests go straight to the session callback from Host. Subscription results land in a
 * map keyed by parent id, which children polls until the entry appears.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;

import com.quavaren.media.MediaService;
import com.talvetix.relevantradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A media browser client, as a car is, browses RelevantRadioAuto and plays through MediaService.
 */
@RunWith(RobolectricTestRunner.class)
public class CarBrowserTest {

    private MediaBrowserCompat _browser;
    private MediaControllerCompat _controller;
    /**
     * Filled by subscription callbacks; children waits on it, so an entry is read only after its
     * load has arrived.
     */
    private final Map<String, List<MediaBrowserCompat.MediaItem>> _children = new HashMap<>();

    @Before
    public void connect() throws Exception {
        Host.start();
        _browser = new MediaBrowserCompat(RuntimeEnvironment.getApplication(), Host.carBrowser(),
                new MediaBrowserCompat.ConnectionCallback(), null);
        _browser.connect();
        assertTrue(Host.idleUntil(_browser::isConnected, 5000));
        // The browser hands out the same session that MediaService owns, so playback started
        // through it shows on the service.
        assertEquals(Host.service(MediaService.class).getSessionToken(), _browser.getSessionToken());
        // The session's own token carries its state (Robolectric's controllers see none through the browser).
        _controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(),
                Host.service(MediaService.class).getSessionToken());
    }

    @Test
    public void clientListsRootShowsAndEpisodesAndPlaysAnEpisode() {
        List<MediaBrowserCompat.MediaItem> root = children(_browser.getRoot());
        // The root has three items, and the first, "live stream", is playable directly.
        assertEquals(3, root.size());
        assertEquals("live stream", root.get(0).getMediaId());
        assertTrue(root.get(0).isPlayable());

        List<MediaBrowserCompat.MediaItem> shows = children("podcast");
        assertEquals("Morning Air", shows.get(0).getDescription().getTitle().toString());
        // A show's id is its category id, a comma and more, as "podcast,1" sits under "podcast".
        List<MediaBrowserCompat.MediaItem> episodes = children("podcast,1");
        MediaBrowserCompat.MediaItem episode = episodes.get(0);
        // Episode ids begin with "epiPodcast," followed by the episode's media address.
        assertTrue(episode.getMediaId().startsWith("epiPodcast,http://127.0.0.1:8089/media/"));

        // Calls the session callback directly rather than going through transport controls.
        Host.sessionCallback().onPlayFromMediaId(episode.getMediaId(), null);
        assertTrue(Host.idleUntil(() -> _controller.getPlaybackState() != null
                && _controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 15000));

        // The root's live item plays the station's stream.
        MediaService media = Host.service(MediaService.class);
        Host.sessionCallback().onPlayFromMediaId(root.get(0).getMediaId(), null);
        assertTrue(Host.idleUntil(() -> media.isPlaying() && RuntimeEnvironment.getApplication()
                .getString(R.string.settings_stream_link).equals(media.getOriginalStreamUrl()), 15000));
    }

    @Test
    public void voiceSearchForAnUnknownShowSetsTheSessionsError() {
        // A search for an unknown show puts the session in STATE_ERROR with the service's generic
        // error message.
        Host.sessionCallback().onPlayFromSearch("gardening hour", null);
        assertTrue(Host.idleUntil(() -> _controller.getPlaybackState() != null
                && _controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR, 5000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.media_service_error),
                _controller.getPlaybackState().getErrorMessage().toString());
    }

    @Test
    public void aShowAskedForBeforeItsCategoryIsReportedAsAnError() {
        // As by a client that kept its place across a restart of the service.
        List<String> errors = new ArrayList<>();
        // Subscribing to a show without loading its category first gives onError for that id, not
        // an empty list.
        _browser.subscribe("podcast,1", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onError(@NonNull String id) {
                errors.add(id);
            }
        });
        assertTrue(Host.idleUntil(() -> errors.contains("podcast,1"), 5000));
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) {
        _browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String id, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                _children.put(id, items);
            }
        });
        // Waits up to 10 seconds; if the load never arrives, this assertion fails rather than
        // returning null.
        assertTrue(Host.idleUntil(() -> _children.containsKey(parentId), 10000));
        return _children.get(parentId);
    }
}
