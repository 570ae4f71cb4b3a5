/*
 * Drives MainActivity's alarm screen and the package's own AlarmManager class, not the platform
 * one, with Host starting the test environment. Tests set time, repeat days and sound through the
 * screen's dialogs and check the system alarm through ShadowAlarmManager. They then fire the alarm
 * and wait for MediaService to play the live stream or the offering. nextAlarmFollowsTheRepeatDays
 * checks the scheduled day for each repeat-day case without the UI. The helpers keep the activity
 * and its content fragment in fields, so openAlarm must run before tap or dialog.
 */
package com.quavaren.relevantradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.media.MediaService;
import com.talvetix.relevantradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private static final String OFFERING = "http://127.0.0.1:8089/media/morning-offering.mp3";

    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Wraps the system alarm service so tests can read the next scheduled trigger time.
     */
    private final ShadowAlarmManager _alarms = shadowOf((android.app.AlarmManager) _app.getSystemService(Context.ALARM_SERVICE));
    private MainActivity _activity;
    private Fragment _screen;

    @Test
    public void alarmSetForATimeAndDayFiresAndPlaysTheStream() throws Exception {
        Host.start();
        openAlarm();
        // Two minutes ahead, so that the minute cannot turn before the switch is on.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        // Seconds and milliseconds are zeroed because the picker sets only hour and minute, so the
        // scheduled trigger must equal this value exactly.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        tap(R.id.alarmTimeContainer);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(R.id.alarmRepeatContainer);
        AlertDialog days = (AlertDialog) dialog();
        // DAY_OF_WEEK runs from 1 for Sunday to 7, while the list rows start at 0, hence the minus
        // one.
        Host.tapRow(days.getListView(), at.get(Calendar.DAY_OF_WEEK) - 1);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(R.id.alarmToggleButton);
        // Switching on schedules the alarm at the picked minute today, the only day chosen.
        assertEquals(at.getTimeInMillis(), _alarms.peekNextScheduledAlarm().triggerAtTime);

        Host.fireAlarm();
        MediaService media = Host.service(MediaService.class);
        assertTrue(Host.idleUntil(media::isPlaying, 5000));
        assertEquals(_app.getString(R.string.settings_stream_link), media.getOriginalStreamUrl());
        assertEquals(MediaService.StreamType.LIVE_STREAM, media.getStreamType());
        // Firing the alarm also starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(_app).getNextStartedActivity().getComponent().getClassName());

        // A second tap switches the alarm off and leaves nothing scheduled.
        tap(R.id.alarmToggleButton);
        assertNull(_alarms.peekNextScheduledAlarm());
    }

    @Test
    public void offeringSoundPlaysTheMorningOffering() throws Exception {
        Host.start();
        Host.mediaInfo(OFFERING, 60000);
        openAlarm();
        tap(R.id.alarmSoundContainer);
        // Picks row 0, so the label shown must be the first entry of the sound options array.
        Host.tapRow(((AlertDialog) dialog()).getListView(), 0);
        assertEquals(_app.getResources().getStringArray(R.array.feature_alarm_sound_options)[0],
                ((TextView) _activity.findViewById(R.id.alarmSoundValue)).getText().toString());
        tap(R.id.alarmToggleButton);

        Host.fireAlarm();
        MediaService media = Host.service(MediaService.class);
        // Waits until the offering URL is loaded, playing and no longer buffering, with a longer
        // limit than the stream case.
        assertTrue(Host.idleUntil(() -> OFFERING.equals(media.getOriginalStreamUrl()) && media.isPlaying()
                && !media.isBuffering(), 10000));
        assertEquals(MediaService.StreamType.PODCAST, media.getStreamType());
    }

    @Test
    public void offeringThenStreamPlaysTheStreamWhenTheOfferingEnds() throws Exception {
        Host.start();
        Host.mediaInfo(OFFERING, 1000);
        AlarmManager alarm = new AlarmManager(_app);
        alarm.setSound(2);
        alarm.setAlarmEnabled(true);
        // The short 1000 ms given to mediaInfo lets the offering end well within the later wait.
        Host.fireAlarm();
        // In the foreground while it waits, as a start that the system only allows there needs.
        assertNotNull(shadowOf(Host.service(AlarmService.class)).getLastForegroundNotification());
        MediaService media = Host.service(MediaService.class);
        assertTrue(Host.idleUntil(() -> OFFERING.equals(media.getOriginalStreamUrl()), 10000));
        // First the offering is loaded, then the stream link replaces it.
        assertTrue(Host.idleUntil(() -> _app.getString(R.string.settings_stream_link).equals(media.getOriginalStreamUrl()), 10000));
    }

    @Test
    public void nextAlarmFollowsTheRepeatDays() {
        AlarmManager alarm = new AlarmManager(_app);
        // Turns Calendar's 1 to 7 into the 0 to 6 numbering passed to setAlarmActiveDays, with 0
        // for Sunday.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // At 23:59 a 23:59 alarm is no longer ahead today, so the expected day moves a week on;
        // this flag keeps the test right in that minute.
        boolean lastMinute = LocalDateTime.now().getHour() == 23 && LocalDateTime.now().getMinute() == 59;
        alarm.setAlarmTime(0, 0);
        alarm.setAlarmEnabled(true);
        // No day: once, at the next 0:00.
        assertEquals(1, daysAhead(0, 0));
        // Only today, its time past: a week on. Only yesterday: six days on. Only tomorrow: one.
        alarm.setAlarmActiveDays(Collections.singletonList(today));
        assertEquals(7, daysAhead(0, 0));
        // (today + 6) % 7 is yesterday without going negative: with today 0 (Sunday) it gives 6
        // (Saturday).
        alarm.setAlarmActiveDays(Collections.singletonList((today + 6) % 7));
        assertEquals(6, daysAhead(0, 0));
        // (today + 1) % 7 wraps Saturday, 6, round to Sunday, 0.
        alarm.setAlarmActiveDays(Collections.singletonList((today + 1) % 7));
        assertEquals(1, daysAhead(0, 0));
        // Only today, its time still ahead: today.
        alarm.setAlarmActiveDays(Collections.singletonList(today));
        alarm.setAlarmTime(23, 59);
        assertEquals(lastMinute ? 7 : 0, daysAhead(23, 59));

        // After firing, a repeating alarm is set again; a one-time alarm switches off.
        alarm.updateAfterAlarm();
        assertEquals(lastMinute ? 7 : 0, daysAhead(23, 59));
        // With no days left, the same call cancels the alarm instead of rescheduling it.
        alarm.setAlarmActiveDays(Collections.emptyList());
        alarm.updateAfterAlarm();
        assertNull(_alarms.peekNextScheduledAlarm());
    }

    /** Days from today to the scheduled alarm, checking it is set for that time of day. */
    private long daysAhead(int hour, int minute) {
        // Reads the trigger in the device zone so that its date and time compare with
        // LocalDate.now().
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(_alarms.peekNextScheduledAlarm().triggerAtTime),
                ZoneId.systemDefault());
        // Compares minutes since midnight, so 23:59 gives 1439 on both sides.
        assertEquals(hour * 60 + minute, at.getHour() * 60 + at.getMinute());
        // Counts calendar days, so 0:00 tomorrow counts as 1 even when it is less than a day away.
        return ChronoUnit.DAYS.between(LocalDate.now(), at.toLocalDate());
    }

    private void openAlarm() {
        // setup takes the activity through create, start and resume, so its views exist.
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(R.id.mainMenuAlarm);
        _screen = _activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    private void tap(int id) {
        _activity.findViewById(id).performClick();
        // Runs posted work so that the dialogs and fragment changes from the click are in place
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialog() {
        // The screen's pickers are child fragments under the tag "dialog".
        return ((DialogFragment) _screen.getChildFragmentManager().findFragmentByTag("dialog")).getDialog();
    }
}
