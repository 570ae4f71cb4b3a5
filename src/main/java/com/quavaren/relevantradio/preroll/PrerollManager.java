/*
 * Gates preroll playback on a one-day interval, drawing an entry at random from a feed it fetches
 * through Volley. The constructor starts the fetch. doPreroll either answers the listener at once
 * or, when the list hasn't arrived, parks the listener so onResponse or onErrorResponse answers it
 * when the request ends. A shared-preference timestamp records the last decision, and a played set
 * steers pickPreroll toward entries not yet shown. release cancels a pending request and drops the
 * parked listener.
 */
package com.quavaren.relevantradio.preroll;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PrerollManager implements Response.Listener<List<Preroll>>, Response.ErrorListener {

    private static final String TAG = PrerollManager.class.getSimpleName();

    private final String _prerollFeed;

    private final RequestQueue _requestQueue;

    private final SharedPreferences _sharedPreferences;

    /**
     * Caller waiting while the feed request is in flight; cleared after answering so the same
     * listener is not called again.
     */
    private PrerollListener _listener;

    /**
     * Non-null while a request is in flight; loadPrerolls checks it so repeated calls share one
     * request.
     */
    private Preroll.PrerollXmlFeedRequest _prerollRequest;

    /**
     * Null until the first response; an error leaves it null, so a later eligible doPreroll
     * fetches again.
     */
    private List<Preroll> _prerolls;

    /**
     * Indexes into _prerolls already picked; created lazily and cleared once it holds as many
     * entries as the list.
     */
    private SparseBooleanArray _prerollPlayed;

    public PrerollManager(Context context, RequestQueue requestQueue, String prerollFeed) {
        _sharedPreferences = context.getSharedPreferences("preroll", Context.MODE_PRIVATE);
        _requestQueue = requestQueue;
        _prerollFeed = prerollFeed;

        loadPrerolls();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error getting preroll feed: " + error.getMessage(), error);
        _prerollRequest = null;
        if (_listener != null) {
            _listener.playNoPreroll();
            _listener = null;
        }
    }

    @Override
    public void onResponse(List<Preroll> prerolls) {
        _prerollRequest = null;
        // A null list becomes empty, so pickPreroll sees size 0 and returns null; the list is kept
        // even when nobody waits, for later doPreroll calls.
        _prerolls = prerolls == null ? Collections.<Preroll>emptyList() : prerolls;

        if (_listener != null) {
            // Recorded before picking, so even an empty feed counts as this period's decision.
            _sharedPreferences.edit().putLong("preroll", System.currentTimeMillis()).apply();

            Preroll preroll = pickPreroll();
            if (preroll == null) {
                _listener.playNoPreroll();
            } else {
                _listener.playVideoWithLinkPreroll(preroll.getVideoLink(), preroll.getWebLink(),
                        preroll.getButtonText(), preroll.isRedirect());
            }
            _listener = null;
        }
    }

    public void doPreroll(PrerollListener listener) {
        // Defaults to 0 when nothing was recorded, so the delta is huge and a first call passes
        // the check.
        long last = _sharedPreferences.getLong("preroll", 0);
        long delta = System.currentTimeMillis() - last;
        // Example: last decision at 09:00 yesterday, now 10:00 today is 25 hours, over 24, so a
        // preroll may play; at 08:00 today it is 23 hours and the caller gets playNoPreroll.
        if (delta > TimeUnit.DAYS.toMillis(1L)) {
            if (_prerolls != null) {
                _sharedPreferences.edit().putLong("preroll", System.currentTimeMillis()).apply();

                Preroll preroll = pickPreroll();
                if (preroll == null) {
                    listener.playNoPreroll();
                } else {
                    listener.playVideoWithLinkPreroll(preroll.getVideoLink(), preroll.getWebLink(),
                            preroll.getButtonText(), preroll.isRedirect());
                }
            } else {
                // No list yet, or the last fetch failed: park the listener and ensure a request is
                // pending; the timestamp is written later in onResponse.
                _listener = listener;
                loadPrerolls();
            }
        } else {
            listener.playNoPreroll();
        }
    }

    public void release() {
        // Volley delivers no callback for a cancelled request, so the parked listener is dropped
        // here and never answered.
        if (_prerollRequest != null) {
            _prerollRequest.cancel();
            _prerollRequest = null;
            _listener = null;
        }
    }

    private void loadPrerolls() {
        if (_prerollRequest == null) {
            _prerollRequest = new Preroll.PrerollXmlFeedRequest(_prerollFeed, this, this);
            _requestQueue.add(_prerollRequest);
        }
    }

    private Preroll pickPreroll() {
        final int size = _prerolls.size();
        if (size == 0) {
            return null;
        }

        if (_prerollPlayed == null) {
            _prerollPlayed = new SparseBooleanArray(size);
        } else if (_prerollPlayed.size() >= size) {
            _prerollPlayed.clear();
        }

        // Prefer prerolls not yet played, but give up avoiding repeats after 32 collisions
        Preroll preroll = null;
        int collisions = 0;
        while (preroll == null) {
            // Math.random() is in [0,1), so i falls in 0..size-1; size 4 and 0.73 gives index 2.
            int i = (int) (Math.random() * size);
            // collisions++ is checked before it increments, so the 33rd draw that lands on a
            // played index is taken anyway.
            if (!_prerollPlayed.get(i) || collisions++ >= 32) {
                preroll = _prerolls.get(i);
                _prerollPlayed.put(i, true);
            }
        }

        return preroll;
    }

    /**
     * Each answered request calls one method: playNoPreroll, or playVideoWithLinkPreroll with the
     * chosen entry's video URL, web link, button text and redirect flag.
     */
    public interface PrerollListener {
        void playNoPreroll();

        void playVideoWithLinkPreroll(String url, String link, String text, boolean redirect);
    }
}
