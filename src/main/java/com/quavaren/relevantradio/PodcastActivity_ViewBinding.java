/*
 * Binds PodcastActivity's toolbar, titles, background image, episode list, player controls and
 * download views from the source view, and wires five buttons to the activity's click methods.
 * Each listener is ButterKnife's DebouncingOnClickListener, which drops clicks arriving before a
 * posted reset runs, so a fast double tap calls a method once. Three buttons are both fields and
 * click targets; the two skip buttons get listeners only. unbind nulls the view fields, removes
 * all five listeners, keeps the two color ints, and throws if the bindings were already cleared.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quavaren.volley.NotifyNetworkImageView;
import com.talvetix.relevantradio.R;

public class PodcastActivity_ViewBinding implements Unbinder {
  private PodcastActivity target;

  /**
   * The clickable views are held here because unbind must remove their listeners, and the skip
   * buttons have no field on the activity.
   */
  private View playButtonView;
  private View autoplayButtonView;
  private View downloadButtonView;
  private View backTenButtonView;
  private View forwardTenButtonView;

  public PodcastActivity_ViewBinding(PodcastActivity target, View source) {
    this.target = target;

    // Clickable views use findRequiredView then castView: the first throws for a missing id, the
    // second for the wrong class.
    View view;
    target._toolbar = Utils.findRequiredViewAsType(source, R.id.podcastToolbar, "field '_toolbar'", Toolbar.class);
    target._title = Utils.findRequiredViewAsType(source, R.id.podcastTitle, "field '_title'", TextView.class);
    target._background = Utils.findRequiredViewAsType(source, R.id.podcastBackground, "field '_background'", NotifyNetworkImageView.class);
    target._refresh = Utils.findRequiredViewAsType(source, R.id.podcastEpisodeRefresh, "field '_refresh'", SwipeRefreshLayout.class);
    target._episodeList = Utils.findRequiredViewAsType(source, R.id.podcastEpisodeList, "field '_episodeList'", ListView.class);
    target._episodeTitle = Utils.findRequiredViewAsType(source, R.id.podcastEpisodeTitle, "field '_episodeTitle'", TextView.class);
    // The message names both the field and the method, so a missing view reports every binding
    // that needed it.
    view = Utils.findRequiredView(source, R.id.podcastPlayButton, "field '_playButton' and method 'onPlayClick'");
    target._playButton = Utils.castView(view, R.id.podcastPlayButton, "field '_playButton'", ImageButton.class);
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The listener captures the constructor's target, not this.target, so it would still reach
        // the activity after unbind; this is why unbind removes each listener.
        target.onPlayClick();
      }
    });
    target._seekBar = Utils.findRequiredViewAsType(source, R.id.podcastSeekBar, "field '_seekBar'", SeekBar.class);
    target._remainingTime = Utils.findRequiredViewAsType(source, R.id.podcastRemainingTime, "field '_remainingTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.podcastAutoplayButton, "field '_autoplayButton' and method 'onAutoplayClick'");
    target._autoplayButton = Utils.castView(view, R.id.podcastAutoplayButton, "field '_autoplayButton'", TextView.class);
    autoplayButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAutoplayClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.podcastDownloadButton, "field '_downloadButton' and method 'onDownloadClick'");
    target._downloadButton = Utils.castView(view, R.id.podcastDownloadButton, "field '_downloadButton'", TextView.class);
    downloadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDownloadClick();
      }
    });
    // These three are bound as plain View, so any view class in the layout fits.
    target._downloadProgressContainer = Utils.findRequiredView(source, R.id.podcastDownloadProgressContainer, "field '_downloadProgressContainer'");
    target._progress = Utils.findRequiredView(source, R.id.podcastProgress, "field '_progress'");
    target._downloadButtonContainer = Utils.findRequiredView(source, R.id.podcastDownloadContainer, "field '_downloadButtonContainer'");
    // Looked up only to attach a listener; the activity keeps no field for this button.
    view = Utils.findRequiredView(source, R.id.podcastBackTenButton, "method 'onSkipBackClick'");
    backTenButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipBackClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.podcastForwardTenButton, "method 'onSkipForwardClick'");
    forwardTenButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipForwardClick();
      }
    });
    // Colors are resolved once at bind time from the source view's context and stored as plain
    // ints, so unbind leaves them unchanged.
    Context context = source.getContext();
    target._foregroundColor = ContextCompat.getColor(context, R.color.podcastTextColor);
    target._backgroundColor = ContextCompat.getColor(context, R.color.pageIndicatorNormal);
  }

  @Override
  public void unbind() {
    PodcastActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this.target first makes a second unbind throw here, before it could call
    // setOnClickListener on views that are already null.
    this.target = null;

    target._toolbar = null;
    target._title = null;
    target._background = null;
    target._refresh = null;
    target._episodeList = null;
    target._episodeTitle = null;
    target._playButton = null;
    target._seekBar = null;
    target._remainingTime = null;
    target._autoplayButton = null;
    target._downloadButton = null;
    target._downloadProgressContainer = null;
    target._progress = null;
    target._downloadButtonContainer = null;

    // Removing each listener drops the anonymous class holding the activity, so the views no
    // longer reach it after unbind.
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    autoplayButtonView.setOnClickListener(null);
    autoplayButtonView = null;
    downloadButtonView.setOnClickListener(null);
    downloadButtonView = null;
    backTenButtonView.setOnClickListener(null);
    backTenButtonView = null;
    forwardTenButtonView.setOnClickListener(null);
    forwardTenButtonView = null;
  }
}
