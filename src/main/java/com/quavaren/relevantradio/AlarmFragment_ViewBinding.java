/*
 * Connects the fragment's annotated view fields and handlers to views in the inflated layout, and
 * undoes that on unbind. The constructor finds each view by id, failing if one is missing or of
 * the wrong type, assigns the fields, and attaches listeners that call back into the fragment. It
 * keeps the views it listens to so unbind can detach those listeners and null every field.
 * Clearing target makes a second unbind throw.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class AlarmFragment_ViewBinding implements Unbinder
{
	private AlarmFragment target;

	private View timeContainer;
	private View repeatContainer;
	private View soundContainer;

	private View toggleView;

	public AlarmFragment_ViewBinding(final AlarmFragment target, View source)
	{
		this.target = target;

		target._time = Utils.findRequiredViewAsType(source, R.id.alarmTimeValue, "field '_time'", TextView.class);
		target._repeat = Utils.findRequiredViewAsType(source, R.id.alarmRepeatValue, "field '_repeat'", TextView.class);
		target._soundName = Utils.findRequiredViewAsType(source, R.id.alarmSoundValue, "field '_soundName'", TextView.class);

		toggleView = Utils.findRequiredView(source, R.id.alarmToggleButton, "field '_toggle' and method 'onToggleAlarm'");
		target._toggle = Utils.castView(toggleView, R.id.alarmToggleButton, "field '_toggle'", SwitchCompat.class);
		((CompoundButton) toggleView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				target.onToggleAlarm(isChecked);
			}
		});

		timeContainer = Utils.findRequiredView(source, R.id.alarmTimeContainer, "method 'onSetTimeClick'");
		// DebouncingOnClickListener drops rapid repeat clicks, so a double tap opens one dialog,
		// not two.
		timeContainer.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View view)
			{
				target.onSetTimeClick();
			}
		});

		repeatContainer = Utils.findRequiredView(source, R.id.alarmRepeatContainer, "method 'onSetRepeatClick'");
		repeatContainer.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View view)
			{
				target.onSetRepeatClick();
			}
		});

		soundContainer = Utils.findRequiredView(source, R.id.alarmSoundContainer, "method 'onSetSoundClick'");
		soundContainer.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View view)
			{
				target.onSetSoundClick();
			}
		});
	}

	@Override
	public void unbind()
	{
		AlarmFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target._time = null;
		target._repeat = null;
		target._soundName = null;
		target._toggle = null;

		((CompoundButton) toggleView).setOnCheckedChangeListener(null);
		toggleView = null;

		timeContainer.setOnClickListener(null);
		timeContainer = null;
		repeatContainer.setOnClickListener(null);
		repeatContainer = null;
		soundContainer.setOnClickListener(null);
		soundContainer = null;
	}
}
