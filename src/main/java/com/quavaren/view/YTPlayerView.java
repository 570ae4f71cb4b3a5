/*
 * Shows a YouTube video by loading a generated HTML page into this WebView and driving the iframe
 * player inside it with injected JavaScript. Commands such as play, pause and seek run as guarded
 * script snippets. Queries evaluate script and turn the seconds it returns into milliseconds. The
 * page calls back through a JavaScript interface object, whose methods repost each report to the
 * main thread and map raw codes to the enums before reaching the listener.
 */
package com.quavaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Plays a YouTube video in a WebView page running the YouTube iframe player. The page reports
 * ready, state, quality and errors through a JavaScript bridge; times are in milliseconds.
 */
public class YTPlayerView extends WebView {

    public enum PlayerState {
        UNSTARTED(-1), ENDED(0), PLAYING(1), PAUSED(2), BUFFERING(3), CUED(5), UNKNOWN(Integer.MIN_VALUE);

        private final int _code;

        PlayerState(int code) {
            _code = code;
        }

        /**
         * Searches the constants in order; for example 3 gives BUFFERING, and 4, which no constant
         * carries, gives UNKNOWN.
         */
        static PlayerState fromCode(int code) {
            for (PlayerState state : values()) {
                if (state._code == code) return state;
            }
            return UNKNOWN;
        }
    }

    public enum PlaybackQuality {
        SMALL("small"), MEDIUM("medium"), LARGE("large"), HD720("hd720"), HD1080("hd1080"),
        HIGH_RES("highres"), AUTO("auto"), DEFAULT("default"), UNKNOWN(null);

        private final String _name;

        PlaybackQuality(String name) {
            _name = name;
        }

        /**
         * Matches the exact string the page reports. Null or any unlisted name, such as "hd1440",
         * gives UNKNOWN, and UNKNOWN itself is never matched because its name is null.
         */
        static PlaybackQuality fromName(String name) {
            for (PlaybackQuality quality : values()) {
                if (quality._name != null && quality._name.equals(name)) return quality;
            }
            return UNKNOWN;
        }
    }

    public enum PlayerError {
        INVALID_PARAM, HTML5_ERROR, VIDEO_NOT_FOUND, NOT_EMBEDDABLE, UNKNOWN;

        /**
         * Several page codes can share one constant: 101 and 150 both give NOT_EMBEDDABLE, and
         * every code not listed gives UNKNOWN.
         */
        static PlayerError fromCode(int code) {
            switch (code) {
                case 2: return INVALID_PARAM;
                case 5: return HTML5_ERROR;
                case 100: return VIDEO_NOT_FOUND;
                case 101:
                case 150: return NOT_EMBEDDABLE;
                default: return UNKNOWN;
            }
        }
    }

    /**
     * All methods are called on the main thread; onTouch comes straight from the view's touch
     * handling, the rest from tasks posted by the bridge.
     */
    public interface YTPlayerViewListener {
        void onReady(YTPlayerView playerView);
        void onStateChanged(YTPlayerView playerView, PlayerState state);
        void onQualityChanged(YTPlayerView playerView, PlaybackQuality playbackQuality);
        void onError(YTPlayerView playerView, PlayerError error);
        void onTouch(YTPlayerView playerView);
    }

    /**
     * The VIDEO_ID and PLAYER_VARS tokens are replaced as plain text before loading. The event
     * handlers call the object registered as YTBridge, so that name must match the one given to
     * addJavascriptInterface.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}</style>"
            + "</head><body><div id=\"player\"></div>"
            + "<script src=\"https://www.youtube.com/iframe_api\"></script><script>"
            + "var player;"
            + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',"
            + "videoId:VIDEO_ID,playerVars:PLAYER_VARS,events:{"
            + "onReady:function(e){YTBridge.onReady();},"
            + "onStateChange:function(e){YTBridge.onStateChange(e.data);},"
            + "onPlaybackQualityChange:function(e){YTBridge.onQualityChange(e.data);},"
            + "onError:function(e){YTBridge.onError(e.data);}}});}"
            + "</script></body></html>";

    /**
     * Evaluates to 0 while the player is not yet made.
     */
    private static final String JS_TIME = "(window.player&&player.getCurrentTime?player.getCurrentTime():0)";
    private static final String JS_DURATION = "(window.player&&player.getDuration?player.getDuration():0)";

