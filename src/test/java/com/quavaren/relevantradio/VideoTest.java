package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.relevantradio.data.Video;
import com.talvetix.relevantradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final Application _app = RuntimeEnvironment.getApplication();

    @Test
    public void videosMenuListsTheFeedAndATapPlaysThatVideoThenTheNext() throws Exception {
        Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.tap(main.findViewById(R.id.mainMenuVideos));
        ListView list = main.findViewById(R.id.videoList);
        // The feed arrives asynchronously, so the test polls for up to 5 s until all three items
        // are in the adapter.
        assertTrue(Host.idleUntil(() -> list.getCount() == 3, 5000));
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.videoItemTitle);
        assertEquals("A morning in the studio", title.getText().toString());

        // Clicks position 1 with id 1, the second item. Robolectric records the started intent
        // instead of launching it, so the intent is taken from the shadow and the activity is
        // built by hand.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        assertTrue(page(video).contains("\"rrVideo0002\""));
        assertTrue(page(video).contains("\"controls\":\"0\""));

        Host.tap(video._nextButton);
        assertTrue(page(video).contains("\"rrVideo0003\""));
        // The third video is the last of the three, so there is no next one to go to.
        assertFalse(video._nextButton.isEnabled());
    }

    @Test
    public void thePlayerPagesReportsDriveTheControlsAndAnEndedVideoPlaysTheNext() throws Exception {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, VideoActivity.createIntent(_app,
                Arrays.asList(new Video("a1", "A", null, null), new Video("b2", "B", null, null)), 0)).setup().get();
        ShadowWebView web = shadowOf(video._ytPlayer);
        // The list starts at index 0, so there is no earlier video.
        assertFalse(video._previousButton.isEnabled());

        report(web, "onReady");
        report(web, "onStateChange", 1);
        assertTrue(video._playButton.isSelected());
        // The page answers the progress query: 360 s long, at 90 s.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("[360,90]");
        assertEquals("1:30", video._time.getText().toString());
        assertEquals("4:30", video._timeRemaining.getText().toString());
        // 90 of 360 s is a quarter, and the assertion implies a seek bar scale of 1000: 90 * 1000
        // / 360 = 250. The remaining 270 s shows as 4:30.
        assertEquals(250, video._seekBar.getProgress());


        // Autoplay is on by default: the end of a video loads the next one.
        report(web, "onStateChange", 0);
        assertTrue(page(video).contains("\"b2\""));
        Host.tap(video._previousButton);
        assertTrue(page(video).contains("\"a1\""));
    }

    @Test
    public void anEmptyListShowsTheErrorAndFinishes() {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                VideoActivity.createIntent(_app, Collections.<Video>emptyList(), 0)).create().get();

        assertEquals(_app.getString(R.string.video_error_initializing), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }

    private static String page(VideoActivity video) {
        return shadowOf(video._ytPlayer).getLastLoadDataWithBaseURL().data;
    }

    /** Calls the player page's bridge as the page's script would. */
    private static void report(ShadowWebView web, String name, Object... args) throws Exception {
        // Every public method with that name is invoked with the given arguments, and a name with
        // no match calls nothing. The 100 ms idle afterwards lets work the bridge posted to the
        // main thread run.
        Object bridge = web.getJavascriptInterface("YTBridge");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        Host.idle(100);
    }
}
