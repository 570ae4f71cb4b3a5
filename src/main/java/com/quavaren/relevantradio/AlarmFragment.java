/*
 * Screen that shows and edits one alarm's on/off state, time, repeat days and sound, all kept in
 * an AlarmManager. Each dialog callback or toggle writes its change to the manager first and then
 * calls updateAlarmDisplay, which rebuilds every label from the manager's values. The bound views
 * exist only between onCreateView and onDestroyView, so updateAlarmDisplay must run only in that
 * window. The three dialogs are shown in the child fragment manager under one tag and report back
 * to this fragment as their listener.
 */
package com.quavaren.relevantradio;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.talvetix.relevantradio.R;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TimePickerFragment;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements	TimePickerFragment.TimePickerFragmentListener,
														ListDialogFragment.ListDialogFragmentMultiChoiceListener,
														ListDialogFragment.ListDialogFragmentListener
{
	private AlarmManager _alarmManager;
	private String[] _dayNames;
	private String[] _soundNames;
	/**
	 * Index into _soundNames, loaded from the manager in onCreate and written back whenever a
	 * sound is picked.
	 */
	private int _sound;

	@BindView(R.id.alarmTimeValue)
	TextView _time;

	@BindView(R.id.alarmRepeatValue)
	TextView _repeat;

	@BindView(R.id.alarmSoundValue)
	TextView _soundName;

	@BindView(R.id.alarmToggleButton)
	SwitchCompat _toggle;

	private Unbinder _unbinder;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_alarmManager = new AlarmManager(getContext());

		Resources resources = getResources();
		_dayNames = resources.getStringArray(R.array.feature_alarm_days_of_week);
		_soundNames = resources.getStringArray(R.array.feature_alarm_sound_options);
		_sound = _alarmManager.getSound();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.fragment_alarm, container, false);
		_unbinder = ButterKnife.bind(this, result);

		updateAlarmDisplay();

		return result;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Nulls the bound view fields and detaches their listeners; a second unbind throws.
		_unbinder.unbind();
	}

	@Override
	public void onTimeSet(int hour, int minutes)
	{
		_alarmManager.setAlarmTime(hour, minutes);
		updateAlarmDisplay();
	}

	@Override
	public void onListItemsSelected(ListDialogFragment dialog, List<Integer> selectedItems)
	{
		_alarmManager.setAlarmActiveDays(selectedItems);
		updateAlarmDisplay();
	}

	@Override
	public void onListItemSelected(ListDialogFragment dialog, int position)
	{
		// A position outside 0 to 2 leaves _sound at its previous value, yet that value is still
		// saved and the display refreshed.
		switch(position)
		{
			case 0:
				_sound = 0;
				break;

			case 1:
				_sound = 1;
				break;

			case 2:
				_sound = 2;
				break;
		}

		_alarmManager.setSound(_sound);
		updateAlarmDisplay();
	}

	@OnClick(R.id.alarmTimeContainer)
	public void onSetTimeClick()
	{
		TimePickerFragment timePicker = TimePickerFragment.newInstance(R.string.feature_alarm_set_time,
				_alarmManager.getAlarmHour(), _alarmManager.getAlarmMinutes());
		timePicker.setTimePickerFragmentListener(this);
		timePicker.show(getChildFragmentManager(), "dialog");
	}

	@OnClick(R.id.alarmRepeatContainer)
	public void onSetRepeatClick()
	{
		// One flag per day index 0 to 6, read from the manager so the dialog opens with the saved
		// days ticked.
		boolean[] checked = new boolean[7];
		for(int i = 0; i < 7; i++)
			checked[i] = _alarmManager.isAlarmActiveOnDay(i);

		ListDialogFragment dialog = ListDialogFragment.newMultiChoiceInstance(R.string.feature_alarm_repeat,
				getResources().getStringArray(R.array.feature_alarm_repeat_options),
				checked, true);
		dialog.setListDialogFragmentMultiChoiceListener(this);
		dialog.show(getChildFragmentManager(), "dialog");
	}

	@OnClick(R.id.alarmSoundContainer)
	public void onSetSoundClick()
	{
		ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.feature_alarm_sound,
				_soundNames, true);
		dialog.setListDialogFragmentListener(this);
		dialog.show(getChildFragmentManager(), "dialog");
	}

	@OnCheckedChanged(R.id.alarmToggleButton)
	public void onToggleAlarm(boolean enabled)
	{
		// updateAlarmDisplay's setChecked only shows the saved state; nothing changed.
		if(enabled == _alarmManager.isAlarmEnabled())
			return;
		_alarmManager.setAlarmEnabled(enabled);

		// Only switching the alarm on is logged. The hour is bucketed into six-hour ranges, so
		// hour 14 fails the first two tests and reports "12pm - 6pm".
		if(enabled)
		{
			int alarmHour = _alarmManager.getAlarmHour();
			final String timeOfDay;
			if(alarmHour < 6)
				timeOfDay = "12am - 6am";
			else if(alarmHour < 12)
				timeOfDay = "6am - 12pm";
			else if(alarmHour < 18)
				timeOfDay = "12pm - 6pm";
			else
				timeOfDay = "6pm - 12am";

			AnalyticsUtil.logEvent(getContext(), "Set Alarm", null, "Time of Day", timeOfDay);
		}
	}

	private void updateAlarmDisplay()
	{
		// setChecked fires the bound checked listener whenever the state changes, so this can
		// reach onToggleAlarm, which then finds the state already saved.
		_toggle.setChecked(_alarmManager.isAlarmEnabled());
		_time.setText(_alarmManager.getAlarmTimeString());

		// Day indices 0 and 6 count as the weekend and 1 to 5 as weekdays. Each flag starts true:
		// an inactive day clears everyDay and its own group, and an active day clears the other
		// group. With days 1 to 5 active, day 0 clears everyDay and weekends, days 1 to 5 clear
		// weekends again, and day 6 clears nothing new, so only weekdays stays true.
		List<String> activeDays = new ArrayList<>(6);
		boolean everyDay = true;
		boolean weekdays = true;
		boolean weekends = true;
		for(int i = 0; i < 7; i++)
		{
			if(_alarmManager.isAlarmActiveOnDay(i))
			{
				activeDays.add(_dayNames[i]);
				if(i == 0 || i == 6)
					weekdays = false;
				else
					weekends = false;
			}
			else if(i == 0 || i == 6)
			{
				everyDay = false;
				weekends = false;
			}
			else
			{
				everyDay = false;
				weekdays = false;
			}
		}

		if(everyDay)
			_repeat.setText(R.string.feature_alarm_every_day);
		else if(weekdays)
			_repeat.setText(R.string.feature_alarm_weekdays);
		else if(weekends)
			_repeat.setText(R.string.feature_alarm_weekends);
		else
		{
			// Reached for any mix no flag covers; no active days clears all three flags and lands
			// in case 0. Three or more days are cut to the first three characters of each name and
			// joined by commas, while one or two days use full names in a format string.
			switch(activeDays.size())
			{
				default:
				{
					StringBuilder buffer = new StringBuilder(activeDays.get(0).substring(0, 3));
					for(int i = 1; i < activeDays.size(); i++)
						buffer.append(", ").append(activeDays.get(i).substring(0, 3));
					_repeat.setText(buffer.toString());
					break;
				}
				case 2:
					_repeat.setText(getString(R.string.feature_alarm_two_days_format,
												activeDays.get(0), activeDays.get(1)));
					break;
				case 1:
					_repeat.setText(getString(R.string.feature_alarm_one_day_format,
												activeDays.get(0)));
					break;
				case 0:
					_repeat.setText(R.string.feature_alarm_repeat_never);
					break;
			}
		}

		// Any value outside 0 to 2 shows the first sound name through the default label.
		switch(_sound)
		{
			default:
			case 0:
				_soundName.setText(_soundNames[0]);
				break;

			case 1:
				_soundName.setText(_soundNames[1]);
				break;

			case 2:
				_soundName.setText(_soundNames[2]);
				break;
		}
	}
}
