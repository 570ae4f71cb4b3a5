package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;

import com.talvetix.relevantradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {

    /**
     * Set by openDrawer() and used by tests that pause, resume or recreate the activity.
     */
    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void drawerShowsWeatherOfNearestPlaceAndRefreshesFromNewFix() {
        Host.location(true, 41.9, -87.7);
        openDrawer();
        // The fix and the weather answer come back asynchronously, so the test waits up to 5 s for
        // the place name.
        assertTrue(Host.idleUntil(() -> text(R.id.weatherStatus).equals("CHICAGO"), 5000));
        // Builds the expected date the same way, upper-cased in US English, so the check holds on
        // whatever day the test runs.
        assertEquals(new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date()).toUpperCase(Locale.US),
                text(R.id.weatherDate));
        assertEquals("36\u00B0F", text(R.id.weatherTemperature));

        // The panel asks again every 15 minutes, here from a fix near San Diego.
        Host.location(true, 32.8, -117.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(Host.idleUntil(() -> text(R.id.weatherStatus).equals("SAN DIEGO"), 5000));
        assertEquals("68\u00B0F", text(R.id.weatherTemperature));
    }

    @Test
    public void menuOpenAcrossARotationShowsTheWeather() {
        Host.location(true, 41.9, -87.7);
        openDrawer();
        // recreate() destroys the activity and builds a new one. _activity must be replaced, or
        // text() would read the old, destroyed views.
        _activity = _controller.recreate().get();
        assertTrue(Host.idleUntil(() -> text(R.id.weatherStatus).equals("CHICAGO"), 5000));
        assertEquals("36\u00B0F", text(R.id.weatherTemperature));
    }

    @Test
    public void aFixThatComesWhileTheScreenIsAwayWaitsForItsReturn() {
        Host.location(true, 41.9, -87.7);
        // An hour on, that fix is too old, so the panel asks for a new one; the screen is left before it comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        openDrawer();
        _controller.pause();
        Host.location(true, 32.8, -117.0);
        Host.idle(1000);
        assertFalse(text(R.id.weatherStatus).equals("SAN DIEGO"));
        _controller.resume();
        assertTrue(Host.idleUntil(() -> text(R.id.weatherStatus).equals("SAN DIEGO"), 5000));
    }

    @Test
    public void refusedPermissionShowsTurnOnButtonAndSnackbar() {
        Host.location(false, 41.9, -87.7);
        openDrawer();
        // Answers the activity's pending permission request with a refusal. The idle that follows
        // lets the panel show its refused state.
        Host.answerPermissions(_controller, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(_activity.findViewById(R.id.weatherTurnOnButton).isShown());
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for the formatted permission message, with the app name filled
        // in, to find the snackbar's text. Exactly one match is expected.
        _activity.getWindow().getDecorView().findViewsWithText(found, _activity.getString(
                R.string.weather_needs_permission_format, _activity.getString(R.string.app_name)),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void weatherSwitchedOffInSettingsShowsTurnOnButton() {
        Host.location(true, 41.9, -87.7);
        openDrawer();
        assertTrue(Host.idleUntil(() -> text(R.id.weatherStatus).equals("CHICAGO"), 5000));
        View turnOn = _activity.findViewById(R.id.weatherTurnOnButton);
        View content = _activity.findViewById(R.id.weatherContent);
        assertFalse(switchWeatherInSettings().isChecked());
        drawer(true);
        assertTrue(turnOn.isShown());
        assertFalse(content.isShown());

        // Switched on again, the next opening shows the weather at once.
        assertTrue(switchWeatherInSettings().isChecked());
        drawer(true);
        assertTrue(content.isShown());

        // The turn-on button turns weather on, in Settings too.
        SwitchCompat weather = switchWeatherInSettings();
        drawer(true);
        // The button must turn weather back on both in the panel and in the Settings switch that
        // was just turned off.
        turnOn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(weather.isChecked());
        assertTrue(content.isShown());
    }

    /** Closes the drawer, opens Settings and taps its weather switch. */
    private SwitchCompat switchWeatherInSettings() {
        // Closes the drawer first so the Settings menu entry can be reached. The idle after the
        // click lets the Settings screen build before its switch is looked up.
        drawer(false);
        _activity.findViewById(R.id.mainMenuSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat weather = _activity.findViewById(R.id.settingsWeatherSwitch);
        weather.performClick();
        return weather;
    }

    private void drawer(boolean open) {
        if (open) {
            _activity._drawerLayout.openDrawer(GravityCompat.START, false);
        } else {
            _activity._drawerLayout.closeDrawer(GravityCompat.START, false);
        }
        // Drawer moves skip animation. The 200 ms of looper time lets the drawer's callbacks and
        // posted work run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void openDrawer() {
        // setup() runs create, start, resume and makes the activity visible, so the panel is live
        // when the drawer opens.
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = _controller.get();
        drawer(true);
    }

    private String text(int id) {
        return ((TextView) _activity.findViewById(id)).getText().toString();
    }
}
