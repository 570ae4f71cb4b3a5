/*
 * Binds the views of a PrayerRequestFragment's layout to its fields and sends their clicks to the
 * fragment's handler methods, and unbind undoes that binding. The constructor finds each required
 * view in source by id, casts it where the field has a specific type, and adds the listeners. It
 * keeps each view that got a listener in a field of this class, so unbind can remove that listener
 * later. The three format strings come from the resources of source's context. unbind may run only
 * once after construction, and a second call throws.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class PrayerRequestFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; unbind sets it to null, which also marks the binding as
   * cleared.
   */
  private PrayerRequestFragment target;

  /**
   * Kept only so unbind can detach this view's click listener.
   */
  private View recordButtonView;

  private View previewButtonView;

  private View sendButtonView;

  /**
   * Typed as View so it can be cast back to AdapterView when the item listener is removed.
   */
  private View listView;

  private View onlinePrayerButtonView;

  public PrayerRequestFragment_ViewBinding(final PrayerRequestFragment target, View source) {
    this.target = target;

    target._counter = Utils.findRequiredViewAsType(source, R.id.recordAudioStatus, "field '_counter'", TextView.class);
    View view;
    // findRequiredView fails at bind time if the id is missing from the layout, and its
    // description string names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.recordAudioRecordButton, "field '_recordButton' and method 'onRecordClick'");
    target._recordButton = Utils.castView(view, R.id.recordAudioRecordButton, "field '_recordButton'", Button.class);
    recordButtonView = view;
    // ButterKnife's debouncing listener drops a second click that comes in right after the first,
    // so a quick double tap calls onRecordClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecordClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.recordAudioPreviewButton, "field '_previewButton' and method 'onPreviewClick'");
    target._previewButton = Utils.castView(view, R.id.recordAudioPreviewButton, "field '_previewButton'", Button.class);
    previewButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviewClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.recordAudioSendButton, "field '_sendButton' and method 'onSendButton'");
    target._sendButton = Utils.castView(view, R.id.recordAudioSendButton, "field '_sendButton'", Button.class);
    sendButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.recordAudioList, "field '_list' and method 'onRecordingClick'");
    target._list = Utils.castView(view, R.id.recordAudioList, "field '_list'", ListView.class);
    listView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onRecordingClick(p2);
      }
    });
    // The overlay gets no listener, so it has no field here and unbind only clears the fragment's
    // reference to it.
    target._overlay = Utils.findRequiredView(source, R.id.recordAudioContextOverlay, "field '_overlay'");
    // Bound for its click only; the fragment has no field for this button.
    view = Utils.findRequiredView(source, R.id.recordAudioOnlinePrayerButton, "method 'onOnlinePrayerClick'");
    onlinePrayerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOnlinePrayerClick();
      }
    });
    // Read once at bind time from the view's context, and unbind does not clear them.
    Context context = source.getContext();
    Resources res = context.getResources();
    target._itemNameFormat = res.getString(R.string.feature_record_audio_item_name_format);
    target._itemDurationFormat = res.getString(R.string.feature_record_audio_item_duration_format);
    target._selectedCountFormat = res.getString(R.string.feature_record_audio_selected_count_format);
  }

  @Override
  public void unbind() {
    PrayerRequestFragment target = this.target;
    // A second unbind throws rather than failing on the already-null view fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._counter = null;
    target._recordButton = null;
    target._previewButton = null;
    target._sendButton = null;
    target._list = null;
    target._overlay = null;

    // Removing each listener drops the anonymous listener, and the fragment reference it holds,
    // from views that may live longer than the binding.
    recordButtonView.setOnClickListener(null);
    recordButtonView = null;
    previewButtonView.setOnClickListener(null);
    previewButtonView = null;
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
    ((AdapterView<?>) listView).setOnItemClickListener(null);
    listView = null;
    onlinePrayerButtonView.setOnClickListener(null);
    onlinePrayerButtonView = null;
  }
}
