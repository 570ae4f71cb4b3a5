/*
 * Connects WebActivity's annotated fields and click handlers to views in an inflated hierarchy,
 * and later disconnects them. The constructor looks up each view by id; a required lookup fails
 * with the quoted description when the view is missing or has the wrong type. The previous, next
 * and share buttons get debouncing listeners that call the matching activity methods. The clicked
 * views are kept so unbind can remove their listeners; unbind also nulls the activity's fields and
 * may run only once.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class WebActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a second unbind is detected.
     */
    private WebActivity target;

    /**
     * Kept only so unbind can remove the click listeners from these views.
     */
    private View previousButtonView;
    private View nextButtonView;
    private View shareButtonView;

    public WebActivity_ViewBinding(final WebActivity target, View source) {
        this.target = target;

        target._toolbar = Utils.findRequiredViewAsType(source, R.id.webToolbar, "field '_toolbar'", Toolbar.class);
        target._webView = Utils.findRequiredViewAsType(source, R.id.webWebView, "field '_webView'", WebView.class);

        View previousButton = Utils.findRequiredView(source, R.id.webPreviousButton, "field '_previousButton' and method 'onPreviousClick'");
        target._previousButton = Utils.castView(previousButton, R.id.webPreviousButton, "field '_previousButton'", ImageButton.class);
        previousButtonView = previousButton;
        // ButterKnife's debouncing listener filters rapid repeated clicks before calling doClick.
        previousButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onPreviousClick();
            }
        });

        View nextButton = Utils.findRequiredView(source, R.id.webNextButton, "field '_nextButton' and method 'onNextClick'");
        target._nextButton = Utils.castView(nextButton, R.id.webNextButton, "field '_nextButton'", ImageButton.class);
        nextButtonView = nextButton;
        nextButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onNextClick();
            }
        });

        target._progress = Utils.findRequiredView(source, R.id.webProgress, "field '_progress'");

        // The share button has no field in the activity; only its click handler is bound.
        View shareButton = Utils.findRequiredView(source, R.id.webShareButton, "method 'onShareClick'");
        shareButtonView = shareButton;
        shareButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onShareClick();
            }
        });
    }

    @Override
    public void unbind() {
        WebActivity target = this.target;
        // Calling unbind twice throws instead of silently passing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target._toolbar = null;
        target._webView = null;
        target._previousButton = null;
        target._nextButton = null;
        target._progress = null;

        previousButtonView.setOnClickListener(null);
        previousButtonView = null;
        nextButtonView.setOnClickListener(null);
        nextButtonView = null;
        shareButtonView.setOnClickListener(null);
        shareButtonView = null;
    }
}
