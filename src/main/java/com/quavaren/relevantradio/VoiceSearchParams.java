package com.quavaren.relevantradio;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * What a voice search asked for: any content when the query is empty, else the query as spoken.
 */
public class VoiceSearchParams {

    public final String query;
    public final Bundle extras;
    public final boolean isAny;

    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;
        this.extras = extras;
        isAny = TextUtils.isEmpty(query);
    }

    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny;
    }
}
