/*
 * Covers downloading podcast episodes under Robolectric. A PodcastActivity is opened on a feed
 * from ContentServer, and download buttons are tapped and confirmed. The tests follow progress
 * broadcasts, row states, files on disk and the records of the application's audio and prayer
 * download managers. Tests that need a download still running when checked or cancelled raise
 * PacedMedia.pauseMillis, and tearDown puts it back to 100. Some tests then move to MainActivity's
 * downloads list to play or remove a file. The last test makes downloads fail for lack of network
 * or storage.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.MediaService;
import com.quavaren.relevantradio.data.Download;
import com.quavaren.relevantradio.data.Podcast;
import com.quavaren.stubs.ContentServer;
import com.quavaren.stubs.PacedMedia;
import com.talvetix.relevantradio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private Application _app;
    /**
     * The open podcast screen, set by openPodcast and destroyed by tests that move to the main
     * screen.
     */
    private ActivityController<PodcastActivity> _podcast;

    @Before
    public void setUp() throws Exception {
        Host.start();
        _app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Restores the value some tests raise, so later tests start from 100.
        PacedMedia.pauseMillis = 100;
    }

    @Test
    public void episodeDownloadsWithProgressThenPlaysFromDownloadsAndIsRemoved() {
        ListView episodes = openPodcast("Morning Air", "morning-air", false);
        List<Integer> percents = new ArrayList<>();
        IntentFilter progress = new IntentFilter(DownloadService.ACTION_PROGRESS);
        // An IntentFilter with a data scheme matches only intents whose data has that scheme, so
        // progress broadcasts must carry an http link.
        progress.addDataScheme("http");
        LocalBroadcastManager.getInstance(_app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast without a progress extra.
                percents.add(intent.getIntExtra(DownloadService.EXTRA_PROGRESS, -1));
            }
        }, progress);
        row(episodes, 0).findViewById(R.id.episodeDownloadButton).performClick();
        // The tap first shows an alert saying the download will start; confirmAlert presses OK on
        // it.
        assertEquals(_app.getString(R.string.download_will_start), confirmAlert());

        // Progress, then the row's (selected) download button is back and the player says Remove.
        assertTrue(Host.idleUntil(() -> row(episodes, 0).findViewById(R.id.episodeDownloadButton).isShown()
                && row(episodes, 0).findViewById(R.id.episodeDownloadButton).isSelected(), 10000));
        // At least three reports, the first below 100 and the last exactly 100.
        assertTrue(percents.size() > 2 && percents.get(0) < 100 && percents.get(percents.size() - 1) == 100);
        assertFalse(row(episodes, 0).findViewById(R.id.episodeDownloadProgressContainer).isShown());
        assertEquals(_app.getString(R.string.podcast_remove), label(episodes.getRootView(), R.id.podcastDownloadButton));

        Download download = ((RelevantRadioApplication) _app).getAudioDownloadManager().getDownloads().get(0);
        File file = new File(download.getFilePath());
        // The saved file has the full length of the served episode.
        assertEquals(95910, file.length());
        // The record outlives the process: a new manager reads it back whole.
        List<Download> saved = new DownloadManager(_app, false).getDownloads();
        assertEquals("Morning Air - 1", saved.get(0).getName());
        // The episode's date survives the round trip through storage.
        assertEquals(download.getEpisode().getDate(), saved.get(0).getEpisode().getDate());

        // Back to the main screen, whose Downloads (audio) lists it; tapping it plays the file.
        _podcast.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainMenuDownloads).performClick();
        Host.idle(300);
        ListView downloads = main.findViewById(R.id.downloadsList);
        assertEquals("Morning Air - 1", label(row(downloads, 0), R.id.downloadItemTitle));
        // Registers the file's URI with Host before playing it.
        Host.mediaInfo(Uri.fromFile(file).toString(), 60000);
        // Tapping the row plays the local file, which is reported as its file URI.
        downloads.performItemClick(row(downloads, 0), 0, 0);
        MediaService media = Host.service(MediaService.class);
        String fileUri = Uri.fromFile(file).toString();
        assertTrue(Host.idleUntil(() -> media.isPlaying() && fileUri.equals(media.getOriginalStreamUrl()), 5000));

        // Remove, confirmed: file and record go, the list empties.
        main.findViewById(R.id.downloadRemoveButton).performClick();
        // Removal asks for confirmation first.
        assertEquals(_app.getString(R.string.download_delete_confirmation), confirmAlert());
        Host.idle(300);
        assertFalse(file.exists());
        assertEquals(0, downloads.getAdapter().getCount());
        assertTrue(((RelevantRadioApplication) _app).getAudioDownloadManager().getDownloads().isEmpty());
    }

    @Test
    public void prayerDownloadCancelledMidwayLeavesNothing() {
        ListView episodes = openPodcast("The Holy Rosary", "rosary", true);
        // A slower pace keeps the download running long enough to show partial progress and to be
        // cancelled.
        PacedMedia.pauseMillis = 1000;
        row(episodes, 0).findViewById(R.id.episodeDownloadButton).performClick();
        confirmAlert();
        // The row's ring fills.
        assertTrue(Host.idleUntil(() -> row(episodes, 0).findViewById(R.id.episodeDownloadProgressContainer).isShown()
                && label(row(episodes, 0), R.id.episodeDownloadProgressLabel).matches("[1-9][0-9]?%"), 8000));
        DownloadManager prayers = ((RelevantRadioApplication) _app).getPrayerDownloadManager();
        // The folder holding the prayer file, which must be empty after the cancel.
        File folder = new File(prayers.getDownloads().get(0).getFilePath()).getParentFile();
        // Its own space: not among the audio downloads.
        assertTrue(((RelevantRadioApplication) _app).getAudioDownloadManager().getDownloads().isEmpty());

        // Tapping the progress ring cancels the download after a confirmation.
        row(episodes, 0).findViewById(R.id.episodeDownloadProgressContainer).performClick();
        assertEquals(_app.getString(R.string.download_cancel_confirmation), confirmAlert());
        assertTrue(Host.idleUntil(() -> folder.list().length == 0, 3000));
        assertTrue(prayers.getDownloads().isEmpty());
        // No download stays active in the service, and the row's button is no longer selected.
        assertTrue(Host.service(DownloadService.class).getActiveDownloads().isEmpty());
        assertFalse(row(episodes, 0).findViewById(R.id.episodeDownloadButton).isSelected());
    }

    @Test
    public void anotherEpisodesFinishedDownloadPlaysFromItsFileOnceChosen() {
        ListView episodes = openPodcast("Morning Air", "morning-air", false);
        row(episodes, 1).findViewById(R.id.episodeDownloadButton).performClick();
        confirmAlert();
        assertTrue(Host.idleUntil(() -> row(episodes, 1).findViewById(R.id.episodeDownloadButton).isShown()
                && row(episodes, 1).findViewById(R.id.episodeDownloadButton).isSelected(), 10000));

        // The only audio download is row 1's, since it is the only one started.
        String fileUri = ((RelevantRadioApplication) _app).getAudioDownloadManager().getDownloads().get(0).getFileUri();
        Host.mediaInfo(fileUri, 60000);
        // Choosing the row makes the player show Remove, because that episode has a file.
        Host.tapRow(episodes, 1);
        assertTrue(episodes.getRootView().findViewById(R.id.podcastDownloadButton).isShown());
        assertEquals(_app.getString(R.string.podcast_remove), label(episodes.getRootView(), R.id.podcastDownloadButton));
        MediaService media = Host.service(MediaService.class);
        assertTrue(Host.idleUntil(() -> media.isPlaying() && fileUri.equals(media.getOriginalStreamUrl()), 5000));
    }

    @Test
    public void aDownloadCancelledElsewhereLeavesTheOneBelowItItsRow() throws Exception {
        ListView episodes = openPodcast("Morning Air", "morning-air", false);
        // Slow enough that both downloads are still running when one is cancelled.
        PacedMedia.pauseMillis = 500;
        for (int i = 0; i < 2; i++) {
            // Clicks views made by the adapter rather than the list's laid-out children.
            episodes.getAdapter().getView(i, null, episodes).findViewById(R.id.episodeDownloadButton).performClick();
            confirmAlert();
        }
        _podcast.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainMenuDownloads).performClick();
        Host.idle(300);
        ListView downloads = main.findViewById(R.id.downloadsList);
        Download first = (Download) downloads.getAdapter().getItem(0);
        Download second = (Download) downloads.getAdapter().getItem(1);

        // The podcast's ring cancels the upper one; the lower one's progress comes on before the list reloads.
        Host.service(DownloadService.class).cancelDownload(first.getLink());
        // Real time passes for the download threads before the main looper is idled.
        Thread.sleep(1200);
        Host.idle(300);
        // The cancelled download has left the list, and the other has moved up to row 0 with its
        // own link.
        assertEquals(1, downloads.getAdapter().getCount());
        assertEquals(second.getLink(), ((Download) downloads.getAdapter().getItem(0)).getLink());
        // Row 0 shows a partial percentage, so progress reaches the item now in that row and not
        // the one removed.
        assertTrue(Host.idleUntil(() -> row(downloads, 0) != null
                && label(row(downloads, 0), R.id.downloadItemProgressLabel).matches("[1-9][0-9]?%"), 3000));
    }

    @Test
    public void downloadNeedsNetworkAndStorage() throws Exception {
        ListView episodes = openPodcast("Morning Air", "morning-air", false);
        ConnectivityManager connectivity = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the tap shows the no-network alert instead of starting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(episodes, 0).findViewById(R.id.episodeDownloadButton).performClick();
        assertEquals(_app.getString(R.string.download_no_network), confirmAlert());

        // A file where the downloads folder belongs: no folder can be made.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A plain file named downloads in the files directory blocks creating the downloads
        // folder.
        assertTrue(new File(_app.getFilesDir(), "downloads").createNewFile());
        row(episodes, 0).findViewById(R.id.episodeDownloadButton).performClick();
        assertEquals(_app.getString(R.string.download_storage_unavailable), confirmAlert());
        // Neither failure left a record.
        assertTrue(((RelevantRadioApplication) _app).getAudioDownloadManager().getDownloads().isEmpty());
    }

    private ListView openPodcast(String name, String permalink, boolean isPrayer) {
        Podcast podcast = new Podcast(name, ContentServer.BASE + "/feeds/shows/" + permalink + ".xml", null, permalink, isPrayer);
        _podcast = Robolectric.buildActivity(PodcastActivity.class, PodcastActivity.createIntent(_app, podcast)).setup();
        ListView episodes = _podcast.get().findViewById(R.id.podcastEpisodeList);
        // Waits up to 5 seconds for the feed to load and rows to appear.
        assertTrue(Host.idleUntil(() -> episodes.getChildCount() > 0, 5000));
        return episodes;
    }

    private static View row(ListView list, int position) {
        // getChildAt counts laid-out children, so it matches the adapter position only while the
        // list is scrolled to the top.
        return list.getChildAt(position);
    }

    private static String label(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Presses OK on the alert shown and gives its message. */
    private static String confirmAlert() {
        // Idles first so the dialog from the tap is showing, and again after the click so its
        // action runs.
        Host.idle(100);
        // Takes the most recent dialog, so the alert must be the last one shown.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        return message;
    }
}