    /**
     * Bound to the main looper so bridge reports, which arrive on a WebView thread, reach the
     * listener on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private YTPlayerViewListener _listener;

    public YTPlayerView(Context context) {
        this(context, null);
    }

    /**
     * Script must be on for both the page and the bridge, and the bridge is registered before any
     * page loads so the page's handlers find it; no gesture requirement lets playVideo start
     * playback without a tap in the page.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new WebChromeClient());
        addJavascriptInterface(new Bridge(), "YTBridge");
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    /**
     * Loads a new player page for the video, so onReady is reported again for each video.
     */
    public void loadVideoWithId(String videoId, Map<String, String> playerVars) {
        // quote makes the id a quoted, escaped JavaScript string literal, and the vars map becomes
        // a JSON object literal, so both splice in as valid script; an empty map gives {}.
        String html = PAGE.replace("VIDEO_ID", JSONObject.quote(videoId))
                .replace("PLAYER_VARS", new JSONObject(playerVars).toString());
        loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null);
    }

    public void playVideo() {
        call("playVideo", "");
    }

    public void pauseVideo() {
        call("pauseVideo", "");
    }

    public void stopVideo() {
        call("stopVideo", "");
    }

    public void seekTo(int millis, boolean allowSeekAhead) {
        // The player takes seconds, so milliseconds are divided as a double: seekTo(90500, true)
        // runs player.seekTo(90.5,true).
        call("seekTo", (millis / 1000.0) + "," + allowSeekAhead);
    }

    /**
     * Delivers the position in ms, 0 when not known.
     */
    public void getCurrentPosition(final ValueCallback<Integer> callback) {
        // evaluateJavascript hands back the result as JSON text, such as "12.3456", which toMillis
        // turns into 12345.
        evaluateJavascript(JS_TIME, value -> callback.onReceiveValue(toMillis(value)));
    }

    /**
     * Delivers {duration, position} in ms, or null when the page could not answer.
     */
    public void getDurationAndPosition(final ValueCallback<Integer[]> callback) {
        evaluateJavascript("[" + JS_DURATION + "," + JS_TIME + "]", value -> {
            Integer[] result = null;
            try {
                JSONArray array = new JSONArray(value);
                // Casting truncates, so [213.5,42.0004] becomes {213500, 42000}; a null value or
                // an answer that is not an array is caught, and null is delivered.
                result = new Integer[] { (int) (array.getDouble(0) * 1000), (int) (array.getDouble(1) * 1000) };
            } catch (JSONException | NullPointerException ignored) {}
            callback.onReceiveValue(result);
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reported once per gesture, on the first finger down. The event still goes to the WebView
        // afterwards, so the player's own controls keep working.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && _listener != null) {
            _listener.onTouch(this);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Calls a player function, if the player has it yet.
     */
    private void call(String function, String arguments) {
        // The guard makes a command sent before the player is built, or one the player lacks, do
        // nothing instead of failing in the page; no result is wanted, so the callback is null.
        evaluateJavascript("if(window.player&&player." + function + ")player." + function + "(" + arguments + ");", null);
    }

    private static int toMillis(String value) {
        try {
            // Parses seconds from JSON text; anything unparsable, such as "null", or a null string
            // gives 0.
            return (int) (Double.parseDouble(value) * 1000);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Called by the page on a WebView thread; each report is passed on on the main thread.
     */
    private class Bridge {

        @JavascriptInterface
        public void onReady() {
            // The listener is read when the posted task runs, not when the page called, so a
            // listener cleared in between is not called.
            _handler.post(() -> {
                if (_listener != null) _listener.onReady(YTPlayerView.this);
            });
        }

        @JavascriptInterface
        public void onStateChange(final int state) {
            _handler.post(() -> {
                if (_listener != null) _listener.onStateChanged(YTPlayerView.this, PlayerState.fromCode(state));
            });
        }

        @JavascriptInterface
        public void onQualityChange(final String quality) {
            _handler.post(() -> {
                if (_listener != null) _listener.onQualityChanged(YTPlayerView.this, PlaybackQuality.fromName(quality));
            });
        }

        @JavascriptInterface
        public void onError(final int error) {
            _handler.post(() -> {
                if (_listener != null) _listener.onError(YTPlayerView.this, PlayerError.fromCode(error));
            });
        }
    }
}
