/*
 * Connects PrerollVideoActivity's three view fields to views found by id under the given root, and
 * routes clicks on the button to onButtonClick. unbind reverses this: it nulls the fields and
 * removes the click listener. A second unbind call throws IllegalStateException because the target
 * has already been cleared.
 */
package com.quavaren.relevantradio.preroll;

import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class PrerollVideoActivity_ViewBinding implements Unbinder {
  private PrerollVideoActivity target;

  /**
   * Kept so unbind can remove the click listener set on the button.
   */
  private View view7f090081;

  public PrerollVideoActivity_ViewBinding(final PrerollVideoActivity target, View source) {
    this.target = target;

    View view;
    target._surfaceView = Utils.findRequiredViewAsType(source, R.id.surface_preroll_video, "field '_surfaceView'", SurfaceView.class);
    target._progressView = Utils.findRequiredView(source, R.id.progress_preroll_video, "field '_progressView'");
    view = Utils.findRequiredView(source, R.id.button_preroll_video, "field '_button' and method 'onButtonClick'");
    target._button = Utils.castView(view, R.id.button_preroll_video, "field '_button'", Button.class);
    view7f090081 = view;
    // DebouncingOnClickListener hands each accepted click to doClick, which calls the activity's
    // handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    PrerollVideoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._surfaceView = null;
    target._progressView = null;
    target._button = null;

    view7f090081.setOnClickListener(null);
    view7f090081 = null;
  }
}
