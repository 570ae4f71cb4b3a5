package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.Button;

import com.quavaren.media.MediaService;
import com.quavaren.relevantradio.preroll.PrerollVideoActivity;
import com.quavaren.stubs.ContentServer;
import com.quavaren.stubs.LiveStream;
import com.talvetix.relevantradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

    @Test
    public void playButtonPlaysTheLiveStreamWithItsTitlesAndStopEndsIt() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // Today's preroll was shown already.
        app.getSharedPreferences("preroll", Context.MODE_PRIVATE).edit().putLong("preroll", System.currentTimeMillis()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> titles = new ArrayList<>();
        // Titles are what follows " - " in each track's first field, as the mini-player shows
        // them; for "Artist - Song", indexOf gives 6, plus 3 is 9, which leaves "Song".
        for (String[] track : LiveStream.tracks()) {
            titles.add(track[0].substring(track[0].indexOf(" - ") + 3));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Started in the foreground before anything plays (a start refused in the background): its placeholder can be drawn.
        MediaService media = Host.service(MediaService.class);
        // Start id 1 is passed by hand because this start does not go through Host.deliverStarts.
        media.onStartCommand(new Intent(app, MediaService.class).putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true), 0, 1);
        Host.idle(100);
        Notification.Builder.recoverBuilder(app, shadowOf(media).getLastForegroundNotification()).createContentView();

        // Notification id 1 below is the one the media service posts while it plays.
        activity._playButton.performClick();
        // Playing, with a title from the stream's metadata on the mini-player and the notification.
        assertTrue(Host.idleUntil(() -> Host.service(MediaService.class).isPlaying()
                && !Host.service(MediaService.class).isBuffering()
                && titles.contains(activity._playerTitle.getText().toString())
                && activity._playerTitle.getText().toString().equals(String.valueOf(
                        shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE)))
                // the notification follows the session's state: playing live, its action is Stop
                && app.getString(R.string.mediaplayer_notification_label_stop).equals(
                        shadowOf(notifications).getNotification(1).actions[0].title.toString()), 30000));
        assertTrue(Host.shows(activity._playButton, R.drawable.ic_stop));
        assertEquals(View.VISIBLE, activity._playerDivider.getVisibility());
        // A live stream has no length, and the session gives none.
        assertEquals(0, new MediaControllerCompat(app, media.getSessionToken()).getMetadata()
                .getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        // A second press while live stops playback rather than pausing it, so the title row must
        // disappear within five seconds.
        activity._playButton.performClick();
        assertTrue(Host.idleUntil(() -> !Host.service(MediaService.class).isPlaying()
                && activity._playerTitle.getVisibility() == View.GONE, 5000));
        assertTrue(Host.shows(activity._playButton, R.drawable.ic_play));
        assertEquals(View.GONE, activity._menuPlayerButton.getVisibility());
    }

    @Test
    public void duePrerollShowsOnceADayAndItsButtonOpensTheLinkThenPlays() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // No preroll timestamp is stored here, so the preroll is due and the first press must open
        // the video instead of playing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity main = shadowOf(activity);

        activity._playButton.performClick();
        // The result of waiting is not checked; if no activity was started, the next line fails
        // instead.
        Host.idleUntil(() -> main.peekNextStartedActivityForResult() != null, 10000);
        ShadowActivity.IntentForResult preroll = main.getNextStartedActivityForResult();
        assertEquals(PrerollVideoActivity.class.getName(), preroll.intent.getComponent().getClassName());
        assertEquals(ContentServer.BASE + "/media/preroll.mp4", preroll.intent.getDataString());
        ActivityController<PrerollVideoActivity> video = Robolectric.buildActivity(PrerollVideoActivity.class, preroll.intent).setup();
        Button button = video.get().findViewById(R.id.button_preroll_video);
        assertEquals("Give today", button.getText().toString());
        // Nothing may be started before the preroll ends, since playback waits on its result.
        assertNull(shadowOf(app).getNextStartedService());

        button.performClick();
        // ButterKnife takes one click per frame.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.get().isFinishing());
        // The video's result is handed back to MainActivity by hand, as the system would when a
        // started-for-result activity finishes.
        main.receiveResult(preroll.intent, shadowOf(video.get()).getResultCode(), null);
        video.pause().stop().destroy();
        // RESULT_FIRST_USER is the code that tells MainActivity the button was pressed, so it
        // opens the give page as well as playing.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(video.get()).getResultCode());
        Intent web = main.peekNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ContentServer.BASE + "/pages/give.html", web.getDataString());
        assertLivePlayRequested(app);

        // Later the same day the button plays at once.
        activity._playButton.performClick();
        // The web intent is still the head of the queue, so this press opened neither the preroll
        // nor another page.
        assertSame(web, main.peekNextStartedActivity());
        assertLivePlayRequested(app);
        // Running the looper lets ButterKnife's posted re-enable happen before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call takes one started-service intent off the queue, so two calls in a row prove two
     * separate play requests.
     */
    private static void assertLivePlayRequested(Application app) {
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.quavaren.media.PLAY", play.getAction());
        assertEquals(app.getString(R.string.settings_stream_link), play.getDataString());
    }
}
