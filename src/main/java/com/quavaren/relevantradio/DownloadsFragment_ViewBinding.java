/*
 * Connects a DownloadsFragment to its layout. The constructor looks up each required view by id
 * and writes it into the fragment's fields, gives five views click listeners that call the
 * fragment's handlers, and stores two resolved colors. unbind undoes this: it clears the view
 * fields and detaches every listener. It works once per binding, and a second call throws.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

/**
 * Binds DownloadsFragment's views, colors and click handlers. The clicked views are kept in
 * fields so unbind can detach their listeners.
 */
public class DownloadsFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment. unbind sets it to null, which is how a second unbind is detected.
   */
  private DownloadsFragment target;

  /**
   * Each clicked view is held here as well as in the fragment. The remove and skip buttons have no
   * fragment field, so these fields are unbind's only way to reach those buttons' listeners.
   */
  private View playButtonView;
  private View autoplayButtonView;
  private View removeButtonView;
  private View skipBackButtonView;
  private View skipForwardButtonView;

  public DownloadsFragment_ViewBinding(final DownloadsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if source lacks the id or the view has another type, and the
    // quoted description names the field in that error.
    target._title = Utils.findRequiredViewAsType(source, R.id.downloadsTitle, "field '_title'", TextView.class);
    target._list = Utils.findRequiredViewAsType(source, R.id.downloadsList, "field '_list'", ListView.class);
    target._episodeTitle = Utils.findRequiredViewAsType(source, R.id.downloadEpisodeTitle, "field '_episodeTitle'", TextView.class);
    target._seekBar = Utils.findRequiredViewAsType(source, R.id.downloadSeekBar, "field '_seekBar'", SeekBar.class);
    target._remainingTime = Utils.findRequiredViewAsType(source, R.id.downloadRemainingTime, "field '_remainingTime'", TextView.class);
    target._progress = Utils.findRequiredView(source, R.id.downloadProgress, "field '_progress'");
    // The play button is looked up once as a plain View and then cast. That one object becomes the
    // fragment field and also carries the listener.
    view = Utils.findRequiredView(source, R.id.downloadPlayButton, "field '_playButton' and method 'onPlayClick'");
    target._playButton = Utils.castView(view, R.id.downloadPlayButton, "field '_playButton'", ImageButton.class);
    playButtonView = view;
    // Each anonymous listener captures target and calls the handler with no argument; the clicked
    // view p0 is ignored.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.downloadAutoplayButton, "field '_autoplayButton' and method 'onAutoplayClick'");
    target._autoplayButton = Utils.castView(view, R.id.downloadAutoplayButton, "field '_autoplayButton'", TextView.class);
    autoplayButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAutoplayClick();
      }
    });
    // The remove and skip buttons have no field in the fragment; only their click handlers are
    // bound.
    view = Utils.findRequiredView(source, R.id.downloadRemoveButton, "method 'onRemoveClick'");
    removeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.downloadSkipBackButton, "method 'onSkipBackClick'");
    skipBackButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipBackClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.downloadSkipForwardButton, "method 'onSkipForwardClick'");
    skipForwardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipForwardClick();
      }
    });
    Context context = source.getContext();
    // Resolved once, at bind time, from the source view's context.
    target._backgroundColor = ContextCompat.getColor(context, R.color.pageIndicatorNormal);
    target._foregroundColor = ContextCompat.getColor(context, R.color.podcastTextColor);
  }

  @Override
  public void unbind() {
    DownloadsFragment target = this.target;
    // Throws before touching any view if already unbound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only view fields are cleared. The two colors are ints and keep their values.
    target._title = null;
    target._list = null;
    target._episodeTitle = null;
    target._seekBar = null;
    target._remainingTime = null;
    target._progress = null;
    target._playButton = null;
    target._autoplayButton = null;

    // Detaching the listeners means the views no longer reference the fragment through target,
    // which each listener captures.
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    autoplayButtonView.setOnClickListener(null);
    autoplayButtonView = null;
    removeButtonView.setOnClickListener(null);
    removeButtonView = null;
    skipBackButtonView.setOnClickListener(null);
    skipBackButtonView = null;
    skipForwardButtonView.setOnClickListener(null);
    skipForwardButtonView = null;
  }
}
