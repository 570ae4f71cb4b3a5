/*
 * Binds FeastDayFragment's three views from an inflated layout and routes taps on the image to
 * onFeastDayImageClick. unbind() nulls those fields and detaches the listener, and a second
 * unbind() throws.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.talvetix.relevantradio.R;

public class FeastDayFragment_ViewBinding implements Unbinder {
  private FeastDayFragment target;

  /**
   * Keeps the image view so that unbind() can remove its click listener.
   */
  private View view7f090105;

  public FeastDayFragment_ViewBinding(final FeastDayFragment target, View source) {
    this.target = target;

    View view;
    target._title = Utils.findRequiredViewAsType(source, R.id.feastDayTitle, "field '_title'", TextView.class);
    target._description = Utils.findRequiredViewAsType(source, R.id.feastDayDescription, "field '_description'", TextView.class);
    // One lookup serves both the _image field and the click handler.
    view = Utils.findRequiredView(source, R.id.feastDayImage, "field '_image' and method 'onFeastDayImageClick'");
    target._image = Utils.castView(view, R.id.feastDayImage, "field '_image'", NetworkImageView.class);
    view7f090105 = view;
    // The debouncing listener drops rapid repeat taps before calling the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFeastDayImageClick();
      }
    });
  }

  @Override
  public void unbind() {
    FeastDayFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a second call fails the null check above.
    this.target = null;

    target._title = null;
    target._description = null;
    target._image = null;

    view7f090105.setOnClickListener(null);
    view7f090105 = null;
  }
}
