package com.localytics.android;

import androidx.core.app.NotificationCompat;

/**
 * Stand-in for the Localytics SDK's messaging listener: the one callback the app overrides, which
 * may adjust a push notification before it is shown.
 */
public interface MessagingListenerV2 {

    NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder,
            PushCampaign pushCampaign);
}
