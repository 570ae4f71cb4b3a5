package com.talvetix.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public final class RichTextUtils {

    private RichTextUtils() {
    }

    /**
     * A copy of the text without the spans of the given type.
     */
    public static Spannable removeAll(Spanned text, Class<?> spanType) {
        final SpannableStringBuilder copy = new SpannableStringBuilder(text);
        for (Object span : copy.getSpans(0, copy.length(), spanType)) {
            copy.removeSpan(span);
        }
        return copy;
    }
}
