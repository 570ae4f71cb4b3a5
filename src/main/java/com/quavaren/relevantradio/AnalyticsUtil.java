/*
 * Static pass-through to AnalyticsManager.logEvent; the throwing private constructor stops
 * instantiation, even by reflection.
 */
package com.quavaren.relevantradio;

import android.content.Context;

import com.quavaren.relevantradio.manager.AnalyticsManager;

public class AnalyticsUtil {

    private AnalyticsUtil() {
        throw new RuntimeException("Cannot instantiate " + AnalyticsUtil.class.getName());
    }

    public static void logEvent(Context context, String screen, String option, String... content) {
        AnalyticsManager.logEvent(context, screen, option, content);
    }
}
