/*
 * Shows one prayer passed in the launching intent: its image, its HTML text in a WebView, a button
 * that swaps in the translation when one exists, and menu actions to share the text or change the
 * font size. onCreate binds views before reading the prayer and finishes at once if none was
 * passed, so the rest of setup can use _prayer. Links tapped in the page open in other apps rather
 * than in place. The layout draws under the status bar, so after its first layout the toolbar is
 * pushed down by the status bar height.
 */
package com.quavaren.relevantradio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quavaren.compat.HtmlCompat;
import com.quavaren.relevantradio.data.Prayer;
import com.quavaren.relevantradio.manager.TextSizeManager;
import com.talvetix.relevantradio.R;

import java.util.Locale;

public class PrayerActivity extends SpanishBaseActivity {

    private static final String TAG = PrayerActivity.class.getSimpleName();
    private static final String EXTRA_PRAYER = "com.quavaren.relevantradio.PRAYER";
    /**
     * Maps a TextSizeManager level to a WebView default font size: 1 → 16, 2 → 20, 3 → 26;
     * SparseIntArray.get returns 0 for any other level.
     */
    private static final SparseIntArray TEXT_SIZES = new SparseIntArray(3);

    static {
        TEXT_SIZES.put(1, 16);
        TEXT_SIZES.put(2, 20);
        TEXT_SIZES.put(3, 26);
    }

    @BindView(R.id.prayerToolbar) Toolbar _toolbar;
    @BindView(R.id.prayerTranslateButton) TextView _translateButton;
    @BindView(R.id.prayerImage) ImageView _image;
    @BindView(R.id.prayerContent) WebView _webView;

    private TextSizeManager textSizeManager;

    private Prayer _prayer;

    public static Intent createIntent(Context context, Prayer prayer) {
        return new Intent(context, PrayerActivity.class)
                .putExtra(EXTRA_PRAYER, prayer);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Content is laid out behind the status bar; the toolbar top margin set below on
            // KitKat and up keeps the toolbar clear of it.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_prayer);
        ButterKnife.bind(this);
        textSizeManager = new TextSizeManager(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Apply inset to toolbar
            _toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Removed on the first call so the margin is set once, from the first
                    // completed layout.
                    _toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int statusBarHeight = getStatusBarHeight();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) _toolbar.getLayoutParams();
                    lp.topMargin = statusBarHeight;
                    _toolbar.setLayoutParams(lp);
                }
            });
        }

        // Add click area to toolbar
        addClickAreaToToolbar();
        setSupportActionBar(_toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        _prayer = getIntent().getParcelableExtra(EXTRA_PRAYER);
        // Finishing and returning here keeps the rest of onCreate from using a null _prayer.
        if (_prayer == null) {
            Log.e(TAG, "Missing Data");
            finish();
            return;
        }

        // Both clients hand each link the page opens to an ACTION_VIEW activity and return true so
        // the WebView never navigates itself; if no app handles the link, the tap does nothing.
        // API 24 and up get the WebResourceRequest overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Load errors are only logged; the page is left as is.
                    Log.d(TAG, "onReceivedError: " + error.getErrorCode() + " " + error.getDescription());
                }
            });
        } else {
            _webView.setWebViewClient(new WebViewClient() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }
            });
        }

        if (!_prayer.hasTranslation()) {
            _translateButton.setVisibility(View.GONE);
        }

        _image.setImageResource(_prayer.getImageResourceId(this));
        // The stored level picks the font size, e.g. level 2 gives 20; the text is wrapped in a
        // bare html/body document, with Locale.US keeping the format independent of the device
        // locale.
        _webView.getSettings().setDefaultFontSize(TEXT_SIZES.get(textSizeManager.getCurrentSize()));
        _webView.loadDataWithBaseURL("", String.format(Locale.US, "<html><body>%s</body></html>", _prayer.getText()), "text/html", "UTF-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and text size are consumed here; every other item, up navigation included, goes to
        // the superclass.
        if (item.getItemId() == R.id.share) {
            doShare();
            return true;
        } else if (item.getItemId() == R.id.text_size) {
            doTextSize();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.prayerTranslateButton)
    public void onTranslateClick() {
        // Blank page first, then the translation; hiding the button means the translation is shown
        // once and the original cannot be reloaded from this screen.
        _webView.loadUrl("about:blank");
        _webView.loadDataWithBaseURL("", String.format(Locale.US, "<html><body>%s</body></html>", _prayer.getTranslation()), "text/html", "UTF-8", null);
        _translateButton.setVisibility(View.GONE);
    }

    private void doTextSize() {
        // Applies the size for the level getNextSize returns to the page already loaded, without
        // reloading it.
        _webView.getSettings().setDefaultFontSize(TEXT_SIZES.get(textSizeManager.getNextSize()));
    }

    private void doShare() {
        // The share format is filled with the app name, the prayer name and the prayer's HTML
        // text; the plain text version, with tags stripped and ends trimmed, goes in alongside it.
        String html = getString(R.string.prayer_share_format, getString(R.string.app_name), _prayer.getName(), _prayer.getText());
        String text = HtmlCompat.fromHtml(html).toString().trim();
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this)
                .setHtmlText(html)
                .setText(text)
                .setType("text/plain");
        builder.startChooser();
    }

    /**
     * Adds a transparent view with the theme's selectableItemBackground feedback,
     * toolbar_click_width wide, full toolbar height and centered; tapping it acts like the back
     * button.
     */
    private void addClickAreaToToolbar() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        final View backButton = new View(this);
        backButton.setBackgroundResource(typedValue.resourceId);
        backButton.setOnClickListener(v -> onBackPressed());

        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.toolbar_click_width), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL);
        _toolbar.addView(backButton, lp);
    }

    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        // The platform status bar dimension is looked up by name; if absent the id is 0 and the
        // height stays 0, so the toolbar gets no top margin.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }
}
