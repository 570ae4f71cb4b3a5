package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavaren.relevantradio.Host;
import com.quavaren.stubs.ContentServer;
import com.quavaren.stubs.TwitterStandIn;
import com.talvetix.twittershare.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareActivityTest {

    private static final String POSTING_AS = "Posting as " + TwitterStandIn.SCREEN_NAME;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Clearing the statuses before each test makes the status read at index 0 the one this
        // test posted, and lets an empty list mean nothing was posted.
        TwitterStandIn.STATUSES.clear();
    }

    /** A new user, the composer started with the caller's extras: signs in on the stand-in's page and tweets. */
    @Test
    public void newUserSignsInAndPosts() throws Exception {
        File media = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tweet.png");
        Files.write(media.toPath(), new byte[] {1, 2, 3});
        TwitterShareActivity activity = launch(extras("Listening to Relevant Radio")
                .putExtra("mediaUri", Uri.fromFile(media)).putExtra("inReplyToStatusId", 7L));
        signIn(activity);
        TextView postingAs = activity.findViewById(R.id.userTwit);
        assertTrue(Host.idleUntil(() -> postingAs.getText().toString().equals(POSTING_AS), 5000));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.twitterWebLayout).getVisibility());

        activity.findViewById(R.id.butPost).performClick();
        assertTrue(Host.idleUntil(activity::isFinishing, 5000));
        Map<String, String> status = TwitterStandIn.STATUSES.get(0);
        assertEquals("Listening to Relevant Radio", status.get("status"));
        assertEquals("7", status.get("in_reply_to_status_id"));
        assertEquals("tweet.png", status.get("media[]"));
        assertEquals(activity.getString(R.string.share_twitter_sent), ShadowToast.getTextOfLatestToast());
        // The caller gets RESULT_OK along with an intent that says it is logged in and echoes the
        // message.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("isLoggedIn", false));
        assertEquals("Listening to Relevant Radio", result.getStringExtra("message"));
    }

    /** A login-only start signs in and keeps the login; later starts use it until the user switches. */
    @Test
    public void loginIsKeptUntilSwitchUser() throws Exception {
        TwitterShareActivity login = launch(extras(null).putExtra("loginOnly", true));
        signIn(login);
        assertTrue(Host.idleUntil(login::isFinishing, 5000));
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("isLoggedIn", false));
        TwitterShareActivity again = launch(extras(null).putExtra("loginOnly", true));
        // The login was kept from the first start, so a second login-only start finishes at once,
        // without any sign-in.
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());

        TwitterShareActivity composer = launch(extras(null).putExtra("inReplyToScreenName", "relevantradio"));
        TextView postingAs = composer.findViewById(R.id.userTwit);
        assertTrue(Host.idleUntil(() -> postingAs.getText().toString().equals(POSTING_AS), 5000));
        assertEquals(View.INVISIBLE, composer.findViewById(R.id.twitterWebLayout).getVisibility());
        // A reply to a screen name starts the message with @ and that name followed by a space.
        assertEquals("@relevantradio ", ((TextView) composer.findViewById(R.id.messageBody)).getText().toString());
        composer.findViewById(R.id.switchUser).performClick();
        // Switching user removes the stored token and shows the sign-in view again. The test then
        // waits until the WebView has been sent back to the sign-in page.
        assertFalse(composer.getSharedPreferences("twitter_share_settings", 0).contains("token"));
        assertEquals(View.VISIBLE, composer.findViewById(R.id.twitterWebLayout).getVisibility());
        assertTrue(Host.idleUntil(() -> signInPage(composer) != null, 5000));
    }

    @Test
    public void messageOverTheLimitIsRefused() {
        // A zero-filled array of 141 chars with each zero replaced by x gives a 141-character
        // message, which the screen must refuse.
        TwitterShareActivity activity = launch(extras(new String(new char[141]).replace('\0', 'x')));
        activity.findViewById(R.id.butPost).performClick();
        Host.idle(300);
        assertEquals(activity.getString(R.string.share_twitter_too_long),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertTrue(TwitterStandIn.STATUSES.isEmpty());
    }

    private static Intent extras(String message) {
        // The message may be null, as the login-only starts pass it.
        return new Intent(RuntimeEnvironment.getApplication(), TwitterShareActivity.class).putExtra("_consumerKey", "key")
                .putExtra("_consumerSecret", "secret").putExtra("callbackUrl", "relevantradio://twitter")
                .putExtra("message", message);
    }

    private static TwitterShareActivity launch(Intent intent) {
        return Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();
    }

    /** The stand-in's sign-in page the WebView was sent to, or null. */
    private static String signInPage(TwitterShareActivity activity) {
        String url = shadowOf((WebView) activity.findViewById(R.id.twitterWeb)).getLastLoadedUrl();
        // Returns null for any other address, so callers can poll until the WebView has reached
        // the sign-in page.
        return url != null && url.startsWith(ContentServer.BASE + TwitterStandIn.PREFIX + "oauth/authenticate") ? url : null;
    }

    /**
     * Plays the browser: opens the sign-in page, follows its "Authorize app" link and hands the redirect
     * to the callback to the WebView's client, whose pages then start as they would in a browser.
     */
    private static void signIn(TwitterShareActivity activity) throws Exception {
        WebView web = activity.findViewById(R.id.twitterWeb);
        ShadowWebView shadow = shadowOf(web);
        // Fires the page-load callbacks a real WebView would, which lets the activity go on and
        // send the WebView to the sign-in page.
        shadow.performSuccessfulPageLoadClientCallbacks();
        assertTrue(Host.idleUntil(() -> signInPage(activity) != null, 5000));
        HttpURLConnection page = (HttpURLConnection) new URL(signInPage(activity)).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(link.find());
        HttpURLConnection approve = (HttpURLConnection) new URL(ContentServer.BASE + link.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable. That
        // address is handed to the WebView's client instead of being fetched here.
        approve.setInstanceFollowRedirects(false);
        assertEquals(302, approve.getResponseCode());
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, approve.getHeaderField("Location"));
    }
}
