/*
 * Routes a deep link by its host to a screen in MainActivity. Most hosts build a throwaway
 * TextView carrying a menu item's id and title and pass it to the same click handler a real menu
 * tap would use; the hosts "shows" and "audio-prayers" may instead carry a permalink in the path.
 * A null or unknown host does nothing, and the scheme is not checked.
 */
package com.quavaren.relevantradio;

import android.net.Uri;
import android.widget.TextView;

import com.talvetix.relevantradio.R;

/**
 * Class which handles redirecting to the appropriate place when the user enters the app
 * via deep link.
 */
public class DeepLinkManager {

    /**
     * Throwing here also blocks creation through reflection.
     */
    private DeepLinkManager() {
        throw new RuntimeException("Do not instantiate this.");
    }

    public static void handleUri(MainActivity activity, Uri data) {

        // For a hierarchical URI whose authority is "shows" and whose path is "/my-show", the host
        // is "shows".
        String host = data.getHost();
        if (host == null) {
            return;
        }
        // Matching is exact and case-sensitive, so "Home" falls through every case.
        switch (host) {
            // Main Menu
            case "home":
                showMainMenuItem(activity, R.id.mainMenuHome, R.string.menu_main_home);
                break;
            case "resources":
                showMainMenuItem(activity, R.id.mainMenuResources, R.string.menu_main_faith);
                break;
            case "stories":
                showMainMenuItem(activity, R.id.mainMenuStories, R.string.menu_main_stories);
                break;
            case "podcast-downloads":
                showMainMenuItem(activity, R.id.mainMenuDownloads, R.string.menu_main_downloads);
                break;
            case "stations":
                showMainMenuItem(activity, R.id.mainMenuStations,
                        R.string.menu_main_stations_list);
                break;
            case "settings":
                showMainMenuItem(activity, R.id.mainMenuSettings, R.string.menu_main_settings);
                break;
            case "advertise":
                showMainMenuItem(activity, R.id.mainMenuAdvertise, R.string.menu_main_advertise);
                break;
            case "give":
                showMainMenuItem(activity, R.id.mainMenuGive, R.string.menu_main_give);
                break;
            case "contact":
                showMainMenuItem(activity, R.id.mainMenuConnect, R.string.menu_main_contact);
                break;
            case "events":
                showMainMenuItem(activity, R.id.mainMenuEvents, R.string.menu_main_events);
                break;
            case "alarm":
                showMainMenuItem(activity, R.id.mainMenuAlarm, R.string.menu_main_alarm);
                break;
            case "listen":
                showMainMenuItem(activity, R.id.mainMenuListen, R.string.menu_main_listen);
                break;
            case "videos":
                showMainMenuItem(activity, R.id.mainMenuVideos, R.string.menu_main_videos);
                break;
            case "shows":
                // Without a usable path this falls back to the shows list; otherwise the permalink
                // opens that podcast directly.
                String podcastPermalink = getPath(data);
                if (podcastPermalink == null) {
                    showMainMenuItem(activity, R.id.mainMenuPodcasts, R.string.menu_main_shows);
                } else {
                    // The flag is false here and true for audio prayers below; both go to the same
                    // method.
                    activity.showPodcastWithPermalink(false, podcastPermalink);
                }
                break;

            // Faith Resource Menu
            case "devotions":
                showPrayerMenuItem(activity, R.id.prayerMenuDevotions, R.string.menu_prayer_devotions);
                break;
            case "confession-helper":
                showPrayerMenuItem(activity, R.id.prayerMenuConfessionHelper, R.string.menu_prayer_confession_helper);
                break;
            case "prayer-request":
                showPrayerMenuItem(activity, R.id.prayerMenuRequest, R.string.menu_prayer_request);
                break;
            case "basic-prayers":
                showPrayerMenuItem(activity, R.id.prayerMenuBasic, R.string.menu_prayer_basic);
                break;
            case "audio-prayers":
                // Same pattern as "shows", but the fallback is the audio prayers menu entry.
                String prayerPermalink = getPath(data);
                if (prayerPermalink == null) {
                    showPrayerMenuItem(activity, R.id.prayerMenuAudio, R.string.menu_prayer_audio);
                } else {
                    activity.showPodcastWithPermalink(true, prayerPermalink);
                }
                break;
            case "prayer-downloads":
                showPrayerMenuItem(activity, R.id.prayerMenuDownloads, R.string.menu_prayer_downloads);
                break;
            case "latin-prayers":
                showPrayerMenuItem(activity, R.id.prayerMenuLatin, R.string.menu_prayer_latin);
                break;
            case "prayers-before-mass":
                showPrayerMenuItem(activity, R.id.prayerMenuBeforeMass,
                        R.string.menu_prayer_before_mass);
                break;
            case "prayers-after-mass":
                showPrayerMenuItem(activity, R.id.prayerMenuAfterMass,
                        R.string.menu_prayer_after_mass);
                break;
            case "todays-mass":
                showPrayerMenuItem(activity, R.id.prayerMenuMassToday, R.string.menu_prayer_mass_today);
                break;
            case "daily-readings":
                showPrayerMenuItem(activity, R.id.prayerMenuReadings, R.string.menu_prayer_readings);
                break;
            case "mass-near-me":
                showPrayerMenuItem(activity, R.id.prayerMenuMassNear, R.string.menu_prayer_mass_near);
                break;
        }
    }

    /**
     * The TextView is never attached to a layout; it only carries the id and title that a tapped
     * menu item would have.
     */
    private static void showMainMenuItem(MainActivity activity, int viewId, int titleId) {
        TextView textView = new TextView(activity);
        textView.setId(viewId);
        textView.setText(activity.getString(titleId));
        activity.onMainMenuItemClick(textView);
    }

    /**
     * Same as showMainMenuItem, but dispatched to the prayer menu's click handler.
     */
    private static void showPrayerMenuItem(MainActivity activity, int viewId, int titleId) {
        TextView textView = new TextView(activity);
        textView.setId(viewId);
        textView.setText(activity.getString(titleId));
        activity.onPrayerMenuItemClick(textView);
    }

    /**
     * Drops just the leading character: "/my-show" gives "my-show", "/a/b" gives "a/b" and "/abc/"
     * keeps its slash as "abc/"; a null path or a bare "/" gives null.
     */
    private static String getPath(Uri uri) {
        String path = uri.getPath();
        if (path != null && path.length() >= 2) {
            return path.substring(1);
        } else {
            return null;
        }
    }
}
