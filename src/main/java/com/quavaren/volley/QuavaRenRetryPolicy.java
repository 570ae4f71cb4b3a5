package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * Volley's default retry policy with a longer timeout, for feeds that are slow to answer.
 */
public class QuavaRenRetryPolicy extends DefaultRetryPolicy {

    private static final int TIMEOUT_MS = 15000;

    public QuavaRenRetryPolicy() {
        super(TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }
}
