/*
 * Checks the option lists behind the main and prayer menu entries. Each entry's list must show
 * exactly its string-array resource, and the first rows of some lists open an in-app page, an
 * outside app, the dialer or a mail intent. A second test makes intent resolution strict to check
 * the no-app alert, then drives WebActivity's WebViewClient with intent: links to check how it
 * falls back. open clicks an entry, idles the main looper and returns the list in optionListView,
 * so each call replaces the previous screen's list.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.stubs.ContentServer;
import com.talvetix.relevantradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class OptionListTest {

    /**
     * The shadow of the shared application queues intents started from any activity here, and they
     * are read back in start order.
     */
    private final ShadowApplication _app = shadowOf(RuntimeEnvironment.getApplication());
    private MainActivity _activity;

    @Before
    public void launch() throws Exception {
        Host.start();
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void eachEntryListsItsRowsAndARowOpensItsLink() {
        // Each pair is a menu entry's view id and the string array its list must match, row for
        // row and in order.
        int[][] entries = {{R.id.mainMenuListen, R.array.listen_options}, {R.id.mainMenuConnect, R.array.connect_options},
                {R.id.mainMenuGive, R.array.give_options}, {R.id.mainMenuAdvertise, R.array.ad_options},
                {R.id.mainMenuAmbassadors, R.array.am_options}, {R.id.mainMenuResources, R.array.resources_options},
                {R.id.prayerMenuMassToday, R.array.mass_adoration_options}};
        for (int[] entry : entries) {
            ListView list = open(entry[0]);
            String[] rows = new String[list.getAdapter().getCount()];
            for (int i = 0; i < rows.length; i++) {
                // toString of each adapter item is the text compared with the resource strings.
                rows[i] = list.getAdapter().getItem(i).toString();
            }
            assertArrayEquals(_activity.getResources().getStringArray(entry[1]), rows);
        }

        // In the app's own page, outside, by phone and by mail.
        Host.tapRow(open(R.id.mainMenuListen), 0);
        // Each read takes the intent started by the preceding tap, so the taps and reads must stay
        // in step.
        Intent page = _app.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(_activity.getString(R.string.settings_listen_live_link), page.getDataString());
        // Building WebActivity from that same intent checks that the link reaches its WebView as
        // the last loaded URL.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals(page.getDataString(), shadowOf(web._webView).getLastLoadedUrl());
        Host.tapRow(open(R.id.mainMenuGive), 0);
        Intent outside = _app.getNextStartedActivity();
        // A null component means an implicit view intent, handled outside the app.
        assertNull(outside.getComponent());
        assertEquals(_activity.getString(R.string.settings_give_one_time_link), outside.getDataString());
        Host.tapRow(open(R.id.mainMenuConnect), 0);
        Intent dial = _app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(_activity.getString(R.string.settings_contact_donor_phone_link), dial.getDataString());
        // Row 2 of Connect sends mail: an ACTION_SEND of type message/rfc822 whose recipient is in
        // EXTRA_EMAIL.
        Host.tapRow(open(R.id.mainMenuConnect), 2);
        Intent mail = _app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@relevantradio.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void noAppForALinkShowsTheAlert() {
        // With checkActivities(true), Robolectric makes startActivity throw
        // ActivityNotFoundException for intents that no activity resolves, so the Give link has
        // nowhere to go.
        _app.checkActivities(true);
        Host.tapRow(open(R.id.mainMenuGive), 0);
        Fragment give = _activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // The alert is looked up under the tag alert in the child fragment manager of the screen
        // in mainContent, so that screen, not the activity, is expected to show it.
        DialogFragment alert = (DialogFragment) give.getChildFragmentManager().findFragmentByTag("alert");
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals(_activity.getString(R.string.error_no_activity), message.getText().toString());

        // A page's intent: link with no app for it falls back to its web address, and to nothing else.
        String page = _activity.getString(R.string.settings_listen_live_link);
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(page), _activity, WebActivity.class)).setup().get();
        WebViewClient client = shadowOf(web._webView).getWebViewClient();
        // The fallback here is a market: address rather than a web one. The last loaded URL
        // staying on the page shows that nothing else is loaded.
        client.shouldOverrideUrlLoading(web._webView, "intent://details?id=app#Intent;scheme=market;"
                + "S.browser_fallback_url=market%3A%2F%2Fdetails%3Fid%3Dapp;end");
        assertEquals(page, shadowOf(web._webView).getLastLoadedUrl());
        // Uri.encode makes the http fallback a single parameter value. Decoded, it becomes the URL
        // the WebView loads.
        client.shouldOverrideUrlLoading(web._webView, "intent://details?id=app#Intent;scheme=market;"
                + "S.browser_fallback_url=" + Uri.encode(ContentServer.BASE + "/pages/give.html") + ";end");
        assertEquals(ContentServer.BASE + "/pages/give.html", shadowOf(web._webView).getLastLoadedUrl());
    }

    private ListView open(int entry) {
        _activity.findViewById(entry).performClick();
        // idle runs the posted fragment transaction, so optionListView belongs to the screen just
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        return _activity.findViewById(R.id.optionListView);
    }
}
