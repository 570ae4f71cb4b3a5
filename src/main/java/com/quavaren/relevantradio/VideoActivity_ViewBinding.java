/*
 * Butterknife binding for VideoActivity. The constructor finds each required view in source,
 * assigns it to the activity's field, and gives the four buttons debounced click handlers that
 * call the matching activity method. unbind reverses this exactly once: it clears the activity
 * fields and removes the listeners, and a second call throws. Construct it only once the
 * activity's layout is set, because each lookup throws when its id is missing or the view has the
 * wrong type.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quavaren.view.YTPlayerView;
import com.talvetix.relevantradio.R;

/**
 * Binds VideoActivity's views and click handlers. The clicked views are kept in fields so unbind
 * can detach their listeners.
 */
public class VideoActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how unbind detects a repeated call.
   */
  private VideoActivity target;

  /**
   * The four clickable views are kept only so unbind can remove their listeners.
   */
  private View previousButtonView;
  private View playButtonView;
  private View nextButtonView;
  private View autoPlayButtonView;

  public VideoActivity_ViewBinding(final VideoActivity target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field in the exception message when the view is missing or of the
    // wrong type.
    target._ytPlayer = Utils.findRequiredViewAsType(source, R.id.videoYTPlayer, "field '_ytPlayer'", YTPlayerView.class);
    target._seekBar = Utils.findRequiredViewAsType(source, R.id.videoSeekBar, "field '_seekBar'", SeekBar.class);
    target._time = Utils.findRequiredViewAsType(source, R.id.videoTime, "field '_time'", TextView.class);
    target._timeRemaining = Utils.findRequiredViewAsType(source, R.id.videoTimeRemaining, "field '_timeRemaining'", TextView.class);
    target._headerBackground = Utils.findRequiredView(source, R.id.videoHeaderBackground, "field '_headerBackground'");
    target._controlView = Utils.findRequiredView(source, R.id.videoControlsBottom, "field '_controlView'");
    target._toolbar = Utils.findRequiredViewAsType(source, R.id.videoToolbar, "field '_toolbar'", Toolbar.class);
    // One lookup serves both needs: the plain View gets the listener and is saved, and its cast
    // goes into the typed field.
    view = Utils.findRequiredView(source, R.id.videoPrevButton, "field '_previousButton' and method 'onPreviousClick'");
    target._previousButton = Utils.castView(view, R.id.videoPrevButton, "field '_previousButton'", ImageButton.class);
    previousButtonView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has run again after a
    // handled one, so a fast double tap calls onPreviousClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviousClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.videoPlayButton, "field '_playButton' and method 'onPlayClick'");
    target._playButton = Utils.castView(view, R.id.videoPlayButton, "field '_playButton'", ImageButton.class);
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.videoNextButton, "field '_nextButton' and method 'onNextClick'");
    target._nextButton = Utils.castView(view, R.id.videoNextButton, "field '_nextButton'", ImageButton.class);
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.videoAutoPlay, "field '_autoPlayButton' and method 'onAutoPlayClick'");
    // The auto-play control is a TextView rather than an ImageButton, but its click is bound the
    // same way.
    target._autoPlayButton = Utils.castView(view, R.id.videoAutoPlay, "field '_autoPlayButton'", TextView.class);
    autoPlayButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAutoPlayClick();
      }
    });
  }

  @Override
  public void unbind() {
    VideoActivity target = this.target;
    // Throws before touching any view if already unbound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, so any later call fails the check above.
    this.target = null;

    target._ytPlayer = null;
    target._seekBar = null;
    target._time = null;
    target._timeRemaining = null;
    target._headerBackground = null;
    target._controlView = null;
    target._toolbar = null;
    target._previousButton = null;
    target._playButton = null;
    target._nextButton = null;
    target._autoPlayButton = null;

    // The anonymous handlers hold target, so removing them keeps a view that outlives the activity
    // from keeping it reachable.
    previousButtonView.setOnClickListener(null);
    previousButtonView = null;
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    autoPlayButtonView.setOnClickListener(null);
    autoPlayButtonView = null;
  }
}
