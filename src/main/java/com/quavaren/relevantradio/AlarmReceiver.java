/*
 * Handles the scheduled alarm broadcast: it holds a wake lock, schedules the next occurrence or
 * turns the alarm off, starts AlarmService to play audio and brings MainActivity to the front. The
 * static AlarmWakeLock keeps the lock outside any receiver instance, so any code in the process
 * can release it later.
 */
package com.quavaren.relevantradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The lock is taken first so the device stays awake until release() is called. Only one
        // reference is held, so acquiring again releases the earlier lock first.
        AlarmWakeLock.acquire(context);
        AlarmManager alarmManager = new AlarmManager(context);
        // The system alarm fires once, so the next weekday occurrence has to be scheduled here.
        alarmManager.updateAfterAlarm();

        Intent playIntent = new Intent(context, AlarmService.class);
        try {
            context.startService(playIntent);
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Background service starts are not allowed from API 26 on.
                context.startForegroundService(playIntent);
            } else {
                throw e;
            }
        }
        Intent activityIntent = new Intent(context, MainActivity.class);
        // A receiver context has no task, so NEW_TASK is required; CLEAR_TOP reuses an existing
        // MainActivity.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(activityIntent);
    }

    public static class AlarmWakeLock {
        private static PowerManager.WakeLock wakeLock;

        public static void acquire(Context context) {
            release();
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, AlarmWakeLock.class.getSimpleName());
            // Acquired without a timeout, so it stays held until release().
            wakeLock.acquire();
        }

        public static void release() {
            if (wakeLock != null) {
                wakeLock.release();
                // Clearing the reference makes isAcquired() false and turns a second release()
                // into a no-op.
                wakeLock = null;
            }
        }

        public static boolean isAcquired() {
            return (wakeLock != null);
        }
    }
}
