/*
 * Connects SettingsFragment to its inflated layout. Each of the four switches is looked up by id,
 * stored in the matching fragment field and given a checked-change listener that calls the
 * fragment's handler; the version text and topic list are only stored. The switch views are also
 * kept here so unbind can remove their listeners after the fragment's fields are cleared. Binding
 * happens once in the constructor, and unbind may run once.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class SettingsFragment_ViewBinding implements Unbinder {

	/**
	 * Non-null from construction until unbind; unbind uses null to detect a second call.
	 */
	private SettingsFragment target;

	private View weatherSwitchView;
	private View audioAutoPlaySwitchView;
	private View videoAutoPlaySwitchView;
	private View pushSwitchView;

	public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
		this.target = target;

		View view;
		// Fails with the given description when the id is not in the layout, so every bound view
		// is required.
		view = Utils.findRequiredView(source, R.id.settingsWeatherSwitch, "field '_weather' and method 'onWeatherChanged'");
		// Checks that the view is a SwitchCompat before assigning it.
		target._weather = Utils.castView(view, R.id.settingsWeatherSwitch, "field '_weather'", SwitchCompat.class);
		weatherSwitchView = view;
		((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p0, boolean p1) {
				// p1 is the new checked state, passed straight to the handler.
				target.onWeatherChanged(p1);
			}
		});
		view = Utils.findRequiredView(source, R.id.settingsAudioAutoPlaySwitch, "field '_audioAutoPlay' and method 'onAudioAutoPlayChanged'");
		target._audioAutoPlay = Utils.castView(view, R.id.settingsAudioAutoPlaySwitch, "field '_audioAutoPlay'", SwitchCompat.class);
		audioAutoPlaySwitchView = view;
		((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p0, boolean p1) {
				target.onAudioAutoPlayChanged(p1);
			}
		});
		view = Utils.findRequiredView(source, R.id.settingsVideoAutoPlaySwitch, "field '_videoAutoPlay' and method 'onVideoAutoPlayChanged'");
		target._videoAutoPlay = Utils.castView(view, R.id.settingsVideoAutoPlaySwitch, "field '_videoAutoPlay'", SwitchCompat.class);
		videoAutoPlaySwitchView = view;
		((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p0, boolean p1) {
				target.onVideoAutoPlayChanged(p1);
			}
		});
		view = Utils.findRequiredView(source, R.id.settingsPushSwitch, "field '_push' and method 'onPushChanged'");
		target._push = Utils.castView(view, R.id.settingsPushSwitch, "field '_push'", SwitchCompat.class);
		pushSwitchView = view;
		((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p0, boolean p1) {
				target.onPushChanged(p1);
			}
		});
		// These two get no listener, so they are found and cast in one step.
		target._version = Utils.findRequiredViewAsType(source, R.id.settingsVersion, "field '_version'", TextView.class);
		target._topics = Utils.findRequiredViewAsType(source, R.id.settingsPushTopics, "field '_topics'", LinearLayout.class);
	}

	@Override
	public void unbind() {
		SettingsFragment target = this.target;
		// Unbinding twice is treated as a programming error.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Cleared before anything else so a repeat call hits the check above.
		this.target = null;

		// The fields are nulled first; the saved switch views below still let the listeners be
		// detached.
		target._weather = null;
		target._audioAutoPlay = null;
		target._videoAutoPlay = null;
		target._push = null;
		target._version = null;
		target._topics = null;

		((CompoundButton)weatherSwitchView).setOnCheckedChangeListener(null);
		weatherSwitchView = null;
		((CompoundButton)audioAutoPlaySwitchView).setOnCheckedChangeListener(null);
		audioAutoPlaySwitchView = null;
		((CompoundButton)videoAutoPlaySwitchView).setOnCheckedChangeListener(null);
		videoAutoPlaySwitchView = null;
		((CompoundButton)pushSwitchView).setOnCheckedChangeListener(null);
		pushSwitchView = null;
	}
}
