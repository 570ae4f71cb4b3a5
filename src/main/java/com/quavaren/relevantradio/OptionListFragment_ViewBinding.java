/*
 * Binds the title and list views of any OptionListFragment subclass, failing fast when either id
 * is missing or has another type, and nulls both on unbind; a second unbind throws because the
 * target is already cleared.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class OptionListFragment_ViewBinding implements Unbinder {
  private OptionListFragment target;

  public OptionListFragment_ViewBinding(OptionListFragment target, View source) {
    this.target = target;

    target._title = Utils.findRequiredViewAsType(source, R.id.optionListTitle, "field '_title'", TextView.class);
    target._listView = Utils.findRequiredViewAsType(source, R.id.optionListView, "field '_listView'", ListView.class);
  }

  @Override
  public void unbind() {
    OptionListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._title = null;
    target._listView = null;
  }
}
