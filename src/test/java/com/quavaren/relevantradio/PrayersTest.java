/*
 * Tests the prayer side of MainActivity. It covers each prayer-menu list with its images, a prayer
 * opened in PrayerActivity and switched to Latin, the feast-day title and its delayed retry after
 * a failed load, and the prayer-request recorder from permission through recording, preview, mail
 * and deletion. It also checks the snackbar shown when the microphone is refused. Host.start runs
 * before every test, but each test calls launch itself, so a test can change a served feed before
 * the activity loads it. _controller is kept so that Host.answerPermissions can answer the
 * activity's permission requests.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.stubs.ContentServer;
import com.talvetix.relevantradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrayersTest {

    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    @Before
    public void start() throws Exception {
        Host.start();
    }

    private void launch() {
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = _controller.get();
    }

    /** A tap, then the frame after it. */
    private void tap(int id) {
        _activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPrayerEntryListsItsPrayersAndOpensOneToTranslate() {
        launch();
        // list keeps the last entry's list, the basic prayers, for the checks after the loop.
        // shown is a per-entry final copy that the lambda can capture.
        ListView list = null;
        for (int entry : new int[] {R.id.prayerMenuCarols, R.id.prayerMenuBeforeMass, R.id.prayerMenuAfterMass,
                R.id.prayerMenuDevotions, R.id.prayerMenuLatin, R.id.prayerMenuConfessionHelper, R.id.prayerMenuBasic}) {
            tap(entry);
            ListView shown = list = _activity.findViewById(R.id.prayerList);
            // At least three rows must be laid out before getChildAt(0) below can read the first
            // row.
            assertTrue(Host.idleUntil(() -> shown.getChildCount() >= 3, 5000));
            assertNotNull(((ImageView) shown.getChildAt(0).findViewById(R.id.prayerItemImage)).getDrawable());
        }
        assertEquals("Our Father", ((TextView) list.getChildAt(1).findViewById(R.id.prayerItemName)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);

        // The intent started by the item click builds PrayerActivity directly.
        PrayerActivity prayer = Robolectric.buildActivity(PrayerActivity.class,
                shadowOf(_activity).getNextStartedActivity()).setup().get();
        WebView content = prayer.findViewById(R.id.prayerContent);
        // The WebView content arrives through loadDataWithBaseURL. Translating reloads it with the
        // Latin text and hides the translate button.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("hallowed be thy name"));
        prayer.findViewById(R.id.prayerTranslateButton).performClick();
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Pater noster, qui es in caelis"));
        assertFalse(prayer.findViewById(R.id.prayerTranslateButton).isShown());
    }

    @Test
    public void feastDayShowsTodaysItem() {
        launch();
        TextView title = _activity.findViewById(R.id.feastDayTitle);
        assertTrue(Host.idleUntil(() -> "Saint Benedict, Abbot".contentEquals(title.getText()), 5000));
    }

    @Test
    public void failedFeastDayLoadWaitsBeforeTryingAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Every request to the feast-day feed is counted and answered with a 500.
        ContentServer.handle("/feeds/feast-day.xml", exchange -> {
            requests.incrementAndGet();
            ContentServer.send(exchange, 500, "text/plain", new byte[0]);
        });
        try {
            launch();
            // After three seconds of idling, only one request has been made, so a failure is not
            // retried at once.
            Host.idle(3000);
            assertEquals(1, requests.get());
            // Moving the main looper one minute ahead releases the retry, and a second request
            // must follow.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertTrue(Host.idleUntil(() -> requests.get() == 2, 3000));
        } finally {
            // The handler would otherwise keep failing feast-day loads, so the context is removed
            // even when an assertion fails.
            ContentServer.start().removeContext("/feeds/feast-day.xml");
        }
    }

    @Test
    public void prayerRequestIsRecordedPlayedOfferedAndDeleted() throws Exception {
        launch();
        tap(R.id.prayerMenuRequest);
        tap(R.id.recordAudioRecordButton);
        // Granting the permission lets the recording that the record button asked for go ahead.
        Host.answerPermissions(_controller, true);
        // The countdown stops the recording after 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        ListView list = _activity.findViewById(R.id.recordAudioList);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1, 5000));
        assertEquals("30 sec", ((TextView) list.getChildAt(0).findViewById(R.id.recordAudioItemDuration)).getText().toString());
        // The file behind the row is kept to compare sizes and to check deletion later.
        File recording = ((PrayerRequestFragment.RecordAudioFile) list.getItemAtPosition(0)).filePath;

        tap(R.id.recordAudioPreviewButton);
        // Preview starts a service whose data is the recording's file URI.
        assertEquals(Uri.fromFile(recording), shadowOf(_activity.getApplication()).getNextStartedService().getData());
        tap(R.id.recordAudioSendButton);
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser intent does.
        Intent send = shadowOf(_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A content:// link with read permission, through which the mail app reads the recording.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = _activity.getContentResolver().openInputStream(stream)) {
            // Reading through the content resolver must return as many bytes as the file holds.
            assertEquals(recording.length(), in.readAllBytes().length);
        }
        assertEquals(_activity.getString(R.string.settings_prayer_request_email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        list.getChildAt(0).performLongClick();
        // The long click starts selection, and 200 ms lets the overlay appear before the height
        // check.
        Host.idle(200);
        // The overlay over the controls leaves the list in sight while recordings are selected.
        assertTrue(list.getHeight() > 0);
        tap(R.id.delete);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 0, 5000));
        // Delete removes both the row and the file on disk.
        assertFalse(recording.exists());
    }

    @Test
    public void refusedMicrophoneShowsSnackbar() {
        launch();
        tap(R.id.prayerMenuRequest);
        tap(R.id.recordAudioRecordButton);
        Host.answerPermissions(_controller, false);
        // The expected text is the permission message formatted with the app name.
        String message = _activity.getString(R.string.feature_record_audio_no_permission, _activity.getString(R.string.app_name));
        ArrayList<View> shown = new ArrayList<>();
        assertTrue(Host.idleUntil(() -> {
            // The search repeats on each check because the snackbar is added after the refusal.
            // shown only grows, so any match ends the wait.
            _activity.getWindow().getDecorView().findViewsWithText(shown, message, View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        }, 3000));
    }
}
