/*
 * Keeps what the setters and tagEvent receive in static fields under the class lock.
 * handlePushReceived numbers each notification with a running campaign counter, and the tap intent
 * carries that number for onNewIntent to tag as a Push Opened event.
 */
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics SDK (analytics and push), which cannot be had here. It keeps in
 * memory what it is given: the push registration, the notifications-disabled state, the options
 * and the tagged events. Nothing is sent anywhere; a push arrives when the host hands one to
 * handlePushReceived.
 */
public final class Localytics {

    private static Application __application;
    private static MessagingListenerV2 __messagingListener;
    private static final Map<String, Object> __options = new HashMap<>();
    private static boolean __pushRegistered;
    private static boolean __notificationsDisabled;
    private static final List<TaggedEvent> __events = new ArrayList<>();
    private static final String CHANNEL_ID = "localytics_push";
    private static final String EXTRA_CAMPAIGN = "com.localytics.android.CAMPAIGN";
    private static int __campaigns;

    /** One tagged event; attributes is empty for a plain tagEvent(String). */
    public static final class TaggedEvent {
        public final String name;
        public final Map<String, String> attributes;

        TaggedEvent(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    /**
     * Only keeps the application, whereas the real SDK's autoIntegrate also follows activity
     * lifecycles to open and close sessions.
     */
    public static synchronized void autoIntegrate(Application application) {
        __application = application;
    }

    public static synchronized void setMessagingListener(MessagingListenerV2 listener) {
        __messagingListener = listener;
    }

    public static synchronized void setOptions(Map<String, Object> options) {
        __options.putAll(options);
    }

    /**
     * Only sets a flag; no push token is requested.
     */
    public static synchronized void registerPush() {
        __pushRegistered = true;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        if (intent.hasExtra(EXTRA_CAMPAIGN)) {
            tagEvent("Push Opened", Collections.singletonMap("campaign",
                    String.valueOf(intent.getIntExtra(EXTRA_CAMPAIGN, 0))));
        }
    }

    /**
     * Shows a push as the service would deliver it: a notification built through the messaging
     * listener, whose tap opens the app's launcher activity with the push's link. Nothing shows
     * while notifications are disabled.
     */
    public static void handlePushReceived(String message, String link) {
        final Application app;
        final MessagingListenerV2 listener;
        final int campaign;
        synchronized (Localytics.class) {
            if (__notificationsDisabled || __application == null) {
                return;
            }
            app = __application;
            listener = __messagingListener;
            campaign = ++__campaigns;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))
                .setComponent(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_CAMPAIGN, campaign);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setContentTitle(app.getApplicationInfo().loadLabel(app.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(app, campaign, open, PendingIntent.FLAG_UPDATE_CURRENT));
        if (listener != null) {
            builder = listener.localyticsWillShowPushNotification(builder, new PushCampaign());
        }
        manager.notify(campaign, builder.build());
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

    private Localytics() {
    }
}
