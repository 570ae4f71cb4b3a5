/*
 * Shows one web page, whose address is the launching intent's data, in a WebView with a toolbar,
 * previous/next/share buttons and a progress view. onCreate draws the window edge to edge, binds
 * the views through ButterKnife and configures WebSettings, either with defaults or from an
 * optional Bundle extra. It then installs two clients. The WebViewClient toggles the progress
 * view, refreshes the history buttons and diverts mailto, tel, intent and audio/video links to
 * other apps. The chrome client covers the window with fullscreen custom views. onPause and
 * onResume switch JavaScript and DOM storage off and back on, and back presses walk the WebView
 * history before leaving.
 */
package com.quavaren.relevantradio;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.ShareCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvetix.relevantradio.R;

import java.lang.reflect.Method;
import java.net.URISyntaxException;

public class WebActivity extends SpanishBaseActivity {
    private static final String TAG = WebActivity.class.getSimpleName();

    /**
     * These view fields are filled by ButterKnife.bind in onCreate through
     * WebActivity_ViewBinding, so they are null before that call and again after unbind.
     */
    @BindView(R.id.webToolbar)
    Toolbar _toolbar;
    @BindView(R.id.webWebView)
    WebView _webView;
    @BindView(R.id.webPreviousButton)
    ImageButton _previousButton;
    @BindView(R.id.webNextButton)
    ImageButton _nextButton;
    @BindView(R.id.webProgress)
    View _progress;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Lollipop and later the content is laid out behind the status bar, which is why the
        // toolbar receives a top margin below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_web);
        ButterKnife.bind(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Push the toolbar below the status bar once it has been laid out.
            _toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so the margin is applied once; otherwise
                    // every layout pass would set new layout params and request yet another
                    // layout.
                    _toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // This is 0 when the platform dimension is not found, leaving the toolbar with
                    // no margin.
                    int height = getStatusBarHeight();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) _toolbar.getLayoutParams();
                    lp.topMargin = height;
                    _toolbar.setLayoutParams(lp);
                }
            });
        }
        addClickAreaToToolbar();
        setSupportActionBar(_toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Letting media play without a user gesture allows pages to start audio or video on their
        // own.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);

        // Allow mixed http/https content, set via reflection.
        try {
            // Any exception here is logged and loading continues with the WebView's default
            // mixed-content behaviour.
            Method setMixedContentModeMethod = WebSettings.class.getMethod("setMixedContentMode", Integer.TYPE);
            if (setMixedContentModeMethod == null) {
                Log.e("WebSettings", "Error getting setMixedContentMode method");
            } else {
                setMixedContentModeMethod.invoke(_webView.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            }
        } catch (Exception e) {
            Log.e("WebSettings", "Error calling setMixedContentMode: " + e.getMessage(), e);
        }

        Intent intent = getIntent();
        // With the extra present, only the keys in that bundle are applied, so wide viewport and
        // overview mode keep WebView defaults unless the bundle sets them; without it both are
        // enabled.
        if (intent.hasExtra("com.quavaren.hubbard.WEB_SETTINGS")) {
            applyWebSettingsBundle(webSettings, intent.getBundleExtra("com.quavaren.hubbard.WEB_SETTINGS"));
        } else {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        _webView.setWebChromeClient(new MyWebChromeClient());
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress view is shown at each page start and hidden in onPageFinished.
                _progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                _progress.setVisibility(View.GONE);
                // The previous/next buttons only change state here, after each finished load, to
                // match the WebView history.
                _previousButton.setEnabled(_webView.canGoBack());
                _nextButton.setEnabled(_webView.canGoForward());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each branch below that returns true stops the WebView from loading the link
                // itself, even when no app could take it. A mailto link becomes an ACTION_SEND of
                // type message/rfc822; To and Cc are added as single-element arrays only when
                // present, while body and subject are always put.
                if (MailTo.isMailTo(url)) {
                    MailTo mt = MailTo.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (mt.getTo() != null) {
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    if (mt.getCc() != null) {
                        intent.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                    }
                    intent.setType("message/rfc822");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // There is no activity on device to handle sending mail.
                    }

                    return true;
                }

                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No dialer available.
                    }

                    return true;
                }

                if (url.startsWith("intent:")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding BROWSABLE and clearing component and selector makes the
                            // parsed intent resolve only through apps' intent filters, so the page
                            // cannot name a specific component to launch.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // A matching app wasn't found. Fall back to browser.
                                if (URLUtil.isNetworkUrl(intent.getStringExtra("browser_fallback_url"))) {
                                    // A fallback URL is used only when no app handles the intent,
                                    // and only a web address. Without one, nothing happens.
                                    view.loadUrl(intent.getStringExtra("browser_fallback_url"));
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        // A malformed intent URI is only logged; the branch still returns true, so
                        // the WebView never tries to load the intent: address.
                        Log.w(TAG, "Failed to resolve " + url, e);
                    }
                    return true;
                }

                // Hand audio and video links to an app that can play them.
                MimeTypeMap typeMap = MimeTypeMap.getSingleton();
                String mime = typeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                if (mime != null && (mime.startsWith("audio/") || mime.startsWith("video/"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    // normalizeMimeType lowercases the type and drops any parameters before it is
                    // set on the intent.
                    intent.setDataAndType(uri, Intent.normalizeMimeType(mime));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Couldn't find an app to handle the link.
                    }
                    return true;
                }

                // All other URLs go to the default, which lets the WebView load them in place.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The first page is whatever URI the launching intent carries as its data.
        _webView.loadUrl(intent.getDataString());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onResume() {
        super.onResume();
        // This undoes onPause, which turns these settings off while the activity is not in the
        // foreground.
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turning JavaScript off while paused keeps page scripts from running in the background;
        // onResume switches it back on.
        _webView.getSettings().setJavaScriptEnabled(false);
        _webView.getSettings().setDomStorageEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes to the parent activity in this task, not back through the WebView history.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first and only leaves the activity when there is none.
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unlike the back key, this button never leaves the activity; it does nothing when there is no
     * history.
     */
    @OnClick(R.id.webPreviousButton)
    public void onPreviousClick() {
        if (_webView.canGoBack()) {
            _webView.goBack();
        }
    }

    @OnClick(R.id.webNextButton)
    public void onNextClick() {
        if (_webView.canGoForward()) {
            _webView.goForward();
        }
    }

    @OnClick(R.id.webShareButton)
    public void onShareClick() {
        // Before any page has loaded the URL is null or empty and nothing is shared; otherwise the
        // text combines the app name, page title and URL through the share format string.
        String url = _webView.getUrl();
        if (!TextUtils.isEmpty(url)) {
            String shareString = getString(R.string.web_share_format, getString(R.string.app_name), _webView.getTitle(), url);

            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
            builder.setType("text/plain");
            builder.setText(shareString);
            builder.startChooser();
        }
    }

    /**
     * The added view spans the toolbar height with a themed touch background and a width from a
     * dimension resource, centred horizontally. Clicking it navigates up just like the Home
     * button.
     */
    private void addClickAreaToToolbar() {
        // Add a clickable area to the toolbar that navigates up.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        View clickArea = new View(this);
        clickArea.setBackgroundResource(typedValue.resourceId);
        clickArea.setOnClickListener(view -> NavUtils.navigateUpFromSameTask(WebActivity.this));

        int width = getResources().getDimensionPixelSize(R.dimen.toolbar_click_width);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        _toolbar.addView(clickArea, lp);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, so the result then
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Only keys present in the bundle are applied, and absent keys leave the current setting
     * untouched. The layout algorithm must exactly match an enum constant name, such as "NORMAL";
     * an unknown name is logged and ignored.
     */
    private static void applyWebSettingsBundle(WebSettings settings, Bundle settingsBundle) {
        if (settingsBundle.containsKey("builtInZoomControls")) {
            settings.setBuiltInZoomControls(settingsBundle.getBoolean("builtInZoomControls"));
        }
        if (settingsBundle.containsKey("displayZoomControls")) {
            settings.setDisplayZoomControls(settingsBundle.getBoolean("displayZoomControls"));
        }
        if (settingsBundle.containsKey("loadWithOverviewMode")) {
            settings.setLoadWithOverviewMode(settingsBundle.getBoolean("loadWithOverviewMode"));
        }
        if (settingsBundle.containsKey("useWideViewPort")) {
            settings.setUseWideViewPort(settingsBundle.getBoolean("useWideViewPort"));
        }
        if (settingsBundle.containsKey("layoutAlgorithm")) {
            WebSettings.LayoutAlgorithm layoutAlgorithm = null;
            try {
                layoutAlgorithm = WebSettings.LayoutAlgorithm.valueOf(settingsBundle.getString("layoutAlgorithm"));
            } catch (IllegalArgumentException e) {
                Log.e(WebActivity.TAG, "Unknown layout algorithm specified in web settings bundle: " + settingsBundle.getString("layoutAlgorithm"));
            }
            if (layoutAlgorithm != null) {
                settings.setLayoutAlgorithm(layoutAlgorithm);
            }
        }
    }

    /**
     * The black backdrop behind fullscreen content returns true from onTouchEvent, consuming
     * touches its child leaves unhandled so they do not reach the WebView underneath.
     */
    private static class FullscreenLayout extends FrameLayout {
        public FullscreenLayout(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        /**
         * These four fields hold one custom view at a time; _customView is non-null exactly while
         * a fullscreen view is showing.
         */
        private View _customView;
        private CustomViewCallback _customViewCallback;
        private int _originalOrientation;
        private FullscreenLayout _fullscreenContainer;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while one is showing is refused at once by reporting the new view
            // as hidden.
            if (_customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The orientation is saved so onHideCustomView can restore it.
            _originalOrientation = WebActivity.this.getRequestedOrientation();
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            _fullscreenContainer = new FullscreenLayout(WebActivity.this);
            // The custom view fills a container that is added to the window's decor view, so it
            // covers everything, including the toolbar.
            _fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            _customView = view;
            _customViewCallback = callback;
            setRequestedOrientation(_originalOrientation);
        }

        @Override
        public void onHideCustomView() {
            // A hide with nothing showing is a no-op, so repeated calls are harmless.
            if (_customView == null) {
                return;
            }

            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.removeView(_fullscreenContainer);
            _customView = null;
            // The container is already removed and the field cleared before the WebView is told
            // the view is gone.
            _customViewCallback.onCustomViewHidden();
            setRequestedOrientation(_originalOrientation);
        }
    }
}
