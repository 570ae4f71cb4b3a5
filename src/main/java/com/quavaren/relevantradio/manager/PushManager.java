/*
 * Connects Localytics push messaging to the app. initialize sets up auto-integration, restyles
 * each push notification with the app's icons and color, and sets the session timeout. The
 * activity hooks register for push and pass new intents on. For the settings screen, a
 * PushController runs a loader that reads whether push is enabled into LiveData, and writes
 * toggles back to Localytics while updating that same LiveData.
 */
package com.quavaren.relevantradio.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.quavaren.relevantradio.MainActivity;
import com.quavaren.relevantradio.SettingsFragment;
import com.quavaren.relevantradio.loader.LocalyticsPushEnabledLoader;
import com.talvetix.relevantradio.R;
import com.localytics.android.Localytics;
import com.localytics.android.MessagingListenerV2Adapter;
import com.localytics.android.PushCampaign;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PushManager {

    public static void initialize(final Application application) {
        Localytics.autoIntegrate(application);
        Localytics.setMessagingListener(new MessagingListenerV2Adapter() {
            @Override
            public NotificationCompat.Builder localyticsWillShowPushNotification(
                    NotificationCompat.Builder builder, PushCampaign pushCampaign) {
                // From Lollipop on, the small icon is the dedicated notification drawable; older
                // versions use the launcher drawable.
                int smallIconResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        R.drawable.ic_notification :
                        R.drawable.ic_launcher;
                builder.setSmallIcon(smallIconResId);
                // application is the captured final parameter, so each notification resolves its
                // color and large icon through it.
                builder.setColor(ContextCompat.getColor(application, R.color.colorPrimaryDark));
                builder.setLargeIcon(
                        BitmapFactory.decodeResource(application.getResources(), R.mipmap.ic_launcher)
                );
                return builder;
            }
        });
        Map<String, Object> localyticsSettings = new HashMap<String, Object>(1);
        // 60 * 60 gives 3600, stored as an Integer in the options map.
        localyticsSettings.put("session_timeout", 60 * 60);
        Localytics.setOptions(localyticsSettings);
    }

    public static void onActivityCreated(MainActivity mainActivity) {
        Localytics.registerPush();
    }

    public static void onNewIntent(MainActivity mainActivity, Intent intent) {
        Localytics.onNewIntent(mainActivity, intent);
    }

    public static PushController onSettingsFragmentCreated(SettingsFragment settingsFragment) {
        // Without an attached context no controller can be built, so callers must handle a null
        // return.
        if (null != settingsFragment.getContext()) {
            PushController pushController = new PushController(settingsFragment.getContext());
            // The controller is the loader's callback object under id 0, so the loaded flag
            // reaches enabled through onLoadFinished.
            LoaderManager.getInstance(settingsFragment).initLoader(0, null, pushController);
            return pushController;
        }
        return null;
    }

    public static class PushController implements LoaderManager.LoaderCallbacks<Boolean> {

        private final Context context;

        /**
         * Holds no value until the loader finishes or setEnabled runs, so observers get nothing
         * before then.
         */
        private final MutableLiveData<Boolean> enabled;

        private final MutableLiveData<List<PushTopic>> topics;

        PushController(Context context) {
            this.context = context;
            enabled = new MutableLiveData<>();
            topics = new MutableLiveData<>();
            // Set at construction, so observers receive an empty list rather than no value.
            topics.setValue(Collections.<PushTopic>emptyList());
        }

        public LiveData<Boolean> isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean isEnabled) {
            // Localytics stores the inverse flag, so enabling push clears its disabled setting.
            Localytics.setNotificationsDisabled(!isEnabled);
            // Updates the LiveData at once instead of waiting for a reload. setValue must be
            // called on the main thread.
            enabled.setValue(isEnabled);
        }

        public LiveData<List<PushTopic>> getTopics() {
            return topics;
        }

        public void updateSubscription(PushTopic topic, boolean isSubscribed) {
        }


        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new LocalyticsPushEnabledLoader(context);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            // Passes the loader's result straight to observers of isEnabled.
            enabled.setValue(data);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
            // no op
        }
    }

    public static class PushTopic {
        private String displayName;
        private String description;
        private boolean subscribed;

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }

        public boolean isSubscribed() {
            return subscribed;
        }
    }

    private PushManager() {
        throw new RuntimeException("no instances");
    }
}
