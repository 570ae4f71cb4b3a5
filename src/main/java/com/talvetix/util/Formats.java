package com.talvetix.util;

import java.util.Locale;

public final class Formats {

    private Formats() {
    }

    /**
     * A time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatTime(int millis) {
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
