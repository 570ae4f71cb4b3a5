/*
 * Checks the settings screen: its version line and four switches for weather, audio autoplay,
 * video autoplay and push notifications. Each switch must first match the setting it controls,
 * then flip it when clicked, and still show the flipped state after going home and reopening.
 * Weather and video are read from the settings preferences, audio autoplay from the running
 * MediaService, and push from the notifications library. open clicks the settings entry, idles 300
 * ms and returns the fragment in mainContent.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.localytics.android.Localytics;
import com.quavaren.media.MediaService;
import com.talvetix.relevantradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void switchesChangeWhatTheyControlAndComeBackAsSet() throws Exception {
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = open(activity);
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Host.service supplies the running MediaService, whose queue autoplay the audio switch
        // controls.
        MediaService media = Host.service(MediaService.class);
        // The manifest's version 1.0, build 1.
        assertEquals(activity.getString(R.string.feature_app_settings_version_format,
                activity.getString(R.string.app_name), "1.0", 1), settings._version.getText().toString());
        assertEquals(WeatherFragment.isWeatherEnabled(prefs), settings._weather.isChecked());
        assertEquals(media.isQueueAutoplay(), settings._audioAutoPlay.isChecked());
        assertEquals(VideoActivity.isVideoAutoplayEnabled(prefs), settings._videoAutoPlay.isChecked());
        // The push switch shows notifications enabled, which is the inverse of the library's
        // disabled flag.
        assertEquals(!Localytics.areNotificationsDisabled(), settings._push.isChecked());

        // The starting values are saved, so the checks hold whichever way each switch started.
        boolean weather = settings._weather.isChecked(), audio = settings._audioAutoPlay.isChecked(),
                video = settings._videoAutoPlay.isChecked(), push = settings._push.isChecked();
        settings._weather.performClick();
        settings._audioAutoPlay.performClick();
        settings._videoAutoPlay.performClick();
        settings._push.performClick();
        // 300 ms gives the changes time to reach the preferences, the service and the library
        // before they are read.
        Host.idle(300);
        assertEquals(!weather, WeatherFragment.isWeatherEnabled(prefs));
        assertEquals(!audio, media.isQueueAutoplay());
        assertEquals(!video, VideoActivity.isVideoAutoplayEnabled(prefs));
        // push was the old enabled state, so after the flip the disabled flag equals it.
        assertEquals(push, Localytics.areNotificationsDisabled());

        // Opened again, the screen shows them as set.
        activity.findViewById(R.id.mainMenuHome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings = open(activity);
        assertEquals(!weather, settings._weather.isChecked());
        assertEquals(!audio, settings._audioAutoPlay.isChecked());
        assertEquals(!video, settings._videoAutoPlay.isChecked());
        assertEquals(!push, settings._push.isChecked());
    }

    private static SettingsFragment open(MainActivity activity) {
        activity.findViewById(R.id.mainMenuSettings).performClick();
        // The push state loads in the background, the autoplay state comes from the media service.
        Host.idle(300);
        // The cast fails if the screen in mainContent is not the settings screen.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }
}
