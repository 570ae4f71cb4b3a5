package com.quavaren.relevantradio.util;

import android.text.format.DateFormat;

import java.util.Locale;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * The locale's pattern for a month and day, such as "MMMM d" in the US.
     */
    public static String getLocalizedDateFormatWithoutYear(Locale locale) {
        return DateFormat.getBestDateTimePattern(locale, "MMMMd");
    }
}
