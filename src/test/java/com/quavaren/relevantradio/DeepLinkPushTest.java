/*
 * Opens MainActivity through links and a plain launch, then checks which fragment fills the main
 * content area or which activity is started. view resolves each link through the package manager,
 * so a link counts only if the manifest routes it to MainActivity. open builds and sets up the
 * activity with that intent, or with the launcher intent when the link is null. Push tests hand a
 * message to Localytics and inspect the notification posted and its tap intent, and the last test
 * toggles the settings push switch off and on.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.localytics.android.Localytics;
import com.quavaren.relevantradio.data.Podcast;
import com.talvetix.relevantradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Links reach MainActivity through the manifest's filter and open their screens; a push shows
 * with the app's styling and its tap opens the push's link.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkPushTest {

    private Application _app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        _app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void menuAndPrayerDownloadsLinksOpenTheirScreensAndUnknownOnesNothing() {
        ActivityController<MainActivity> controller = open("relevantradio://settings");
        assertTrue(screen(controller) instanceof SettingsFragment);

        // newIntent delivers the link to the running activity, as a link arriving while it is open
        // would be.
        controller.newIntent(view("relevantradio://prayer-downloads"));
        Fragment downloads = screen(controller);
        assertTrue(downloads instanceof DownloadsFragment);
        // The prayer-downloads link opens DownloadsFragment with the prayer-mode flag set in its
        // arguments.
        assertTrue(downloads.requireArguments().getBoolean("com.quavaren.relevantradio.PRAYER_MODE"));

        // No filter lets an unknown host in; handed over directly (as a push does), it changes nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("relevantradio://nowhere"))
                .setClass(_app, MainActivity.class));
        assertTrue(screen(controller) instanceof DownloadsFragment);
    }

    @Test
    public void showAndAudioPrayerPermalinksOpenThatPodcast() {
        // Show and audio-prayer links start PodcastActivity instead of changing the main screen.
        open("relevantradio://shows/patrick-madrid");
        assertEquals("patrick-madrid", openedPodcast().getPermalink());

        open("relevantradio://audio-prayers/chaplet");
        Podcast prayer = openedPodcast();
        assertEquals("chaplet", prayer.getPermalink());
        // The audio-prayers path marks the podcast as a prayer.
        assertTrue(prayer.isPrayer());
    }

    private Podcast openedPodcast() {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polls for, since a captured
        // local must be effectively final.
        assertTrue(Host.idleUntil(() -> (started[0] = shadowOf(_app).getNextStartedActivity()) != null, 5000));
        assertEquals(PodcastActivity.class.getName(), started[0].getComponent().getClassName());
        // The podcast travels as a Parcelable extra.
        return started[0].getParcelableExtra("com.quavaren.relevantradio.PODCAST");
    }

    @Test
    public void pushShowsWithTheAppsStylingAndItsTapOpensItsLink() {
        ActivityController<MainActivity> controller = open(null);
        // Hands Localytics a push with a message and a link, as if one had arrived.
        Localytics.handlePushReceived("Pray with us tonight", "relevantradio://basic-prayers");

        NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        // Styling means the app's notification icon, its dark primary color and a large icon.
        assertEquals(ContextCompat.getColor(_app, R.color.colorPrimaryDark), notification.color);
        assertTrue(notification.getLargeIcon() != null);

        // The saved intent behind the tap targets MainActivity; delivering it opens the prayer
        // list that the link names.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        // Gives the link time to swap the screen before the check.
        Host.idle(300);
        assertTrue(screen(controller) instanceof PrayerListFragment);
    }

    @Test
    public void switchingPushOffInSettingsStopsPushes() {
        ActivityController<MainActivity> controller = open("relevantradio://settings");
        // Lets the settings screen load so that the switch shows the saved state, which starts on.
        Host.idle(500);
        android.widget.CompoundButton pushSwitch = controller.get().findViewById(R.id.settingsPushSwitch);
        assertTrue(pushSwitch.isChecked());

        // Switching off disables Localytics notifications, and a push received then posts nothing.
        pushSwitch.performClick();
        assertTrue(Localytics.areNotificationsDisabled());
        Localytics.handlePushReceived("Not shown", "relevantradio://home");
        NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // A second click enables notifications again.
        pushSwitch.performClick();
        assertFalse(Localytics.areNotificationsDisabled());
    }

    private Intent view(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolution goes through the manifest filters; a link that no filter accepts gives null
        // here.
        ResolveInfo info = _app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        // Pins the intent to the resolved activity so Robolectric builds that class.
        return intent.setClassName(_app, info.activityInfo.name);
    }

    private ActivityController<MainActivity> open(String link) {
        // A null link means a plain launch with the package's launcher intent.
        Intent intent = link == null ? _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName()) : view(link);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Host.idle(200);
        return controller;
    }

    private static Fragment screen(ActivityController<MainActivity> controller) {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }
}
