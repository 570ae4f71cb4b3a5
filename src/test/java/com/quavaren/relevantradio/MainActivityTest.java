/*
 * Launches the app through the package's launch intent and checks that the toolbar's drawer button
 * opens the main menu and the Prayers button opens the prayer menu. The media service is made
 * unbindable first, so the activity starts without a connected service. After each click or close,
 * settleDrawers advances the main looper and the drawer layout's scroller, so the drawer reaches
 * its final open or closed state before the assertions run.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quavaren.media.MediaService;
import com.talvetix.relevantradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainActivityWithBothMenus() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing has started the media service, so MainActivity's binding stays unconnected.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaService.class));
        // Resolving the package's launch intent checks the manifest's launcher entry. It does more
        // than confirm that MainActivity can be built, and the same intent is then used to build
        // it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The toolbar's drawer button opens the main menu, the Prayers button the prayer menu.
        ArrayList<View> drawerButtons = new ArrayList<>();
        activity._toolbar.findViewsWithText(drawerButtons, activity.getString(R.string.main_drawer_open),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first view whose content description matches the open-drawer string is taken as the
        // toggle. If no toolbar view carried that description, the list would be empty and get(0)
        // would throw.
        drawerButtons.get(0).performClick();
        settleDrawers(activity);
        assertTrue(activity._drawerLayout.isDrawerOpen(activity._mainMenu));
        assertTrue(activity.findViewById(R.id.mainMenuSettings).isShown());

        // Closing and settling first leaves no drawer open, so the next isDrawerOpen check can
        // only pass through the prayer button's own drawer.
        activity._drawerLayout.closeDrawers();
        settleDrawers(activity);
        activity.findViewById(R.id.mainPrayerMenuButton).performClick();
        settleDrawers(activity);
        assertTrue(activity._drawerLayout.isDrawerOpen(activity._prayerMenu));
        assertTrue(activity.findViewById(R.id.prayerMenuCarols).isShown());
    }

    /**
     * Robolectric draws no frames, so the drawers' slide is stepped here as drawing would.
     */
    private static void settleDrawers(MainActivity activity) {
        // Ten rounds of 100 ms give one second of main-looper time. Each round is followed by
        // computeScroll, so the drawer's position catches up with the elapsed time as a drawn
        // frame would.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity._drawerLayout.computeScroll();
        }
    }
}
