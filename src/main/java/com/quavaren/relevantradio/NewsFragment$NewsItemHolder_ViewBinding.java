/*
 * Fills the five view fields of a NewsFragment.NewsItemHolder from one list-row view and clears
 * them again on unbind. The constructor looks up each view by id and checks its class. unbind
 * works once: it clears the stored target first, so a second call throws instead of nulling fields
 * again.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.talvetix.relevantradio.R;

public class NewsFragment$NewsItemHolder_ViewBinding implements Unbinder {
  private NewsFragment.NewsItemHolder target;

  public NewsFragment$NewsItemHolder_ViewBinding(NewsFragment.NewsItemHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent under source or the view has another
    // class; the quoted field name goes into that error message.
    target.image = Utils.findRequiredViewAsType(source, R.id.newsItemImage, "field 'image'", NetworkImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.newsItemTitle, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.newsItemDescription, "field 'description'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.newsItemDate, "field 'date'", TextView.class);
    target.shareButton = Utils.findRequiredViewAsType(source, R.id.newsItemShareButton, "field 'shareButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    NewsFragment.NewsItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.title = null;
    target.description = null;
    target.date = null;
    target.shareButton = null;
  }
}
