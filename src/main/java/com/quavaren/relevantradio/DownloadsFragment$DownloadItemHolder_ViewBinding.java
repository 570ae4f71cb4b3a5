/*
 * Connects a DownloadItemHolder's row fields to the views inside one inflated list row. The
 * constructor finds each view under source by its id and stores it into the holder, and unbind
 * later sets those same fields back to null.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class DownloadsFragment$DownloadItemHolder_ViewBinding implements Unbinder {
  private DownloadsFragment.DownloadItemHolder target;

  public DownloadsFragment$DownloadItemHolder_ViewBinding(DownloadsFragment.DownloadItemHolder target, View source) {
    this.target = target;

    // The quoted field names are only used in the error ButterKnife raises when a required view is
    // missing or has the wrong type.
    target.showName = Utils.findRequiredViewAsType(source, R.id.downloadItemShowName, "field 'showName'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.downloadItemTitle, "field 'title'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.downloadItemDate, "field 'date'", TextView.class);
    target.downloadDate = Utils.findRequiredViewAsType(source, R.id.downloadItemDownloadDate, "field 'downloadDate'", TextView.class);
    target.removeButton = Utils.findRequiredViewAsType(source, R.id.downloadItemRemoveButton, "field 'removeButton'", ImageButton.class);
    // The container is stored as a plain View with no type check, because the holder only hands it
    // to its progress ring controller.
    target.downloadProgressContainer = Utils.findRequiredView(source, R.id.downloadItemProgressContainer, "field 'downloadProgressContainer'");
  }

  @Override
  public void unbind() {
    DownloadsFragment.DownloadItemHolder target = this.target;
    // The target is cleared before the fields, so a second unbind call finds null here and throws
    // instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.showName = null;
    target.title = null;
    target.date = null;
    target.downloadDate = null;
    target.removeButton = null;
    target.downloadProgressContainer = null;
  }
}
