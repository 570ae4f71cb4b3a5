package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for Nielsen's audience measurement SDK (proprietary, not available): it measures
 * nothing and only keeps what it is given.
 */
public class AppSdk {
    private final JSONObject _appInfo;
    private JSONObject _channelInfo;
    private JSONObject _metadata;
    private long _playheadPosition;
    private boolean _playing;

    public AppSdk(Context context, JSONObject appInfo, Object notifier) {
        _appInfo = appInfo;
    }

    public void play(JSONObject channelInfo) {
        _channelInfo = channelInfo;
        _playing = true;
    }

    public void loadMetadata(JSONObject metadata) {
        _metadata = metadata;
    }

    public void setPlayheadPosition(long position) {
        _playheadPosition = position;
    }

    public void stop() {
        _playing = false;
    }

    public void close() {
        _playing = false;
    }
}
