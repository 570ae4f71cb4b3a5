/*
 * Connects PrayerActivity's annotated fields to views in the inflated layout and wires the
 * translate button's clicks to onTranslateClick; unbind undoes both. Each lookup is required, so a
 * layout missing any of these ids fails when binding.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class PrayerActivity_ViewBinding implements Unbinder {
    private PrayerActivity target;

    /**
     * Kept so unbind can remove the click listener from the translate button after the target's
     * fields are cleared.
     */
    private View view2131296786;

    public PrayerActivity_ViewBinding(final PrayerActivity target, View source) {
        this.target = target;

        View view;
        target._toolbar = Utils.findRequiredViewAsType(source, R.id.prayerToolbar, "field '_toolbar'", Toolbar.class);

        view = Utils.findRequiredView(source, R.id.prayerTranslateButton, "field '_translateButton' and method 'onTranslateClick'");
        target._translateButton = Utils.castView(view, R.id.prayerTranslateButton, "field '_translateButton'", TextView.class);
        view2131296786 = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so a double tap calls
        // onTranslateClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTranslateClick();
            }
        });

        target._image = Utils.findRequiredViewAsType(source, R.id.prayerImage, "field '_image'", ImageView.class);
        target._webView = Utils.findRequiredViewAsType(source, R.id.prayerContent, "field '_webView'", WebView.class);
    }

    @Override
    public void unbind() {
        PrayerActivity target = this.target;
        // A second unbind throws, since the first sets target to null.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target._toolbar = null;
        target._translateButton = null;
        target._image = null;
        target._webView = null;

        view2131296786.setOnClickListener(null);
        view2131296786 = null;
    }
}
