package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics SDK (analytics and push), which cannot be had here. It keeps in
 * memory what it is given: the push registration, the notifications-disabled state, the options
 * and the tagged events. Nothing is sent anywhere and no push ever arrives.
 */
public final class Localytics {

    private static Application __application;
    private static MessagingListenerV2 __messagingListener;
    private static final Map<String, Object> __options = new HashMap<>();
    private static boolean __pushRegistered;
    private static boolean __notificationsDisabled;
    private static final List<TaggedEvent> __events = new ArrayList<>();

    /** One tagged event; attributes is empty for a plain tagEvent(String). */
    public static final class TaggedEvent {
        public final String name;
        public final Map<String, String> attributes;

        TaggedEvent(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    public static synchronized void autoIntegrate(Application application) {
        __application = application;
    }

    public static synchronized void setMessagingListener(MessagingListenerV2 listener) {
        __messagingListener = listener;
    }

    public static synchronized void setOptions(Map<String, Object> options) {
        __options.putAll(options);
    }

    public static synchronized void registerPush() {
        __pushRegistered = true;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        // No push campaigns exist here, so no intent carries one.
    }

    public static synchronized void setNotificationsDisabled(boolean disabled) {
        __notificationsDisabled = disabled;
    }

    public static synchronized boolean areNotificationsDisabled() {
        return __notificationsDisabled;
    }

    public static void tagEvent(String event) {
        tagEvent(event, Collections.<String, String>emptyMap());
    }

    public static synchronized void tagEvent(String event, Map<String, String> attributes) {
        __events.add(new TaggedEvent(event, new HashMap<>(attributes)));
    }

    // What the stand-in has kept, for tests.

    public static synchronized boolean isPushRegistered() {
        return __pushRegistered;
    }

    public static synchronized Map<String, Object> getOptions() {
        return new HashMap<>(__options);
    }

    public static synchronized List<TaggedEvent> getTaggedEvents() {
        return new ArrayList<>(__events);
    }

    private Localytics() {
    }
}
