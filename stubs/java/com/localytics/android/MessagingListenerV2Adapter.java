package com.localytics.android;

import androidx.core.app.NotificationCompat;

/**
 * Stand-in for the Localytics SDK's listener adapter: by default the notification is shown as built.
 */
public class MessagingListenerV2Adapter implements MessagingListenerV2 {

    @Override
    public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder,
            PushCampaign pushCampaign) {
        return builder;
    }
}
