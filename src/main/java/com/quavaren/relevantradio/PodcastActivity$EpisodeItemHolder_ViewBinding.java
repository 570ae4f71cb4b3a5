/*
 * Looks up each view of an episode list row by id and stores it in the matching EpisodeItemHolder
 * field, failing if a required view is missing or has the wrong type. unbind clears those same
 * fields and works only once: a second call finds the target already cleared and throws.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class PodcastActivity$EpisodeItemHolder_ViewBinding implements Unbinder {
  private PodcastActivity.EpisodeItemHolder target;

  public PodcastActivity$EpisodeItemHolder_ViewBinding(PodcastActivity.EpisodeItemHolder target,
      View source) {
    this.target = target;

    // The quoted field name is only used in the error message if the view cannot be found.
    target.title = Utils.findRequiredViewAsType(source, R.id.episodeTitle, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.episodeDescription, "field 'description'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.episodeDate, "field 'date'", TextView.class);
    target.shareButton = Utils.findRequiredViewAsType(source, R.id.episodeShareButton, "field 'shareButton'", ImageButton.class);
    target.downloadButton = Utils.findRequiredViewAsType(source, R.id.episodeDownloadButton, "field 'downloadButton'", ImageButton.class);
    // The container is stored as a plain View, so it is looked up without a type check.
    target.downloadProgressContainer = Utils.findRequiredView(source, R.id.episodeDownloadProgressContainer, "field 'downloadProgressContainer'");
  }

  @Override
  public void unbind() {
    PodcastActivity.EpisodeItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.description = null;
    target.date = null;
    target.shareButton = null;
    target.downloadButton = null;
    target.downloadProgressContainer = null;
  }
}
