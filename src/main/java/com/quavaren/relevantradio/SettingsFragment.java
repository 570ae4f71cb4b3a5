/*
 * Settings screen whose switches control weather display, audio queue autoplay, video autoplay and
 * push notifications, plus a list of push topics and the app version. Weather and video settings
 * live in the private "settings" preferences, audio autoplay is sent to MediaService, and push
 * goes through a controller from PushManager. Views are bound in onCreateView and cleared in
 * onDestroyView. Two local broadcast receivers, registered between onStart and onStop, keep the
 * weather and audio switches in step with changes made elsewhere.
 */
package com.quavaren.relevantradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.Unbinder;

import com.quavaren.media.MediaService;
import com.quavaren.relevantradio.manager.PushManager;
import com.talvetix.relevantradio.R;

import java.util.List;

public class SettingsFragment extends Fragment {

	/**
	 * Filled by ButterKnife.bind in onCreateView and set back to null by unbind in onDestroyView,
	 * which is why the receivers test for null.
	 */
	@BindView(R.id.settingsWeatherSwitch)
	SwitchCompat _weather;
	@BindView(R.id.settingsAudioAutoPlaySwitch)
	SwitchCompat _audioAutoPlay;
	@BindView(R.id.settingsVideoAutoPlaySwitch)
	SwitchCompat _videoAutoPlay;
	@BindView(R.id.settingsPushSwitch)
	SwitchCompat _push;
	@BindView(R.id.settingsVersion)
	TextView _version;
	@BindView(R.id.settingsPushTopics)
	LinearLayout _topics;

	private Unbinder _unbinder;
	private SharedPreferences _sharedPreferences;
	/**
	 * Null when PushManager gives no controller; the push switch then changes nothing.
	 */
	private PushManager.PushController pushController;

	private final BroadcastReceiver _audioAutoPlayReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (_audioAutoPlay != null) {
				// Both autoplay actions reach here; the switch is on only for the ON action.
				// setChecked calls onAudioAutoPlayChanged when the state changes, which sends that
				// same state back to MediaService.
				_audioAutoPlay.setChecked("com.quavaren.media.QUEUE_AUTOPLAY_ON".equals(intent.getAction()));
			}
		}
	};

	private final BroadcastReceiver _weatherSettingsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (_weather != null) {
				_weather.setChecked(WeatherFragment.isWeatherEnabled(_sharedPreferences));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_sharedPreferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		_unbinder = ButterKnife.bind(this, v);
		initializeValues();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		PushManager.PushController controller = PushManager.onSettingsFragmentCreated(this);
		pushController = controller;
		if (controller != null) {
			// Observers follow the view lifecycle, so they stop when the view is destroyed and the
			// bound fields they touch go null.
			controller.isEnabled().observe(getViewLifecycleOwner(), enabled -> {
				if (Boolean.TRUE.equals(enabled)) {
					// setChecked fires onPushChanged when the state changes, passing the same
					// value back to the controller.
					_push.setChecked(true);
					_topics.setVisibility(View.VISIBLE);
				} else {
					_push.setChecked(false);
					_topics.setVisibility(View.GONE);
				}
			});

			controller.getTopics().observe(getViewLifecycleOwner(), this::updatePushTopics);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Context context = getContext();
		if (context == null) {
			return;
		}
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		IntentFilter weatherFilter = new IntentFilter("com.quavaren.relevantradio.WEATHER_SETTING_CHANGED");
		broadcastManager.registerReceiver(_weatherSettingsReceiver, weatherFilter);
		IntentFilter autoPlayFilter = new IntentFilter();
		autoPlayFilter.addAction("com.quavaren.media.QUEUE_AUTOPLAY_OFF");
		autoPlayFilter.addAction("com.quavaren.media.QUEUE_AUTOPLAY_ON");
		LocalBroadcastManager.getInstance(context).registerReceiver(_audioAutoPlayReceiver, autoPlayFilter);
		// Asked after both receivers are registered, so an autoplay broadcast it leads to is not
		// missed.
		MediaService.queueAutoplayInfo(context);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getContext() != null) {
			// Unregistering here matches registration in onStart, so updates only arrive while the
			// screen is started.
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
			broadcastManager.unregisterReceiver(_weatherSettingsReceiver);
			broadcastManager.unregisterReceiver(_audioAutoPlayReceiver);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulls every bound field and detaches the four switch listeners; a second call throws.
		_unbinder.unbind();
	}

	@OnCheckedChanged(R.id.settingsWeatherSwitch)
	void onWeatherChanged(boolean enabled) {
		WeatherFragment.setWeatherEnabled(_sharedPreferences, enabled);
	}

	@OnCheckedChanged(R.id.settingsAudioAutoPlaySwitch)
	void onAudioAutoPlayChanged(boolean enabled) {
		if (getContext() == null) {
			return;
		}
		if (enabled) {
			MediaService.queueAutoplayOn(getContext());
		} else {
			MediaService.queueAutoplayOff(getContext());
		}
	}

	@OnCheckedChanged(R.id.settingsVideoAutoPlaySwitch)
	void onVideoAutoPlayChanged(boolean enabled) {
		VideoActivity.setVideoAutoplayEnabled(_sharedPreferences, enabled);
	}

	@OnCheckedChanged(R.id.settingsPushSwitch)
	void onPushChanged(boolean enabled) {
		Log.d("PUSH", "onPushChanged: " + enabled);
		if (pushController != null) {
			pushController.setEnabled(enabled);
		}
	}

	private void updatePushTopics(List<PushManager.PushTopic> topics) {
		// Old rows are removed first, so a null or empty list leaves the section empty.
		_topics.removeAllViews();
		if (topics == null || topics.isEmpty() || getContext() == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (PushManager.PushTopic topic : topics) {
			View child = inflater.inflate(R.layout.item_push_topic ,_topics, false);
			((TextView) child.findViewById(R.id.item_push_topic_name)).setText(topic.getDisplayName());
			((TextView) child.findViewById(R.id.item_push_topic_description)).setText(topic.getDescription());
			CompoundButton sw = child.findViewById(R.id.item_push_topic_switch);
			// Set before the listener is attached, so filling the rows does not send subscription
			// updates.
			sw.setChecked(topic.isSubscribed());
			// Only reached from the controller's topic observer, so pushController is not null
			// here.
			sw.setOnCheckedChangeListener((button, checked) -> pushController.updateSubscription(topic, checked));
			_topics.addView(child);
		}
	}

	private void initializeValues() {
		// Setting these fires onWeatherChanged and onVideoAutoPlayChanged when they differ from
		// the layout state, writing the stored value back. The audio switch is not set here; only
		// _audioAutoPlayReceiver sets it.
		_weather.setChecked(WeatherFragment.isWeatherEnabled(_sharedPreferences));
		_videoAutoPlay.setChecked(VideoActivity.isVideoAutoplayEnabled(_sharedPreferences));
		_version.setText(getVersionString());
	}

	private String getVersionString() {
		if (getContext() == null) {
			// Null without a context or package info; the version text is then left empty.
			return null;
		}
		PackageInfo info;
		try {
			info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return getString(R.string.feature_app_settings_version_format, getString(R.string.app_name), info.versionName, info.versionCode);
	}
}
