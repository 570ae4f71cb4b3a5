/*
 * Connects WeatherFragment's annotated fields to views in the inflated layout and to string
 * resources, and routes taps on the turn-on button to onTurnOnClick. The constructor performs all
 * lookups at bind time, and unbind clears the view references and the click listener.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.talvetix.relevantradio.R;

public class WeatherFragment_ViewBinding implements Unbinder {
  private WeatherFragment target;

  /**
   * The turn-on button, kept so that unbind can detach its click listener.
   */
  private View view2131297014;

  @UiThread
  public WeatherFragment_ViewBinding(final WeatherFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is absent, and the description names the field and method
    // in the error.
    view = Utils.findRequiredView(source, R.id.weatherTurnOnButton, "field '_turnOnButton' and method 'onTurnOnClick'");
    target._turnOnButton = Utils.castView(view, R.id.weatherTurnOnButton, "field '_turnOnButton'", TextView.class);
    view2131297014 = view;
    // The debouncing listener ignores clicks that repeat before the next frame, so one tap enables
    // weather once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTurnOnClick();
      }
    });
    target._content = Utils.findRequiredView(source, R.id.weatherContent, "field '_content'");
    target._date = Utils.findRequiredViewAsType(source, R.id.weatherDate, "field '_date'", TextView.class);
    target._progress = Utils.findRequiredView(source, R.id.weatherProgress, "field '_progress'");
    target._image = Utils.findRequiredViewAsType(source, R.id.weatherImage, "field '_image'", NetworkImageView.class);
    target._temperature = Utils.findRequiredViewAsType(source, R.id.weatherTemperature, "field '_temperature'", TextView.class);
    target._status = Utils.findRequiredViewAsType(source, R.id.weatherStatus, "field '_status'", TextView.class);

    // Strings are read once from the view's resources; later changes to the resources are not
    // picked up.
    Context context = source.getContext();
    Resources res = context.getResources();
    target._endpointFormat = res.getString(R.string.weather_api_endpoint_format);
    target._apiKey = res.getString(R.string.settings_weather_api_key);
    target._imageLinkFormat = res.getString(R.string.weather_image_link_format);
    target._temperatureFormat = res.getString(R.string.weather_temperature_format);
  }

  @Override
  @CallSuper
  public void unbind() {
    WeatherFragment target = this.target;
    // A second unbind throws instead of clearing the bindings twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only view references are nulled; the string fields keep their values.
    target._turnOnButton = null;
    target._content = null;
    target._date = null;
    target._progress = null;
    target._image = null;
    target._temperature = null;
    target._status = null;

    view2131297014.setOnClickListener(null);
    view2131297014 = null;
  }
}
