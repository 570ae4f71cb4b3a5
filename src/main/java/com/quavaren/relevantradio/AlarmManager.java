/*
 * Keeps the wake-up alarm's on/off state, time, sound and weekdays in the "alarmprefs"
 * preferences, and schedules one system alarm that broadcasts to AlarmReceiver. Each setter writes
 * its value straight to preferences, and the time and day setters reschedule through
 * setAlarmEnabled(true) when the alarm is on. Only one occurrence is scheduled at a time:
 * getNextAlarm picks the next matching minute, and updateAfterAlarm must be called after each
 * firing to schedule the following one or switch the alarm off.
 */
package com.quavaren.relevantradio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseBooleanArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AlarmManager {

    private final android.app.AlarmManager _alarmManager;

    private final SharedPreferences _sharedPreferences;

    private boolean _isAlarmOn = false;

    private int _alarmHour;

    private int _alarmMinutes;

    private int _sound;

    /**
     * Built once with request code 0 and FLAG_UPDATE_CURRENT, so every schedule and cancel refers
     * to the same pending broadcast, and a new setExact or set replaces the previous alarm instead
     * of adding a second one.
     */
    private PendingIntent _alarmIntent;

    /**
     * Keys 0 to 6 are weekdays in the order getNextAlarm uses; all seven keys are filled in the
     * constructor and kept filled by setAlarmActiveDays.
     */
    private SparseBooleanArray _alarmActiveDays;

    public AlarmManager(Context context) {
        _alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        _sharedPreferences = context.getSharedPreferences("alarmprefs", Context.MODE_PRIVATE);
        // Defaults when nothing is stored: off, 06:00, sound 1 and no active days.
        _isAlarmOn = _sharedPreferences.getBoolean("on", false);
        _alarmHour = _sharedPreferences.getInt("hours", 6);
        _alarmMinutes = _sharedPreferences.getInt("minutes", 0);
        _sound = _sharedPreferences.getInt("sound", 1);
        _alarmActiveDays = new SparseBooleanArray(7);
        for (int i = 0; i < 7; i++) {
            _alarmActiveDays.put(i, _sharedPreferences.getBoolean("d" + i, false));
        }
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        _alarmIntent = PendingIntent.getBroadcast(
            context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @AlarmSound
    public int getSound() {
        return _sound;
    }

    public void setSound(@AlarmSound int sound) {
        this._sound = sound;
        _sharedPreferences.edit().putInt("sound", sound).apply();
    }

    public int getAlarmHour() {
        return _alarmHour;
    }

    public int getAlarmMinutes() {
        return _alarmMinutes;
    }

    /**
     * With at least one active day the alarm is rescheduled for its next weekday; with none it was
     * a one-off, so it is switched off and its pending broadcast cancelled.
     */
    public void updateAfterAlarm() {
        boolean hasFutureAlarms = false;
        for (int i = 0; i < 7; i++) {
            if (_alarmActiveDays.get(i)) {
                hasFutureAlarms = true;
                break;
            }
        }
        if (hasFutureAlarms) {
            setAlarmEnabled(true);
        } else {
            setAlarmEnabled(false);
        }
    }

    /**
     * Converts the 24-hour fields to 12-hour text, e.g. hour 0 and minute 5 give "12:05 am", hour
     * 12 gives "12:05 pm" and hour 13 gives "1:05 pm".
     */
    public String getAlarmTimeString() {
        if (0 == _alarmHour) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "am");
        } else if (12 == _alarmHour) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "pm");
        } else if (_alarmHour > 12) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour - 12, _alarmMinutes, "pm");
        } else {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour, _alarmMinutes, "am");
        }
    }

    public boolean isAlarmEnabled() {
        return _isAlarmOn;
    }

    /**
     * Enabling always recomputes the time from now, so calling it again after a change moves the
     * pending alarm; exact scheduling is used from KitKat on.
     */
    public void setAlarmEnabled(boolean on) {
        this._isAlarmOn = on;
        if (on) {
            _sharedPreferences.edit().putBoolean("on", true).apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                _alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, getNextAlarmTime(), _alarmIntent);
            } else {
                _alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, getNextAlarmTime(), _alarmIntent);
            }
        } else {
            _sharedPreferences.edit().putBoolean("on", false).apply();
            _alarmManager.cancel(_alarmIntent);
        }
    }

    public boolean isAlarmActiveOnDay(int weekDay) {
        return _alarmActiveDays.get(weekDay);
    }

    /**
     * Days are rebuilt from scratch: each index 0 to 6 is active only if the list contains it, and
     * any other value is ignored.
     */
    public void setAlarmActiveDays(List<Integer> activeDays) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        for (int i = 0; i < 7; i++) {
            boolean enabled = activeDays.contains(i);
            _alarmActiveDays.put(i, enabled);
            editor.putBoolean("d" + i, enabled);
        }
        editor.apply();
        if (this._isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    public void setAlarmTime(int hours, int minutes) {
        this._alarmHour = hours;
        this._alarmMinutes = minutes;
        _sharedPreferences.edit().putInt("hours", hours).putInt("minutes", minutes).apply();
        if (this._isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    public Calendar getNextAlarm() {
        // Day index 0 = Sunday - 6 = Saturday, i.e. Calendar.DAY_OF_WEEK minus one.
        Calendar cal = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the result lands exactly on the alarm minute.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        int today = cal.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int day = today;
        while (day < 7) {
            // Today counts only while the alarm minute is still ahead. Example: Wednesday 07:30,
            // alarm 06:00 on Monday and Wednesday, skips day 3 and finds nothing on days 4 to 6.
            if (_alarmActiveDays.get(day) && !(day == today && (_alarmHour <= hour && (_alarmHour != hour || _alarmMinutes <= minute)))) {
                cal.add(Calendar.DATE, day - today);
                cal.set(Calendar.HOUR_OF_DAY, _alarmHour);
                cal.set(Calendar.MINUTE, _alarmMinutes);
                return cal;
            }
            day++;
        }
        // Wraps into next week; reaching today here means only today is active, so it lands seven
        // days on. In the example, Monday gives 1 + 7 - 3 = 5 days ahead.
        day = 0;
        while (day <= today) {
            if (_alarmActiveDays.get(day)) {
                cal.add(Calendar.DATE, day + 7 - today);
                cal.set(Calendar.HOUR_OF_DAY, _alarmHour);
                cal.set(Calendar.MINUTE, _alarmMinutes);
                return cal;
            }
            day++;
        }
        // No active day at all: a one-off alarm at the next occurrence, today if still ahead,
        // otherwise tomorrow.
        cal.set(Calendar.HOUR_OF_DAY, _alarmHour);
        cal.set(Calendar.MINUTE, _alarmMinutes);
        if (_alarmHour < hour || (_alarmHour == hour && _alarmMinutes <= minute)) {
            cal.add(Calendar.DATE, 1);
        }
        return cal;
    }

    private long getNextAlarmTime() {
        return getNextAlarm().getTimeInMillis();
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AlarmSound {}
}
