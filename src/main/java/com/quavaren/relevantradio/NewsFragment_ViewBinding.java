/*
 * Binds NewsFragment's list view and reads its three colors from resources. unbind nulls only
 * _list and leaves the color ints in place, and a second unbind throws because the target is
 * already cleared.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class NewsFragment_ViewBinding implements Unbinder {
  private NewsFragment target;

  public NewsFragment_ViewBinding(NewsFragment target, View source) {
    this.target = target;

    target._list = Utils.findRequiredViewAsType(source, R.id.newsList, "field '_list'", ListView.class);
    Context context = source.getContext();
    // ContextCompat.getColor resolves each id against the source view's context, so the colors
    // follow the resources and theme that inflated the layout.
    target._normalBackground = ContextCompat.getColor(context, R.color.contentBackground);
    target._alternateBackground = ContextCompat.getColor(context, R.color.listAlternateBackground);
    target._buttonColor = ContextCompat.getColor(context, R.color.contentTextColor);
  }

  @Override
  public void unbind() {
    NewsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._list = null;
  }
}
