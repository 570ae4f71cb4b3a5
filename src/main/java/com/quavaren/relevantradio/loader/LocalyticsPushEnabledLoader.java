/*
 * Loads, as a Boolean, whether Localytics push notifications are enabled by inverting the
 * library's notifications-disabled flag.
 */
package com.quavaren.relevantradio.loader;

import android.content.Context;

import com.localytics.android.Localytics;

public class LocalyticsPushEnabledLoader extends CompleteAsyncTaskLoader<Boolean> {

    public LocalyticsPushEnabledLoader(Context context) {
        super(context);
    }

    @Override
    public Boolean loadInBackground() {
        return !Localytics.areNotificationsDisabled();
    }
}
