package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for the Facebook SDK's app-events logger (an ad-measurement service that cannot be had
 * here). activateApp only notes the application.
 */
public class AppEventsLogger {

    private static Application __activatedApp;

    public static void activateApp(Application application) {
        __activatedApp = application;
    }
}
