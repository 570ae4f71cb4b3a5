/*
 * Tags a Localytics event, appending a non-empty label to the name after a colon and sending any
 * extra strings as alternating key/value attributes.
 */
package com.quavaren.relevantradio.manager;

import android.content.Context;
import android.text.TextUtils;

import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsManager {

    public static void logEvent(Context context, String event, String label, String... attributes) {

        if (!TextUtils.isEmpty(label)) {
            event = event + ": " + label;
        }

        // Fewer than two strings cannot form a pair, so the event is tagged without attributes.
        if (attributes == null || attributes.length <= 1) {
            Localytics.tagEvent(event);

        } else {
            Map<String, String> attributeMap = new HashMap<>(attributes.length/2);
            // With five strings, pairs (0,1) and (2,3) are kept and the unpaired fifth is ignored.
            // A repeated key keeps its last value.
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                attributeMap.put(attributes[i], attributes[i + 1]);
            }
            Localytics.tagEvent(event, attributeMap);
        }
    }

    private AnalyticsManager()  {
        throw new RuntimeException("no instances");
    }
}
