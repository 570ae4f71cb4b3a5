/*
 * Binds the three text views of a list row holder by id and clears them again. The constructor
 * fills the holder's fields from the given row view, and unbind sets them back to null.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class PrayerRequestFragment$Holder_ViewBinding implements Unbinder {
  private PrayerRequestFragment.Holder target;

  public PrayerRequestFragment$Holder_ViewBinding(PrayerRequestFragment.Holder target,
      View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.recordAudioItemName, "field 'name'", TextView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.recordAudioItemDuration, "field 'duration'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.recordAudioItemDate, "field 'date'", TextView.class);
  }

  @Override
  public void unbind() {
    PrayerRequestFragment.Holder target = this.target;
    // Nulling target first means a second unbind fails here instead of silently clearing a holder
    // that may already be bound again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.duration = null;
    target.date = null;
  }
}
