package com.quavaren.compat;

import android.text.Spanned;

/**
 * Html.fromHtml in its legacy mode on every API level; no text reads as empty.
 */
public final class HtmlCompat {

    private HtmlCompat() {
    }

    public static Spanned fromHtml(String html) {
        return androidx.core.text.HtmlCompat.fromHtml(html == null ? "" : html,
                androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
