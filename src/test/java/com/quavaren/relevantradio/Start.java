package com.quavaren.relevantradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quavaren.relevantradio.preroll.PrerollVideoActivity;
import com.talvetix.relevantradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.regex.Pattern;

/**
 * Starts the app as the launcher does, lets it run a few seconds, prints the texts on screen and
 * saves the screen as target/screen.png. Run alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class Start {

    @Test
    public void start() throws Exception {
        // Robolectric has created RelevantRadioApplication from the manifest; the host starts the
        // stand-ins and runs the services the app binds or starts.
        Host.start();
        // The device is near Chicago and lets the app know its coarse location.
        Host.location(true, 41.85, -87.65);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Feeds load on Volley's threads and answer through the main looper.
        Host.idle(5000);

        View decor = activity.getWindow().getDecorView();
        System.out.println("== Main screen");
        printTexts(decor, true);
        save(decor, "target/screen.png");
        // Each drawer as a user opens it.
        DrawerLayout drawer = activity.findViewById(R.id.mainDrawer);
        System.out.println("== Main menu");
        drawer.openDrawer(GravityCompat.START, false);
        // The weather panel finds the location, asks the weather service and loads its icon.
        ImageView weatherIcon = activity.findViewById(R.id.weatherImage);
        Host.idleUntil(() -> weatherIcon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) weatherIcon.getDrawable()).getBitmap() != null, 5000);
        printTexts(activity.findViewById(R.id.mainMenu), false);
        save(decor, "target/screen-menu.png");
        drawer.closeDrawer(GravityCompat.START, false);
        System.out.println("== Prayer menu");
        drawer.openDrawer(GravityCompat.END, false);
        shadowOf(Looper.getMainLooper()).idle();
        printTexts(activity.findViewById(R.id.prayerMenu), false);
        save(decor, "target/screen-prayers.png");
        drawer.closeDrawer(GravityCompat.END, false);
        System.out.println("== Stories");
        Host.tap(activity.findViewById(R.id.mainMenuStories));
        Host.idle(1000);
        printTexts(activity.findViewById(R.id.mainContent), true);
        save(decor, "target/screen-stories.png");
        Host.tap(activity.findViewById(R.id.mainMenuHome));
        playLiveStream(activity, drawer);
    }

    /**
     * Presses play as a user does: the preroll that is due plays first, then the stream with two
     * successive titles; then presses stop.
     */
    private static void playLiveStream(MainActivity activity, DrawerLayout drawer) throws Exception {
        System.out.println("== Live stream: play");
        activity._playButton.performClick();
        Host.idle(500);
        ShadowActivity.IntentForResult preroll = shadowOf(activity).getNextStartedActivityForResult();
        if (preroll != null) {
            ActivityController<PrerollVideoActivity> video = Robolectric.buildActivity(PrerollVideoActivity.class,
                    preroll.intent).setup();
            System.out.println("Preroll " + preroll.intent.getDataString());
            printTexts(video.get().getWindow().getDecorView(), true);
            save(video.get().getWindow().getDecorView(), "target/screen-preroll.png");
            // It plays to its end and hands back to the main screen.
            System.out.println(Host.idleUntil(video.get()::isFinishing, 20000) ? "(played to its end)" : "(still playing)");
            shadowOf(activity).receiveResult(preroll.intent, shadowOf(video.get()).getResultCode(), null);
            video.pause().stop().destroy();
        }
        // Before a title comes, the mini-player shows the stream's name (the app's).
        String title = activity.getString(R.string.app_name);
        for (int i = 0; i < 2; i++) {
            String shown = title;
            Host.idleUntil(() -> !activity._playerTitle.getText().toString().matches("|" + Pattern.quote(shown)
                    + "|" + Pattern.quote(activity.getString(R.string.app_name))), 30000);
            title = activity._playerTitle.getText().toString();
            Notification notification = shadowOf((NotificationManager) activity.getSystemService(
                    Context.NOTIFICATION_SERVICE)).getNotification(1);
            System.out.println("Now playing: " + title + " (play button: "
                    + (Host.shows(activity._playButton, R.drawable.ic_stop) ? "stop" : "play") + "; notification: "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + notification.actions[0].title + "])");
        }
        save(activity.getWindow().getDecorView(), "target/screen-playing.png");
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        save(activity.getWindow().getDecorView(), "target/screen-player.png");
        drawer.closeDrawer(GravityCompat.START, false);
        System.out.println("== Live stream: stop");
        activity._playButton.performClick();
        Host.idleUntil(() -> activity._playerTitle.getVisibility() != View.VISIBLE, 5000);
        System.out.println("Play button: " + (Host.shows(activity._playButton, R.drawable.ic_stop) ? "stop" : "play")
                + "; mini-player " + (activity._playerTitle.isShown() ? "shown" : "hidden"));
    }

    private static void save(View decor, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + file);
    }

    /** Prints the shown texts; onScreen leaves out those scrolled out of sight. */
    private static void printTexts(View view, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0 && (!onScreen || view.getGlobalVisibleRect(new Rect()))) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), onScreen);
            }
        }
    }
}
